package com.ralnonor.xmleditor.contentassist;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.XMLPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TypedPosition;

/**
 * This class is a node of a simple element hierarchy.
 */
public class Tag {
    /**
     * fNext serves as the sibling link within a parent, the top-level list link, and the free-list
     * link.
     */
    private Tag fNext;
    private Tag fParent;
    private Tag fFirstChild;
    private Tag fLastChild;
    private String fName;
    private int fType;
    
    private int fOffset;
    private int fLength;
    
    /**
     * Tag class constructor.
     */
    public Tag(final Tag next) {
        fNext = next;
    }
    /**
     * Returns the next element.
     */
    public Tag next() {
        return fNext;
    }
    /**
     * Frees the Tag and links the given tag as its next tag.
     * @param next The next tag.
     * @return this Tag.
     */
    public Tag free( final Tag next ) {
        // Offset, length and type are left as they are; build sets them again when the tag is
        // reused.
        fParent = fFirstChild = fLastChild = null;
        fName = null;
        return link( next );
    }
    /**
     * Links a Tag to be the current tag next tag.
     * @param next The next tag.
     * @return this Tag.
     */
    public Tag link( final Tag next ) {
        fNext = next;
        return this;
    }
    /**
     * Links a Tag to be the current tag next tag.
     * @param next The next tag.
     */
    public void setNext( final Tag next ) {
        fNext = next;
    }
    /**
     * Sets the position of the Tag in the document.
     * @param p The position.
     */
    public void setPos( final TypedPosition p ) {
        fOffset = p.getOffset();
        fLength = p.getLength();
    }
    /**
     * Sets the position of the Tag in the document.
     * @param offset The tag offset in the document.
     * @param length The tag length in the document.
     */
    public void setPos( final int offset, final int length ) {
        fOffset = offset;
        fLength = length;
    }
    /**
     * Returns the position of the Tag in the document.
     * @return The offset.
     */
    public int getOffset() {
        return fOffset;
    }
    /**
     * Returns the length of the Tag in the document.
     * @return The length.
     */
    public int getLength() {
        return fLength;
    }
    
    public Tag getParent() {
        return fParent;
    }
    
    public void setParent( final Tag tag ) {
        fParent = tag;
    }

    public int getType() {
        return fType;
    }
    
    public void setType( final int type ) {
        fType = type;
    }
    
    public Tag getFirstChild() {
        return fFirstChild;
    }
    
    public Tag getLastChild() {
        return fLastChild;
    }

    /**
     * The child's own next link is not changed. It should be null when appended, so the sibling
     * chain ends there.
     */
    public void appendChild( final Tag child ) {
        if ( fFirstChild == null ) {
            fFirstChild = fLastChild = child;
        } else {
            fLastChild.setNext( child );
            fLastChild = child;
        }
        child.setParent( this );
    }
    
    public String getName() {
        return fName;
    }

    public void setName( final String name ) {
        fName = name;
    }
    
    /**
     * Returns the name of the tag.
     * @param document The current document.
     * @return The name of the tag.
     */
    public String getName( final IDocument document ) {
        // The result is cached, including the empty name. A failed lookup is not retried until
        // setName or free clears it.
        if ( fName != null ) {
            return fName;
        }
        String name = "";
        try {
            final String text = document.get( getOffset(), getLength() );
            final StringBuffer b = new StringBuffer();
            // End tags (type 4) have a two character prefix.
            int p = getType() == 4 ? 2 : 1;
            // The name starts after the prefix and stops at the first character that is not a name
            // character, so '</item>' gives 'item'. If the first character cannot start a name,
            // the name stays empty.
            final int l = text.length();
            for ( int i = p; i < l; i++ ) {
                final char c = text.charAt( i );
                if ( i == p ) {
                    if ( !XMLCharacter.isIDStart(c) ) {
                        break;
                    }
                } else {
                    if ( !XMLCharacter.isIDPart(c) ) {
                        break;
                    }
                }
                b.append( c );
            }
            if ( b.length() > 0 ) {
                name = b.toString();
            }
        } catch ( BadLocationException e ) {
            XMLPlugin.log( e );
        }
        setName( name );
        return name;
    }
}
