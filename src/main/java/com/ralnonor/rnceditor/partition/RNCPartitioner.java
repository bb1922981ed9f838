/*
 * Partitioner whose partitions and regions are RNCNode objects built on the document, and which
 * chooses the node index where a rescan begins.
 */
package com.ralnonor.rnceditor.partition;

import com.ralnonor.rnceditor.RNCNode;
import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.partition.Partitioner;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TypedPosition;
import org.eclipse.jface.text.rules.ITokenScanner;

public class RNCPartitioner
		extends Partitioner
	{

	public RNCPartitioner( ITokenScanner scanner, String[] tokenTypes )
		{
			super(scanner, tokenTypes);
		}
	
    protected TypedPosition createPartition( int offset, int length,
                                             String type,
                                             IDocument document )
		{
			return new RNCNode(offset,length,type,document);
		}

    protected ITypedRegion createRegion( int offset, int length,
                                         String type,
                                         IDocument document )
		{
			return new RNCNode(offset,length,type,document);
		}
	
    /**
     * Steps back from the node Misc.findRange returns when that node is bad or offset sits exactly
     * at its start, then steps back once more if that same node is whitespace, so rescanning
     * begins at an earlier token; index 0 is never moved. Types are compared with ==, which holds
     * only while they are the same interned literals that the scanner's tokens carry.
     */
    protected int getScanIndex( Position[] nodes, int offset )
		{
		int index = Misc.findRange(nodes, new Position(offset,0), POSITION_COMPARATOR);
		if (index > 0) {
			RNCNode node = (RNCNode) nodes[index];
			if (node.getType() == "com.ralnonor.rncbad"
			    || offset == node.getOffset()) {
				// At start of a token so get previous
				index--;
			}
            if (index > 0 && node.getType() == "com.ralnonor.rncws") {
				index --;
			}
		}
		return index;
		}

	}
