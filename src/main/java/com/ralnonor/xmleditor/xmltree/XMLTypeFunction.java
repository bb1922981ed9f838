/*
 * Maps an XML partition type string to one of twenty-two abstract acceptXXX callbacks and returns
 * whatever that callback returns. A subclass implements every callback and then calls accept with
 * a type to get a result for that type. The switch relies on the integer codes that XMLType
 * assigns from each string's position in its TYPES array, so these case labels must stay in step
 * with that array's order.
 */
package com.ralnonor.xmleditor.xmltree;

public abstract class XMLTypeFunction extends XMLType
{
    public Object accept(String type)
    {
        // getIntType looks the string up in a HashMap built from TYPES, so a type matches by
        // string equality; for example, XMLType.XML_STARTTAG maps to index 2, which is
        // STARTTAG_TYPE, so accept returns acceptStartTag().
        switch (getIntType(type))
        {
            case COMMENT_TYPE:
                return acceptComment();
            case TAG_TYPE:
                return acceptTag();
            case STARTTAG_TYPE:
                return acceptStartTag();
            case EMPTYTAG_TYPE:
                return acceptEmptyTag();
            case ENDTAG_TYPE:
                return acceptEndTag();
            case CDATA_TYPE:
                return acceptCData();
            case XML_TYPE:
                return acceptXmlDecl();
            case DOCTYPE_TYPE:
                return acceptDoctype();
            case PI_TYPE:
                return acceptPI();
            case JASP_TYPE:
                return acceptJasp();
            case JASPDECL_TYPE:
                return acceptJaspDecl();
            case TEXT_TYPE:
                return acceptText();
            case GENTITY_TYPE:
                return acceptGEntity();
            case PENTITY_TYPE:
                return acceptPEntity();
            case ELEMENT_TYPE:
                return acceptElement();
            case ATTLIST_TYPE:
                return acceptAttlist();
            case INCLUDE_TYPE:
                return acceptInclude();
            case DOCTYPESTART_TYPE:
                return acceptDoctypeStart();
            case DOCTYPEEND_TYPE:
                return acceptDoctypeEnd();
            case NOTATION_TYPE:
                return acceptNotation();
            case GENTITYREF_TYPE:
                return acceptGEntityRef();
            case PENTITYREF_TYPE:
                return acceptPEntityRef();
        }
        
        // Control reaches here only when getIntType returns -1, meaning the string is not in
        // TYPES. A null type also lands here, because the map has no null key.
        throw new IllegalArgumentException("Unrecognized type " + type);
    }
    
    
    /**
     * The callbacks receive no node, so a subclass that needs one must store it before calling
     * accept; a callback's result, including null, is passed through unchanged.
     */
    public abstract Object acceptComment();
    public abstract Object acceptTag();
    public abstract Object acceptStartTag();
    public abstract Object acceptEmptyTag();
    public abstract Object acceptEndTag();
    public abstract Object acceptCData();
    public abstract Object acceptXmlDecl();
    public abstract Object acceptDoctype();
    public abstract Object acceptPI();
    public abstract Object acceptJasp();
    public abstract Object acceptJaspDecl();
    public abstract Object acceptText();
    public abstract Object acceptGEntity();
    public abstract Object acceptPEntity();
    public abstract Object acceptElement();
    public abstract Object acceptAttlist();
    public abstract Object acceptInclude();
    public abstract Object acceptDoctypeStart();
    public abstract Object acceptDoctypeEnd();
    public abstract Object acceptNotation();
    public abstract Object acceptGEntityRef();
    public abstract Object acceptPEntityRef();
}
