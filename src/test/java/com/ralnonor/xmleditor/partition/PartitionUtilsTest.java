/*
 * Exercises how a partitioner is registered under a partitioning id and what PartitionUtils then
 * returns. Once registered, the regions are XMLNode objects, an offset beyond the text yields
 * null, an empty document gets one zero-length region, and a JSP directive is covered by a single
 * partition.
 */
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
	/**
	 * The partitioning id used both to register the partitioner and to look it up.
	 */
	private static final String XML = "com.ralnonor.xmlpartitioner";

	@Test
	public void setPartitioningConnectsSoPartitionsAreNodes() {
		Document doc = new Document("<a>text</a>");
		// Nothing is registered under the id before setDocumentPartitioning.
		assertNull(PartitionUtils.getPartitioner(doc, XML));
		XMLPartitioner p = new XMLPartitioner(new XMLPartitionScanner(), XMLConstants.TYPES);
		PartitionUtils.setDocumentPartitioning(doc, XML, p);

		assertSame(p, PartitionUtils.getPartitioner(doc, XML));
		// In "<a>text</a>" the text runs from offset 3 to 6, so offset 4 lands in the text node,
		// which starts at 3.
		ITypedRegion r = PartitionUtils.getPartition(doc, XML, 4, false);
		assertTrue(r instanceof XMLNode);
		assertEquals("com.ralnonor.xmltext", r.getType());
		assertEquals(3, r.getOffset());
		// Offset 99 lies past the 11-character document, so no partition is returned.
		assertNull(PartitionUtils.getPartition(doc, XML, 99, false));
	}

	@Test
	public void emptyDocumentHasOneDefaultRegion() {
		// no stored partition: the requested range is one default region
		Document doc = new Document("");
		XMLPartitioner p = new XMLPartitioner(new XMLPartitionScanner(), XMLConstants.TYPES);
		PartitionUtils.setDocumentPartitioning(doc, XML, p);

		ITypedRegion[] regions = p.computePartitioning(0, 0);
		assertEquals(1, regions.length);
		assertEquals(0, regions[0].getOffset());
		assertEquals(0, regions[0].getLength());
	}

	@Test
	public void jspDirectiveIsOnePartitionUpToItsEnd() {
		// the directive's body, with a tag in a quoted value, stays in its partition
		String text = "<%@ page a=\"<b>\" %><r/>";
		Document doc = new Document(text);
		PartitionUtils.setDocumentPartitioning(doc, XML, new XMLPartitioner(new XMLPartitionScanner(), XMLConstants.TYPES));

		ITypedRegion r = PartitionUtils.getPartition(doc, XML, 0, false);
		assertEquals(XMLConstants.XML_JASP, r.getType());
		assertEquals(0, r.getOffset());
		// The directive's partition ends exactly where <r/> begins, so the <b> inside its quoted
		// value is not split out.
		assertEquals(text.indexOf("<r/>"), r.getLength());
		assertEquals(XMLConstants.XML_EMPTYTAG, PartitionUtils.getPartition(doc, XML, text.indexOf("<r/>"), false).getType());
	}
}
