package com.ralnonor.xmleditor.contentassist;

import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.partition.PartitionUtils;
import com.ralnonor.xmleditor.resources.XMLConstants;

import java.lang.ref.SoftReference;

import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TypedPosition;

/**
 * This class represents a simple dom tree of the significant elements of an xml document.
 * Only the xml tags are present in the tree.
 */
public class TagTree {
    /**
     * First tag of the last build, followed by the top-level list through next.
     */
    private Tag fTree;
    // Free list.
    private SoftReference fFree = new SoftReference(null);
    /**
     * Creates the tree from the current document in the viewer.
     * @param viewer The current viewer.
     * @param offset The offset to look for.
     * @return The Tag at the given offset.
     */
    public Tag build( final ITextViewer viewer, int offset ) {
        // Tags from an earlier build are reused only if dispose ran before this call.
        fTree = null;
        
        final IDocument document = viewer.getDocument();
        
        // First, find the partition at the given offset.
        ITypedRegion r = PartitionUtils.getPartition( document, "com.ralnonor.xmlpartitioner", offset, true );
        if ( r.getOffset() == offset && offset > 0 ) {
            // In case offset is at a partition edge, we want to look in the previous
            // partition.
            r = PartitionUtils.getPartition( document, "com.ralnonor.xmlpartitioner", offset-1, false );
        }
        // Only types 1 to 4 are tags. Any other partition at the offset yields null without
        // building.
        int type = XMLConstants.getIntType(r.getType());
        switch ( type ) {
            case 1 :
            case 2 :
            case 3 :
            case 4 :
                break;
            default : return null;
        }
        Position[] elements;
        try {
            elements = document.getPositions( "com.ralnonor.partition_category" );
        } catch (BadPositionCategoryException e) {
            XMLPlugin.log( e );
            return null;
        }
        // The tag at the given offset. 
        Tag theTag = null;
        // The current parent tag and the last tag of the top level list.
        Tag currentTop = null; Tag top = null;
        for ( int i = 0; i < elements.length; i++ ) {
            TypedPosition p = (TypedPosition)elements[i];
            int t = XMLConstants.getIntType( p.getType() );
            switch ( t ) {
                case 1 :
                case 2 :
                case 3 :
                case 4 :
                case 6 :
                case 7 :
                    // Found an xml tag.
                    final Tag tag = newTag( null );
                    if ( tag != null ) {
                        if ( fTree == null ) {
                            fTree = tag;
                        }
                        // Matched by partition start, so an offset inside a tag, or right after
                        // it, finds that tag.
                        if ( p.getOffset() == r.getOffset() ) {
                            // This is the tag at given offset.
                            theTag = tag;
                        }
                        tag.setPos(p);
                        tag.setType( t );
                    }
                    switch (t) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                            // A start tag (type 2) becomes the parent of the following tags. An
                            // end tag (type 4) goes to the top-level list and moves back one
                            // parent. Types 1 and 3, the XML declaration (6) and the doctype (7)
                            // stay leaves.
                            if ( top != null && t != 4 ) {
                                // Append to the parent tag if there is one, unless this is an end tag.
                                top.appendChild( tag );
                            } else if ( currentTop != null ) {
                                // Otherwise link it into the top level list.
                                currentTop.setNext( tag );
                                currentTop = tag;
                            } else {
                                // Finally, this is the first top tag.
                                currentTop = tag;
                            }
                            if ( t == 4 && top != null ) {
                                // This is a close tag, so go back to parent top tag.
                                top = top.getParent(); 
                            } else if ( t == 2 || t == 17 ) {
                                // This tag becomes the parent of the following tags.
                                top = tag;
                            }
                        break;
                    }
                    break;
            }
        }
        return theTag;
    }
    /**
     * Returns the first tag in the tree.
     */
    public Tag getFirst() {
        return fTree;
    }
    /**
     * Returns the root tag in the tree.
     * Returns null if there is none.
     */
    public Tag getRoot() {
        // Only the top-level list is scanned, and the first start tag wins.
        Tag t2 = null;
        for ( Tag t1 = fTree; t1 != null; t1 = t1.next() ) {
            int type = t1.getType();
            if ( type == 2 ) {
                return t1;
            } else if ( t2 == null && type == 1 ) {
                t2 = t1;
            }
        }
        // If there is no open tag, returns the first empty tag if any.
        return t2;
    }
    /**
     * Returns the xml declaration tag in the tree.
     * Returns null if there is none.
     */
    public Tag getXml() {
        // Only the first tag is checked as the declaration.
        if ( fTree != null && fTree.getType() == 6 ) {
            return fTree;
        }
        return null;
    }
    /**
     * Returns the doctype declaration tag in the tree.
     * Returns null if there is none.
     */
    public Tag getDoctype() {
        for ( Tag t = fTree; t != null; t = t.next() ) {
            int type = t.getType();
            if ( type == 7 ) {
                return t;
            } else if ( type == 3 || type == 2 || 
                        type == 4   ) {
                // The doctype precedes these tags, so the search stops at the first one.
                break;
            }
        }
        return null;
    }
    /**
     * Frees the current tree and put all the current elements in the free list.
     */
    public void dispose() {
        // Add all tree elements back in the free list then remove the tree.
        Tag next;
        // Each tag is pushed onto the front of the free list, so the tree's tags end up in reverse
        // order, ahead of the earlier spares.
        Tag t2 = (Tag)fFree.get();
        for (Tag t1 = fTree; t1 != null; t1 = next) {
            next = t1.next();
            t2 = t1.free(t2);
        }
        // A fresh placeholder head: newTag hands out only the tags behind it, never the head
        // itself.
        fFree = new SoftReference( new Tag(t2) );
        fTree = null;
    }
    // Returns a new element, reuse it from the free list if it is available.
    private Tag newTag( final Tag next ) {
        // Takes the first spare after the placeholder head and unlinks it: head -> A -> B gives A
        // and leaves head -> B. The list is held softly and may be gone, in which case a new tag
        // is created.
        final Tag t0 = (Tag)fFree.get();
	if ( t0 != null ) {
            final Tag t1 = t0.next();
            if ( t1 != null ) {
                t0.link(t1.next());
	        return t1.link(next);
            }
        }
        return new Tag(next);
    }
}
