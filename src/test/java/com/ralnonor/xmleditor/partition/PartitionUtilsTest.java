package com.ralnonor.xmleditor.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITypedRegion;
import org.junit.Test;

public class PartitionUtilsTest {
	private static final String XML = "com.ralnonor.xmlpartitioner";

	@Test
	public void setPartitioningConnectsSoPartitionsAreNodes() {
		Document doc = new Document("<a>text</a>");
		assertNull(PartitionUtils.getPartitioner(doc, XML));
		XMLPartitioner p = new XMLPartitioner(new XMLPartitionScanner(), XMLConstants.TYPES);
		PartitionUtils.setDocumentPartitioning(doc, XML, p);

		assertSame(p, PartitionUtils.getPartitioner(doc, XML));
		ITypedRegion r = PartitionUtils.getPartition(doc, XML, 4, false);
		assertTrue(r instanceof XMLNode);
		assertEquals("com.ralnonor.xmltext", r.getType());
		assertEquals(3, r.getOffset());
		assertNull(PartitionUtils.getPartition(doc, XML, 99, false));
	}
}
