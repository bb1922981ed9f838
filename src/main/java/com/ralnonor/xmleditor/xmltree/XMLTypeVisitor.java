/*
 * Dispatches a node type string to the one abstract visit method for that type, so a subclass can
 * act per type without its own switch. The inherited getIntType turns the string into an int
 * constant. Each case calls its method and returns at once, so exactly one method runs per call. A
 * string that maps to none of the 22 listed constants ends in an IllegalArgumentException naming
 * it.
 */
package com.ralnonor.xmleditor.xmltree;

/**
 * Maps a type string to exactly one visitXXX method. The void twin of XMLTypeFunction: subclasses
 * supply one action per node type.
 */
public abstract class XMLTypeVisitor extends XMLType
{
    public void visit(String type)
    {
        // The return in each case keeps control from reaching the throw below; without it, a valid
        // type would raise the exception after its visit ran.
        switch (getIntType(type))
        {
            case COMMENT_TYPE:
                visitComment();
                return;
            // TAG_TYPE has its own method, apart from start, empty and end tags.
            case TAG_TYPE:
                visitTag();
                return;
            case STARTTAG_TYPE:
                visitStartTag();
                return;
            case EMPTYTAG_TYPE:
                visitEmptyTag();
                return;
            case ENDTAG_TYPE:
                visitEndTag();
                return;
            case CDATA_TYPE:
                visitCData();
                return;
            case XML_TYPE:
                visitXmlDecl();
                return;
            case DOCTYPE_TYPE:
                visitDoctype();
                return;
            case PI_TYPE:
                visitPI();
                return;
            case JASP_TYPE:
                visitJasp();
                return;
            case JASPDECL_TYPE:
                visitJaspDecl();
                return;
            case TEXT_TYPE:
                visitText();
                return;
            case GENTITY_TYPE:
                visitGEntity();
                return;
            case PENTITY_TYPE:
                visitPEntity();
                return;
            case ELEMENT_TYPE:
                visitElement();
                return;
            case ATTLIST_TYPE:
                visitAttlist();
                return;
            case INCLUDE_TYPE:
                visitInclude();
                return;
            // The doctype start and end have their own types and methods, apart from DOCTYPE_TYPE.
            case DOCTYPESTART_TYPE:
                visitDoctypeStart();
                return;
            case DOCTYPEEND_TYPE:
                visitDoctypeEnd();
                return;
            case NOTATION_TYPE:
                visitNotation();
                return;
            case GENTITYREF_TYPE:
                visitGEntityRef();
                return;
            case PENTITYREF_TYPE:
                visitPEntityRef();
                return;
        }
        
        // Reached only when no case matched.
        throw new IllegalArgumentException("Unrecognized type " + type);
    }
    
    
    /**
     * Every visit method is abstract, so a concrete subclass implements all 22, with an empty body
     * for the types it ignores.
     */
    public abstract void visitComment();
    public abstract void visitTag();
    public abstract void visitStartTag();
    public abstract void visitEmptyTag();
    public abstract void visitEndTag();
    public abstract void visitCData();
    public abstract void visitXmlDecl();
    public abstract void visitDoctype();
    public abstract void visitPI();
    public abstract void visitJasp();
    public abstract void visitJaspDecl();
    public abstract void visitText();
    public abstract void visitGEntity();
    public abstract void visitPEntity();
    public abstract void visitElement();
    public abstract void visitAttlist();
    public abstract void visitInclude();
    public abstract void visitDoctypeStart();
    public abstract void visitDoctypeEnd();
    public abstract void visitNotation();
    public abstract void visitGEntityRef();
    public abstract void visitPEntityRef();
}
