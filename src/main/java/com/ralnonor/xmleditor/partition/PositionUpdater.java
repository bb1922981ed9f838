/*
 * Shifts partition positions on document edits like DefaultPositionUpdater. It also flags the
 * underlying XMLNode as modified when an edit starts inside it, and removes positions that an edit
 * wholly covers. Every position in the category must be an XMLNode.
 */
package com.ralnonor.xmleditor.partition;

import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DefaultPositionUpdater;

public class PositionUpdater extends DefaultPositionUpdater {
    String category;
    
    public PositionUpdater(String category) {
        super(category);
        this.category = category;        
    }
    
    protected void adaptToReplace() {
        super.adaptToReplace();
        // With a position at 10 of length 5 and an edit at 12, 12 lies in [10, 15), so the node is
        // flagged.
        if (fOffset >= fOriginalPosition.offset && fOffset < (fOriginalPosition.offset + fOriginalPosition.length)) {
            XMLNode node = (XMLNode) fPosition;
            node.modified = true;//invalidate
        }
    }
    
    protected boolean notDeleted() {
        if (fOffset <= fPosition.offset && (fPosition.offset + fPosition.length) <= (fOffset + fLength)) {
            //deleted
            fPosition.delete();
            try {
                fDocument.removePosition(category, fPosition);
            } catch (BadPositionCategoryException e) {
                XMLPlugin.log(e);
            }
            return false;
        }
        return true;
    }    
}
