/*
 * Parsed document tree for the outline view: getHead supplies the top-level nodes, and findNode
 * maps an editor offset to a node for selection syncing.
 */
package com.ralnonor.xmleditor;

import com.ralnonor.xmleditor.partition.FilterIterator;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

public interface IOutlineTree {
    XMLNode getHead();

    XMLNode findNode(int offset);

    boolean isIncremental();

    /**
     * Called only when isIncremental is true; it returns the changed nodes that pass the filter.
     */
    List getIncrementalChanges(FilterIterator filter);

    void updateTree(IDocument document, Position[] positions, int lastPositionIndex);

    String getDoctypeContents(boolean includePublicId);
}
