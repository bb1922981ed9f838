/*
 * Builds every partition and every region as an XMLNode carrying its offset, length, type and
 * document, while the scanner and token types go unchanged to Partitioner.
 */
package com.ralnonor.xmleditor.partition;

import com.ralnonor.xmleditor.xmltree.XMLNode;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TypedPosition;
import org.eclipse.jface.text.rules.ITokenScanner;

/**
 * A specialization of document partitioner for use with XML documents
 */

public class XMLPartitioner extends Partitioner {

	public XMLPartitioner(ITokenScanner scanner, String[] tokenTypes) {
		super(scanner, tokenTypes);
	}
	
	protected TypedPosition createPartition(int offset, int length,
			String type, IDocument doc) {
		return new XMLNode(offset, length, type, doc);
	}

	protected ITypedRegion createRegion(int offset, int length, String type,
			IDocument doc) {
		// Same object kind as createPartition, so code can cast either result to XMLNode.
		return new XMLNode(offset, length, type, doc);
	}
}
