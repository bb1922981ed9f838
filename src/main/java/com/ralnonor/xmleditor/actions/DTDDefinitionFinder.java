/*
 * Finds go-to-definition targets inside DTD markup. getDefinitionTarget inspects the node under
 * the caret and classifies the identifier there as an element name, a parameter entity or a
 * general entity, returning null otherwise. findDefinition is then applied to a node and returns
 * the span of its declared name when the node is a declaration of the matching kind with that
 * name.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xml.Util;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import org.eclipse.swt.graphics.Point;

public class DTDDefinitionFinder extends XMLDefinitionFinder {    
    public DTDDefinitionFinder( XMLEditor editor ) {
        super( editor );
    }
    
    protected DefinitionTarget getDefinitionTarget( Point pos, XMLNode node ) {
        DefinitionTarget dt = null;
        // off is the caret position relative to the node's start, so it indexes into the node's
        // contents. pos.y is added to it for the outRange checks.
        int off = pos.x - node.getOffset();
        String type = node.getType();
        if ( type == "com.ralnonor.xmlelement" ) {
            String contents = node.getContents();
            int idx = "<!ELEMENT ".length();
            int end = contents.length();

            // Skips the keyword, the declared element name and the whitespace after it, so only
            // names in the content model qualify, not the element's own name.
            idx = Util.skipWhitespace( contents, idx, end );
            idx = Util.skipId( contents, idx, end );
            idx = Util.skipWhitespace( contents, idx, end );
            if ( idx < off ) {
                int i1 = Util.loId( off, contents, idx, end );
                int i2 = Util.hiId( off, contents, idx, end );
                if ( i1 < i2 ) {
                    String key = contents.substring( i1, i2 );
                    // A name written as %name; is a parameter entity reference, and both
                    // delimiters must be present.
                    if ( Util.isChar( '%', contents, i1 - 1, end ) ) {
                        if (
                            Util.isChar( ';', contents, i2, end ) && 
                            Util.outRange( off + pos.y, i1 - 1, i2 + 1 )
                        ) {
                            dt = new DefinitionTarget( "dtd.pentity", key );
                        }
                    } else {
                        if ( Util.outRange( off + pos.y, i1, i2 ) ) {
                            dt = new DefinitionTarget( "dtd.element", key );
                        }
                    }
                }
            }
            
        } else if (
            type == "com.ralnonor.xmlattlist" ||
            type == "com.ralnonor.xmlgentity" ||
            type == "com.ralnonor.xmlpentity"
        ) {
            // Attribute list and entity declarations are scanned from their start. Here only
            // references ending in ';' count, and the preceding '%' or '&' decides between a
            // parameter and a general entity.
            String contents = node.getContents();
            int end = contents.length();
            int idx = 0;
            
            int i1 = Util.loId( off, contents, idx, end );
            int i2 = Util.hiId( off, contents, idx, end );
            if ( i1 < i2 ) {
                String key = contents.substring( i1, i2 );
                if (
                    Util.isChar( ';', contents, i2, end ) &&
                    Util.outRange( off + pos.y, i1 - 1, i2 + 1 )
                ) {
                    if ( Util.isChar( '%', contents, i1 - 1, end ) ) {
                        dt = new DefinitionTarget( "dtd.pentity", key );
                    } else
                    if ( Util.isChar( '&', contents, i1 - 1, end ) ) {
                        dt = new DefinitionTarget( "dtd.gentity", key );
                    }
                    
                } else if ( type == "com.ralnonor.xmlpentity" ) {
                    // For a parameter entity declaration without such a reference, the code skips
                    // "<!ENTITY", whitespace and '%'. An identifier lying past the entity's own
                    // name is then taken as an element name.
                    idx += "<!ENTITY ".length();
                    end = contents.length();
                    idx = Util.skipWhitespace( contents, idx, end );
                    if ( Util.isChar( '%', contents, idx, end ) ) {
                        idx = Util.skipWhitespace( contents, idx + 1, end );
                        if (
                            Util.isIdStart( contents, idx, end ) &&
                            i1 > Util.skipId( contents, idx, end ) &&
                            Util.outRange( off + pos.y, i1, i2 ) 
                        ) {
                            dt = new DefinitionTarget( "dtd.element", key );
                        }
                    }
                }
            }
        }

        return dt;
    }

	protected DefinitionLocation findDefinition(
	    DefinitionTarget target, XMLNode node, String name
    ) {
	    DefinitionLocation loc = null;

        String type = node.getType();
        String targetType = target.getType();
        if (
            (targetType == "dtd.element" && type == "com.ralnonor.xmlelement") ||
            (targetType == "dtd.gentity" && type == "com.ralnonor.xmlgentity") ||
            (targetType == "dtd.pentity" && type == "com.ralnonor.xmlpentity")
        ) {
            String contents = node.getContents();
            // Starts one character past the declaration's opening keyword. It then skips
            // whitespace and, for parameter entities, the '%' marker, to reach the declared name.
            int idx = XMLConstants.getOpen( type ).length() + 1;
            int end = contents.length();

            idx = Util.skipWhitespace( contents, idx, end );
            if (
                type == "com.ralnonor.xmlpentity" &&
                Util.isChar( '%', contents, idx, end )
            ) {
                idx = Util.skipWhitespace( contents, idx + 1, end );
            }
            if ( Util.isIdStart( contents, idx, end ) ) {
                int i2 = Util.hiId( idx, contents, idx, end );
                if ( idx < i2 ) {
                    String key = contents.substring( idx, i2 );
                    if ( target.getName().equals(  key ) ) {
                        int offset = node.getOffset();
                        // The location is absolute in the document. If the name starts 10
                        // characters into a node at offset 100 and is 3 long, the result is offset
                        // 110 with length 3.
                        loc = new DefinitionLocation( idx + offset, i2 - idx );
                    }
                }
            }
        }       
        
        return loc;
	}
}
