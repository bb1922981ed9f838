/*
 * Partitions a whole char buffer of RNC text and builds an RNCTree from the result. A fresh
 * RNCPartitionScanner runs over a BufferDocument that wraps the same chars. Each token becomes an
 * RNCNode holding its offset, length and type string, plus one CharArrayWrapper shared by every
 * node. The node list, in scan order, is passed to RNCTree.updateTree. A token without type data
 * aborts the parse with a RuntimeException.
 */
package com.ralnonor.rnceditor.partition;

import com.ralnonor.rnceditor.RNCNode;
import com.ralnonor.rnceditor.RNCTree;
import com.ralnonor.xmleditor.partition.CharArrayWrapper;

import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.rules.IToken;

public class RNCParser
    {

    public RNCTree parse( final char[] chars )
	{

		LinkedList nodes = new LinkedList();
		// Char wrapper shared by all nodes of the file..
		CharArrayWrapper wrap = new CharArrayWrapper( chars );
        // New partition scanner for this document..
		RNCPartitionScanner partScanner = new RNCPartitionScanner();
		IDocument document = new BufferDocument(chars);
		partScanner.setRange(document, 0, chars.length);
        IToken token;
        while (!(token = partScanner.nextToken()).isEOF()) {

            int offset = partScanner.getTokenOffset();
            int length = partScanner.getTokenLength();
            String type = (String) token.getData();
            // Token data is the partition type string; a null means the token has no usable type,
            // so the nodes found so far and the next 20 chars are printed before failing.
            if (type == null) {
				for (Iterator iter = nodes.iterator(); iter.hasNext();) {

					RNCNode node = (RNCNode)iter.next();
					int nOffset = node.getOffset();
					int nLength = node.getLength();
					String nValue = String.copyValueOf(chars, nOffset, nLength);
					System.out.println("Node at ["+ nOffset +"," + (nOffset+nLength) +"]"+" type ["+node.getType()+"] = [" + nValue + "]");
				}
                String next = String.copyValueOf(chars, offset, 20);
                System.out.println("Next 20 = [" + next + "]");
                // The throw sits inside a try only because getLineOfOffset can raise
                // BadLocationException; in that case the message falls back to the raw offset.
                try {
                    throw new RuntimeException("Partition failed at line " + document.getLineOfOffset(offset) + " col " + partScanner.getColumn());
                } catch (BadLocationException e) {
                    throw new RuntimeException("Partition failed at offset " + offset + " col " + partScanner.getColumn());
                }
            }
			RNCNode node = new RNCNode(offset, length, type, wrap);
			nodes.add( node );
		}
		RNCTree tree = new RNCTree();
		tree.updateTree(wrap,
		(Position[])nodes.toArray( new Position[ nodes.size() ] ), 0);
		return tree;
	}

	}
