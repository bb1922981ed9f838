package com.ralnonor.xmleditor.xmltree;

import java.util.HashMap;

/**
 * A list of XML types for the XMLModel partitioning system and internal data
 * structures for testing the types.
 */

public abstract class XMLType
{
    /**
     * A comment node. A comment contains human-readable documentation for
     * human or application consumption.
     */
    static public final String XML_COMMENT = "com.ralnonor.xmlcomment";
    static public final String XML_TAG = "com.ralnonor.xmltag";
    
    /**
     * A starting tag. This signals the beginning of a new element.
     **/
    static public final String XML_STARTTAG   = "com.ralnonor.xmlstarttag";

    /**
     * An empty tag. This signals an entire element with no child elements.
     **/
    static public final String XML_EMPTYTAG   = "com.ralnonor.xmlemptytag";

    /**
     * An end tag. This signals the end of an element.
     **/
    static public final String XML_ENDTAG     = "com.ralnonor.xmlendtag";

    /**
     * A CDATA node. A CDATA section is a section of a node which should not
     * be treated as containing markup.
     **/
    static public final String XML_CDATA      = "com.ralnonor.xmlcdata";

    /**
     * The markup which begins the XML prolog. This is the section which
     * defines the document encoding and version.
     **/
    static public final String XML_XML         = "com.ralnonor.xmlxml";

    /**
     * The markup of the document type declaration section. The document type
     * declaration is another section of the XML Prolog.
     **/
    static public final String XML_DOCTYPE     = "com.ralnonor.xmldoctype";

    /**
     * The markup which identifies instructions intended to be processed by
     * a specific application.
     **/
    static public final String XML_PI          = "com.ralnonor.xmlpi";

    /**
     * An ASP processing instruction. An ASP instruction that will be
     * processed by some scripting engine.
     **/
    static public final String XML_JASP        = "com.ralnonor.xmljasp";

    /**
     * An ASP XML declaration. An ASP instruction that will be processed by
     * some scripting engine.
     **/
    static public final String XML_JASPDECL    = "com.ralnonor.xmljaspdecl";

    /**
     * Character data which appears between element markup. This does not
     * include data which appears in a CDATA node, between an attributes,
     * etc.
     **/
    static public final String XML_TEXT        = "com.ralnonor.xmltext";

    /**
     * The markup of a general entity declaration. A general entity is
     * typically data that will be substituted directly into a node in the
     * final XML document.
     **/
    static public final String XML_GENTITY     = "com.ralnonor.xmlgentity";

    /**
     * The markup of a parameter entity declaration. A parameter entity is an
     * entity whose replacement text only can appear in the document type
     * declaration.
     **/
    static public final String XML_PENTITY     = "com.ralnonor.xmlpentity";

    /**
     * The markup which declares the type and content of an element.
     **/
    static public final String XML_ELEMENT     = "com.ralnonor.xmlelement";

    /**
     * The markup which declares the list of attributes for an element.
     **/
    static public final String XML_ATTLIST     = "com.ralnonor.xmlattlist";

    /**
     * A DTD or parameter entity include directive. This identifies the
     * contents of an external file as part of the internal subset.
     **/
    static public final String XML_INCLUDE     = "com.ralnonor.xmlinclude";

    /**
     * The markup which begins the document type declaration section which
     * contains an internal subset.
     **/
    static public final String XML_DOCTYPESTART = "com.ralnonor.xmldoctypestart";

    /**
     * The markup which ends the document type declaration section which
     * contains an internal subset.
     **/
    static public final String XML_DOCTYPEEND = "com.ralnonor.xmldoctypeend";

    /**
     * The markup which declares a formal name for a system identifier.
     **/
    static public final String XML_NOTATION    = "com.ralnonor.xmlnotation";

    /**
     * A reference to a general entity that substitutes for data into the
     * XML document.
     **/
    static public final String XML_GENTITYREF  = "com.ralnonor.xmlgentityref";

    /**
     * A reference to a parameter entity that substitutes for markup within
     * the document type declaration.
     **/
    static public final String XML_PENTITYREF  = "com.ralnonor.xmlpentityref";

    /**
     * The position of each string here must equal its int constant below, because the static block
     * maps each string to its array index. For example, XML_STARTTAG is at index 2, matching
     * STARTTAG_TYPE. A new type is appended here, given the next constant, and added to the
     * dispatch classes.
     */
    protected static final String[] TYPES = {
        XML_COMMENT, XML_TAG, XML_STARTTAG, XML_EMPTYTAG,
        XML_ENDTAG, XML_CDATA, XML_XML, XML_DOCTYPE,
        XML_PI, XML_JASP, XML_JASPDECL, XML_TEXT,
        XML_GENTITY, XML_PENTITY, XML_ELEMENT, XML_ATTLIST,
        XML_INCLUDE, XML_DOCTYPESTART, XML_DOCTYPEEND, XML_NOTATION,
        XML_GENTITYREF, XML_PENTITYREF
    };
    
    protected static final int COMMENT_TYPE = 0;
    protected static final int TAG_TYPE = 1;
    protected static final int STARTTAG_TYPE = 2;
    protected static final int EMPTYTAG_TYPE = 3;
    protected static final int ENDTAG_TYPE = 4;
    protected static final int CDATA_TYPE = 5;
    protected static final int XML_TYPE = 6;
    protected static final int DOCTYPE_TYPE = 7;
    protected static final int PI_TYPE = 8;
    protected static final int JASP_TYPE = 9;
    protected static final int JASPDECL_TYPE = 10;
    protected static final int TEXT_TYPE = 11;
    protected static final int GENTITY_TYPE = 12;
    protected static final int PENTITY_TYPE = 13;
    protected static final int ELEMENT_TYPE = 14;
    protected static final int ATTLIST_TYPE = 15;
    protected static final int INCLUDE_TYPE = 16;
    protected static final int DOCTYPESTART_TYPE = 17;
    protected static final int DOCTYPEEND_TYPE = 18;
    protected static final int NOTATION_TYPE = 19;
    protected static final int GENTITYREF_TYPE = 20;
    protected static final int PENTITYREF_TYPE = 21;
    
    /**
     * Type strings are compared with == throughout this package, which works because string
     * literal constants are interned. This map is keyed through equals instead, so it also accepts
     * an equal string that is not the constant itself.
     */
    private static HashMap fTypes = new HashMap();
    
    static {
        for (int i = 0; i < TYPES.length; ++i)
            fTypes.put(TYPES[i], new Integer(i));
    }
    
    
    protected static int getIntType(String type)
    {
        Integer i = (Integer)fTypes.get(type);
        // Unknown types and null map to -1, which matches no constant.
        return (i != null) ? i.intValue() : -1;
    }
    
}
