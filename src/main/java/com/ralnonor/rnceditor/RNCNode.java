/*
 * Represents one RNC token as an XMLNode and turns its text into the short label that the outline
 * shows. getQName maps the token's numeric type from RNCConstants.getIntType to one of three
 * things: a fixed string, a name scanned from the token's own contents, or, for one type, a name
 * taken from its parent annotation's contents. toString builds a two-word label for three types
 * and otherwise falls back to getQName. inTree is a public flag that RNCTree sets when it links
 * the node into its tree.
 */
package com.ralnonor.rnceditor;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.partition.IAbstractDocument;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;

public class RNCNode extends XMLNode {

    /**
     * Starts false; RNCTree.linkNode sets it to true, and nothing here clears it again.
     */
    public boolean inTree = false;
    
    public RNCNode(int offset, int length, String type, IAbstractDocument doc) {
        super(offset, length, type, doc);
    }
 
    public RNCNode(int offset, int length, String type, IDocument doc) {
        super(offset, length, type, doc);
    }
 
    public RNCNode(ITypedRegion region) {
        super(region);
    }

    /**
     * Fixed-string cases ignore the contents entirely, while types 1 and 33 and any unlisted type
     * yield the empty string.
     */
    public String getQName() {
        // token types as numbered by RNCConstants.getIntType
        int type = RNCConstants.getIntType(getType());
        String c = getContents();
        
        switch(type) {
            case 0 :
                return "#";
            case 5 :
                return "element";
            case 6 :
                return "attribute";
            case 21 :
            case 23 :
            case 24 :
            case 25 :
            case 26 :
            case 27 :
            case 28 :
            case 29 :
            case 30 :
            case 32 :
                {
                    // An optional leading backslash is kept, followed by the run of identifier
                    // characters after it; for example "\foo bar" stops at the space with i=4 and
                    // returns "\foo". If only the backslash matched, or nothing matched at all,
                    // "?" stands for the missing name.
                    int i = 0;
                    int len = c.length();
                    if (i < len
                     && c.charAt(i) == '\\')
                        i++;
                    while (i < len
                       && XMLCharacter.isIDPart(c.charAt(i)))
                        i++;
                    if (i == 0
                     || i == 1 && c.charAt(0) == '\\')
                        return "?";
                    return c.substring(0,i);
                }
            case 22 :
                {
                    // The first character is read without a length check, so the contents must be
                    // non-empty here. An identifier start yields its identifier run, a quote
                    // yields the whole contents unchanged, and anything else gives the empty
                    // string.
                    char ch = c.charAt(0);
                    if (XMLCharacter.isIDPart(ch)) {
                        int i = 0;
                        while (i < c.length()
                           && XMLCharacter.isIDPart(c.charAt(i)))
                            i++;
                        return c.substring(0,i);
                    }
                    if (ch == '\''
                     || ch == '\"')
                        return c;
                }
                return "";
            case 13 :                
                return "list";
            case 14 :
                return "mixed";
            case 3 :
                return "empty";
            case 4 :
                return "text";
            case 18 :
                return "notAllowed";
            case 15 :
                return "grammar";
            case 16 :
                return "(";
            case 17 :
                return ")";
            case 8 : 
                return "|";
            case 9 :
                return "&";
            case 7 :
                return ",";
            case 10 :
                return "?";
            case 11 :
                return "*";
            case 12 :
                return "+";
            case 2 :
                return "}";
            case 20 :
                return "]";
            case 1 :
                return "";
            case 19 : 
                {
                    // the name is the last identifier of the enclosing annotation
                    RNCNode parent = (RNCNode)getParent(); 
                    // The type check uses ==, so it matches only when getType returns the
                    // identical literal instance. j skips trailing whitespace backwards and i then
                    // moves left over identifier characters; for example "x y  " gives j=2 and
                    // i=1, and the result is "y". When no identifier ends the text, i equals j and
                    // the empty string is returned.
                    if (parent != null
                     && parent.getType() == "com.ralnonor.rncanno") { 
                        String a = parent.getContents();
                        int j = a.length()-1;
                        while (j >= 0
                           && XMLCharacter.isWhitespace(a.charAt(j)))
                            j--;
                        int i = j;
                        while (i >= 0
                           && XMLCharacter.isIDPart(a.charAt(i)))
                            i--;
                        if (i < j) 
                            return a.substring(i+1,j+1);
                    }
                }
                return "";
            case 34 :
                return "-";
            case 31 :
                return "##";
            case 33 :
                return "";
            default :
                return "";
        }
    }
    /**
     * Scans text from offset for the delimiter c; when the first two characters are both c, it
     * switches to searching for two consecutive c characters.
     */
    private int scanLiteral(char c, String text, int offset) {
        int len = text.length();
        if (offset < len) {
            if (text.charAt(offset++) == c) { // test for one " or '
                if (offset == len)
                    return (offset - 1);
                if (text.charAt(offset++) == c) { // skip a second " or '
                    while (true) { // scan for third " or '.
                        while (offset < len
                            && text.charAt(offset) !=  c)
                            offset++;
                        if (offset < len
                         && text.charAt(offset) == c
                         && (++offset) < len
                         && text.charAt(offset) == c
                         || offset == len)
                            break;       
                        offset++;
                    }
                }
            }
            else {
                while (offset < len
                    && text.charAt(offset) != c) 
                    offset++;
            }
        }
        // Running off the end is clamped to the last valid index, len - 1, so an empty text at
        // offset 0 gives -1.
        return (offset == len) ? offset - 1 : offset;
    }    
    public String toString() {
        int type = RNCConstants.getIntType(getType());
        switch(type) {
            case 6 :                
            case 5 :
            case 29 :
                {
                    // Builds the leading identifier and then, after any whitespace, a second
                    // identifier preceded by exactly one space; for example "element foo {" gives
                    // "element foo". The space is appended only at the second identifier's first
                    // character (i == j), so a token with one word gets no trailing space.
                    String c = getContents();
                    StringBuffer sb = new StringBuffer();
                    char ch;
                    int i = 0;
                    int len = c.length();
                    while (i < len
                       && XMLCharacter.isIDPart((ch = c.charAt(i)))) {
                        sb.append(ch);
                        i++;
                    }                        
                    while (i < len
                        && XMLCharacter.isWhitespace((c.charAt(i)))) 
                        i++;
                    for (int j = i; 
                         i < len
                         && XMLCharacter.isIDPart((ch = c.charAt(i))); 
                         i++) {
                        if (i == j)
                            sb.append(' ');
                        sb.append(ch);                        
                    }
                    c = sb.toString();
                    return c;
                }
            default :
                return getQName();
        }
    }
}
