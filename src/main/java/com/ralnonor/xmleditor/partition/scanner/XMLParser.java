package com.ralnonor.xmleditor.partition.scanner;

import com.ralnonor.rnceditor.partition.BufferDocument;
import com.ralnonor.xmleditor.partition.CharArrayWrapper;
import com.ralnonor.xmleditor.partition.XMLPartitionScanner;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import java.util.LinkedList;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.rules.IToken;

/**
 * Builds an XMLTree from XML text outside an editor, with the same partition rules the editor
 * uses.
 */
public class XMLParser
    {

    /**
     * Splits the whole buffer into XMLNodes and builds a tree from them. The nodes read their text
     * from chars, which is not copied.
     */
    public XMLTree parse( final char[] chars )
	{
		// Nodes are kept in the order nextToken returns them, which is document order.
		LinkedList nodes = new LinkedList();
		// Char wrapper shared by all nodes of the file.
		CharArrayWrapper wrap = new CharArrayWrapper( chars );
		// New partition scanner for this document, so parses can run side by side.
		XMLPartitionScanner partScanner = new XMLPartitionScanner();
		partScanner.setRange(new BufferDocument(chars), 0, chars.length);
		IToken token;
		// Every token up to EOF becomes a node. A token whose data is not a String fails the cast
		// below.
		while (!(token = partScanner.nextToken()).isEOF()) {
			nodes.add( new XMLNode(partScanner.getTokenOffset(),
			                       partScanner.getTokenLength(),
			                       (String) token.getData(),
			                       wrap) );
		}
		XMLTree tree = new XMLTree();
		tree.updateTree(wrap,
		(Position[])nodes.toArray( new Position[ nodes.size() ] ), 0);
		return tree;
	}

	}
