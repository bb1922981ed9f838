/*
 * Holds the editor's shared constants and the small lookup tables built from them. These cover
 * default syntax colors with their preference ids and display names, Eclipse QualifiedName keys
 * for per-file persistent properties, preference and dialog keys, the schema-graph drawing tables,
 * partition type names with their opening and closing delimiters, and content kinds with their bit
 * masks, editor ids and extensions. Many arrays are parallel, so one index picks matching entries
 * in each. Static blocks run in textual order at class load, reading arrays declared above them to
 * fill fQualNames, GRAPH_MAPS, xsdTypeMap and fTypes, and the static methods are lookups over
 * these tables.
 */
package com.ralnonor.xmleditor.resources;

import com.ralnonor.util.Bits;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.graphics.RGB;

/**
 * This defines a few key constants used in the XML editor.
 */
public class XMLConstants {

  // Some colors used in the color map.

  public static final RGB COMMENT   = new RGB( 34, 136,  32);
  /**
   * Each SWT RGB component must lie in 0..255, or the constructor throws IllegalArgumentException
   * during class initialization. TAG, STARTTAG, ATTR and most declaration colors share the blue
   * (0, 0, 225), but they are separate objects, so editing one literal changes only that default.
   */
  public static final RGB TAG       = new RGB(  0,   0, 225);
  /**
   * Same default as TAG, so element tags and unknown tags look alike until one of the two stored
   * colors is changed.
   */
  public static final RGB STARTTAG  = new RGB(  0,   0, 225);
  /**
   * Dark red (128, 0, 0) sets general entity references apart from the blue used for tags and
   * declarations.
   */
  public static final RGB ENTITY_REF= new RGB(128,   0,   0);
  public static final RGB ATTR      = new RGB(  0,   0, 225);
  /**
   * Attribute values use a darker blue (0, 0, 128) than attribute names (0, 0, 225), so the name
   * and the value of one attribute are told apart by shade alone.
   */
  public static final RGB VALUE     = new RGB(  0,   0, 128);
  public static final RGB JASP      = new RGB(  0,   0, 225);
  public static final RGB CDATATAG  = new RGB(  0,   0, 225);
  /**
   * CDATA contents default to black, the same as DEFAULT, so CDATA text looks like plain text
   * unless one of the two is changed.
   */
  public static final RGB CDATATEXT = new RGB(  0,   0,   0);
  public static final RGB DEFAULT   = new RGB(  0,   0,   0);
  /**
   * Java keywords inside JSP use (127, 0, 85), the only purple-range default here.
   */
  public static final RGB JAVAKEY   = new RGB(127,   0,  85);
  /**
   * Multi-line and single-line Java comments share (63, 127, 95); only Javadoc comments get the
   * bluer (63, 95, 191).
   */
  public static final RGB JAVAMLC   = new RGB( 63, 127,  95);
  public static final RGB JAVASLC   = new RGB( 63, 127,  95);
  public static final RGB JAVAJDC   = new RGB( 63,  95, 191);
  public static final RGB ENTITY    = new RGB(  0,   0, 225);
  public static final RGB ELEMENT   = new RGB(  0,   0, 225);
  public static final RGB ATTLIST   = new RGB(  0,   0, 225);
  public static final RGB INCLUDE   = new RGB(  0,   0, 225);
  /**
   * BACKGROUND and its id ID_BACKGROUND are left out of IDS, so any loop over IDS and
   * ENGLISH_NAMES never reaches the background entry.
   */
  public static final RGB BACKGROUND= new RGB(255, 255, 255);
  public static final RGB DOCTYPE   = new RGB(  0,   0, 225);
  public static final RGB NOTATION  = new RGB(  0,   0, 225);
  public static final RGB PEREF     = new RGB(  0,   0, 225);

  // The ids used in the color map.
  public static final String ID_COMMENT   = "com.ralnonor.xmleditor.color.comment";
  /**
   * Every color id shares the "com.ralnonor.xmleditor.color." prefix followed by a short lowercase
   * name; IDS below holds them in the order that ENGLISH_NAMES follows.
   */
  public static final String ID_TAG       = "com.ralnonor.xmleditor.color.tag";
  public static final String ID_STARTTAG  = "com.ralnonor.xmleditor.color.starttag";
  /**
   * The entity reference id ends in "entity", while ID_ENTITY for the ENTITY declaration ends in
   * "entitydecl", so the two keys stay distinct even though the field names are similar.
   */
  public static final String ID_ENTITY_REF= "com.ralnonor.xmleditor.color.entity";
  public static final String ID_ATTR      = "com.ralnonor.xmleditor.color.attr";
  public static final String ID_VALUE     = "com.ralnonor.xmleditor.color.value";
  public static final String ID_JASP      = "com.ralnonor.xmleditor.color.jasp";
  public static final String ID_CDATATAG  = "com.ralnonor.xmleditor.color.cdatatag";
  public static final String ID_CDATATEXT = "com.ralnonor.xmleditor.color.cdatatext";
  public static final String ID_DEFAULT   = "com.ralnonor.xmleditor.color.default";
  public static final String ID_JAVAKEY   = "com.ralnonor.xmleditor.color.javakey";
  public static final String ID_JAVAMLC   = "com.ralnonor.xmleditor.color.javamlc";
  public static final String ID_JAVASLC   = "com.ralnonor.xmleditor.color.javaslc";
  public static final String ID_JAVAJDC   = "com.ralnonor.xmleditor.color.javajdc";
  /**
   * Declaration colors use the "decl" suffix, as in "entitydecl", "elementdecl" and "attlistdecl",
   * to keep them apart from the reference and tag ids.
   */
  public static final String ID_ENTITY    = "com.ralnonor.xmleditor.color.entitydecl";
  public static final String ID_ELEMENT   = "com.ralnonor.xmleditor.color.elementdecl";
  public static final String ID_ATTLIST   = "com.ralnonor.xmleditor.color.attlistdecl";
  public static final String ID_INCLUDE   = "com.ralnonor.xmleditor.color.include";
  /**
   * Not listed in IDS, so its preference is reached only through this field and not through
   * iteration.
   */
  public static final String ID_BACKGROUND= "com.ralnonor.xmleditor.color.background";
  public static final String ID_DOCTYPE   = "com.ralnonor.xmleditor.color.doctype";
  public static final String ID_NOTATION  = "com.ralnonor.xmleditor.color.notation";
  public static final String ID_PEREF     = "com.ralnonor.xmleditor.color.peref";
  public static final String BOLD         = "#bold";

  // Allows the color keys to be iterated over.
  public static final String[] IDS =
  { ID_COMMENT, ID_TAG, ID_STARTTAG, ID_ENTITY_REF, ID_ATTR, ID_VALUE,
    ID_JASP, ID_CDATATAG, ID_CDATATEXT, ID_DEFAULT,
    ID_JAVAKEY, ID_JAVAMLC, ID_JAVASLC, ID_JAVAJDC,
    ID_ENTITY, ID_ELEMENT, ID_ATTLIST, ID_INCLUDE,
    ID_DOCTYPE, ID_NOTATION, ID_PEREF
  };

  // Display names for the color ids.
  public static final String S_COMMENT     = "Comment";
  /**
   * ID_TAG's display name says "Unknown tag", while the start and end tag color has its own name,
   * S_STARTTAG; the pairing comes only from equal positions in IDS and ENGLISH_NAMES.
   */
  public static final String S_TAG         = "Unknown tag";
  public static final String S_STARTTAG    = "Element (start and end tag)";
  public static final String S_ENTITY_REF  = "General entity reference";
  public static final String S_ATTR        = "Attribute name";
  public static final String S_VALUE       = "Attribute value";
  public static final String S_JASP        = "JSP delimiters";
  public static final String S_CDATATAG    = "CDATA section delimiters";
  public static final String S_CDATATEXT   = "CDATA section contents";
  public static final String S_DEFAULT     = "Text";
  public static final String S_JAVAKEY     = "JSP Java keywords";
  public static final String S_JAVAMLC     = "JSP Java multi-line comments";
  public static final String S_JAVASLC     = "JSP Java single-line comments";
  public static final String S_JAVAJDC     = "JSP Javadoc comments";
  /**
   * The declaration names begin with the literal markup "<!", so they show exactly the keyword the
   * user sees in the document.
   */
  public static final String S_ENTITY      = "<!ENTITY declaration";
  public static final String S_ELEMENT     = "<!ELEMENT declaration";
  public static final String S_ATTLIST     = "<!ATTLIST declaration";
  public static final String S_INCLUDE     = "INCLUDE/IGNORE delimiters";
  /**
   * S_BACKGROUND is missing from ENGLISH_NAMES, just as ID_BACKGROUND is missing from IDS, so both
   * arrays keep 21 entries and stay index-aligned.
   */
  public static final String S_BACKGROUND  = "Background color";
  public static final String S_DOCTYPE     = "<!DOCTYPE";
  public static final String S_NOTATION    = "<!NOTATION";
  public static final String S_PEREF       = "Parameter entity reference";

  // Display names, parallel to IDS.
  public static final String[] ENGLISH_NAMES =
  { S_COMMENT, S_TAG, S_STARTTAG, S_ENTITY_REF, S_ATTR, S_VALUE,
    S_JASP, S_CDATATAG, S_CDATATEXT, S_DEFAULT,
    S_JAVAKEY, S_JAVAMLC, S_JAVASLC, S_JAVAJDC,
    S_ENTITY, S_ELEMENT, S_ATTLIST, S_INCLUDE,
    S_DOCTYPE, S_NOTATION, S_PEREF
  };

  ///////////////////////////////////////////////////////////////////////
  // The tags for our qualified names used to store persistent data. ////
  ///////////////////////////////////////////////////////////////////////

  public static final String QUALIFIER="com.ralnonor.xmlfileprops";
  // Document attributes.
  public static final QualifiedName HONOR = new QualifiedName(QUALIFIER, "honor");
  /**
   * All document attribute keys share QUALIFIER; QualifiedName equality compares both the
   * qualifier and the local name, so "workbench" under any other qualifier is a different key.
   */
  public static final QualifiedName WORKBENCH = new QualifiedName(QUALIFIER, "workbench");
  /**
   * The local name is the short "encoding", not the longer value string ID_ENCODING; the two
   * strings are not interchangeable.
   */
  public static final QualifiedName ENCODING = new QualifiedName(QUALIFIER, "encoding");
  // DOCTYPE statement info
  public static final QualifiedName DTD_PUBLIC = new QualifiedName(QUALIFIER, "pub");
  /**
   * The local name "sys" is the same string as ID_SYSTEM, but this key is a QualifiedName and
   * ID_SYSTEM is a plain preference value.
   */
  public static final QualifiedName DTD_SYSTEM = new QualifiedName(QUALIFIER, "sys");
  /**
   * DTD_HANDLE's local name is "how"; with DTD_PUBLIC and DTD_SYSTEM it forms the group of three
   * DOCTYPE property keys.
   */
  public static final QualifiedName DTD_HANDLE = new QualifiedName(QUALIFIER, "how");

  // Used to save and restore associations.
  public static final String ID_RNG_PREFIX = "com.ralnonor.xmleditor.rng";
  /**
   * Each schema prefix is joined with USE or SYS to build the local names of the association keys
   * below, e.g. ID_RNC_PREFIX + SYS gives "com.ralnonor.xmleditor.rncsystem".
   */
  public static final String ID_RNC_PREFIX = "com.ralnonor.xmleditor.rnc";
  public static final String ID_XSD_PREFIX = "com.ralnonor.xmleditor.xsd";
  public static final String USE           = "use";
  /**
   * SYS is "system", whereas ID_SYSTEM is "sys"; association keys end in "system", while the
   * schema matching keys end in "sys".
   */
  public static final String SYS           = "system";
  /**
   * PRIMARY is used bare as a local name, without any schema prefix.
   */
  public static final String PRIMARY       = "primary";
  /**
   * Qualifier QUALIFIER with the local name ID_RNG_PREFIX + USE, which is
   * "com.ralnonor.xmleditor.rnguse". A value stored under one of these names is found again only
   * while both the qualifier and the local name stay the same.
   */
  public static final QualifiedName RNG_USE = new QualifiedName(QUALIFIER,
							 ID_RNG_PREFIX+USE);
  /**
   * Local name "com.ralnonor.xmleditor.rngsystem", which is also its key in fQualNames.
   */
  public static final QualifiedName RNG_SYS = new QualifiedName(QUALIFIER,
							 ID_RNG_PREFIX+SYS);
  /**
   * Local name "com.ralnonor.xmleditor.rncuse".
   */
  public static final QualifiedName RNC_USE = new QualifiedName(QUALIFIER,
							 ID_RNC_PREFIX+USE);
  public static final QualifiedName RNC_SYS = new QualifiedName(QUALIFIER,
							 ID_RNC_PREFIX+SYS);
  /**
   * Local name "com.ralnonor.xmleditor.xsduse"; the XSD pair completes the six names that
   * fQualNames maps.
   */
  public static final QualifiedName XSD_USE = new QualifiedName(QUALIFIER,
							 ID_XSD_PREFIX+USE);
  public static final QualifiedName XSD_SYS = new QualifiedName(QUALIFIER,
							 ID_XSD_PREFIX+SYS);
  /**
   * The local name is bare "primary" and has no entry in fQualNames, so getQualifiedName never
   * returns this key and callers must use the field itself.
   */
  public static final QualifiedName SCHEMA_PRIMARY =
    new QualifiedName(QUALIFIER, PRIMARY);

  /**
   * Raw HashMap from a local-name string to its QualifiedName. It is private and filled once in
   * the static block below, so getQualifiedName is the only way to read it.
   */
  private static HashMap fQualNames;
  static {
    // The field has no initializer, so the map exists only after this block runs; class
    // initialization completes before any call to getQualifiedName can read it.
    fQualNames = new HashMap();
    // Each key is spelled out in full, but it equals the local name of the value it maps to. For
    // example ID_RNG_PREFIX + USE is "com.ralnonor.xmleditor.rnguse". The keys are literals, so
    // renaming a prefix or USE or SYS changes the qualified names but not these keys, and lookups
    // by the new name would return null.
    fQualNames.put("com.ralnonor.xmleditor.rnguse", RNG_USE);
    fQualNames.put("com.ralnonor.xmleditor.rngsystem", RNG_SYS);
    fQualNames.put("com.ralnonor.xmleditor.rncuse", RNC_USE);
    fQualNames.put("com.ralnonor.xmleditor.rncsystem", RNC_SYS);
    fQualNames.put("com.ralnonor.xmleditor.xsduse", XSD_USE);
    fQualNames.put("com.ralnonor.xmleditor.xsdsystem", XSD_SYS);
  }

  /**
   * Return the qualified name for the string handle.
   */
  public static QualifiedName getQualifiedName (String s) {
    // Only the six rng, rnc and xsd use and system names are mapped. For example,
    // "com.ralnonor.xmleditor.xsdsystem" returns XSD_SYS. Any other string returns null, as does
    // null itself, because HashMap accepts a null key. The cast of null succeeds, and this
    // includes HONOR, SCHEMA_PRIMARY and the XSL names.
    return (QualifiedName)fQualNames.get(s);
  }

  // Used with XSLT.
  public static final String ID_XSL_IN = "xslin";
  /**
   * The XSL ids are short, unprefixed strings, unlike the dotted preference keys elsewhere in the
   * class.
   */
  public static final String ID_XSL_OUT = "xslout";
  public static final String ID_XSL_TMP = "xsltmp";
  public static final String ID_XSL_PARAMS = "xslparams";
  /**
   * The local names are the bare ID_XSL_* strings, without the com.ralnonor.xmleditor prefix that
   * the schema association names carry.
   */
  public static final QualifiedName XSL_IN = new QualifiedName(QUALIFIER,
							       ID_XSL_IN);
  /**
   * None of the four XSL keys is in fQualNames, so getQualifiedName returns null for their local
   * names and code needs these fields directly.
   */
  public static final QualifiedName XSL_OUT = new QualifiedName(QUALIFIER,
							       ID_XSL_OUT);
  public static final QualifiedName XSL_TMP = new QualifiedName(QUALIFIER,
							       ID_XSL_TMP);
  public static final QualifiedName XSL_PARAMS = new QualifiedName(QUALIFIER,
							       ID_XSL_PARAMS);

  ///////////////////////////////////////////////////////////////////////
  // Constants used in the preferences pane.  ///////////////////////////
  ///////////////////////////////////////////////////////////////////////

  // If the scanner cache should be enabled.
  public static final String ID_ENABLE_CACHE =
    "com.ralnonor.xmleditor.cacheon";
  /**
   * This key lacks the ".xmleditor" segment that the neighbouring preference keys carry:
   * "com.ralnonor.editors_mapped" against "com.ralnonor.xmleditor.cacheon".
   */
  public static final String ID_EDITORS_MAPPED =
    "com.ralnonor.editors_mapped";
  // Whether to validate the document on save.
  public static final String ID_VALIDATE_ON_SAVE =
    "com.ralnonor.xmleditor.validateonsave";
  /**
   * A separate key from ID_VALIDATE_ON_SAVE, so the two validation settings are stored and read
   * independently.
   */
  public static final String ID_VALIDATE_ON_CHANGE =
    "com.ralnonor.xmleditor.validateonchange";
  /**
   * Unlike the keys around it, this field is not final. It is therefore not a compile-time
   * constant inlined into other classes, and an assignment to it changes the key that every later
   * reader uses.
   */
  public static String ID_VALIDATE_DELAY =
    "com.ralnonor.xmleditor.validatedelay";
  // Number of generations the undo mechanism will remember.
  public static final String ID_UNDO_LEVELS =
    "com.ralnonor.xmleditor.undolevels";
  // Whether to automatically pop up the assist dialog.
  public static final String ID_AUTO_ASSIST =
    "com.ralnonor.xmleditor.autoassist";
  // How quickly to pop up the assist dialog.
  public static final String ID_ASSIST_DELAY =
    "com.ralnonor.xmleditor.assistdelay";
  // Whether to automatically insert end tags.
  public static final String ID_AUTO_INSERT = 
    "com.ralnonor.xmleditor.autoinsert";
  /**
   * The three end-tag keys that follow ID_AUTO_INSERT are separate preference strings; each is
   * read and stored on its own.
   */
  public static final String ID_FILL_ENDTAG =
    "com.ralnonor.xmleditor.fillendtag";
  public static final String ID_REMOVE_ENDTAG =
    "com.ralnonor.xmleditor.removeendtag";
  public static final String ID_INSERT_ENDTAG =
    "com.ralnonor.xmleditor.insertendtag";
  // Constants used as the value of the qualified names.
  public static final String ID_HONOR =       
    "com.ralnonor.xmleditor.honor";
  /**
   * Value strings such as this one carry the full "com.ralnonor.xmleditor." prefix, while the
   * matching QualifiedName local names, such as "workbench", do not.
   */
  public static final String ID_WORKBENCH =   
    "com.ralnonor.xmleditor.workbench";
  /**
   * Same value pattern as ID_HONOR; the property key it belongs with is ENCODING, whose local name
   * is only "encoding".
   */
  public static final String ID_ENCODING =
    "com.ralnonor.xmleditor.encoding";
  // The following are used by formatting.
  public static final String ID_INDENT_IN_ELEMENT =
    "com.ralnonor.xmleditor.indente";
  /**
   * Formatting keys end in short abbreviations, such as "indente", "indentas" and "indentc"; the
   * field names, not the strings, tell them apart.
   */
  public static final String ID_INDENT_AFTER_START =
    "com.ralnonor.xmleditor.indentas";  
  public static final String ID_INDENT_IN_COMMENT =
    "com.ralnonor.xmleditor.indentc";
  public static final String ID_TAB_WIDTH =
    "com.ralnonor.xmleditor.tabwidth";  
  /**
   * A separate key from ID_WRAP_MAX, so the on/off setting and the limit value are stored apart.
   */
  public static final String ID_USE_WRAP_MAX =
    "com.ralnonor.xmleditor.usewrapmax";
  public static final String ID_WRAP_MAX =
    "com.ralnonor.xmleditor.wrapmax";
  public static final String ID_WRAP_PLUS =
    "com.ralnonor.xmleditor.wrapplus";
  public static final String ID_GE_TEXT =
    "com.ralnonor.xmleditor.getext";
  public static final String ID_SMART_TABS =
    "com.ralnonor.xmleditor.smart";
  public static final String ID_SPACES_FOR_TABS =
    "com.ralnonor.xmleditor.spaces";
  public static final String ID_FLOW_LONG =
    "com.ralnonor.xmleditor.flowlong";
  public static final String ID_FLOW_SHORT =
    "com.ralnonor.xmleditor.flowshort";
  public static final String ID_FORMAT_PASTE =
    "com.ralnonor.xmleditor.formatpaste";
  /**
   * The DTD group has public, system, root, match and auto keys but no namespace key, unlike the
   * RNG, RNC and XSD groups below.
   */
  public static final String ID_DTD_MATCH =
    "com.ralnonor.xmleditor.dtdmatch";
  public static final String ID_DTD_ROOT =
    "com.ralnonor.xmleditor.dtdroot";
  /**
   * Ends in "dtdpub", the same short form that the DTD_PUBLIC property uses with its local name
   * "pub".
   */
  public static final String ID_DTD_PUBLIC =
    "com.ralnonor.xmleditor.dtdpub";
  public static final String ID_DTD_SYSTEM =
    "com.ralnonor.xmleditor.dtdsys";
  public static final String ID_DTD_AUTO =
    "com.ralnonor.xmleditor.dtdauto";
  // Whether to synchronize the outline.
  public static final String ID_SYNC_OUTLINE =
    "com.ralnonor.xmleditor.syncoutline";
  // Should we include attributes in the XML outline.
  public static final String ID_ATTR_OUTLINE =
    "com.ralnonor.xmleditor.showattr";
  // Should we include text in the XML outline.
  public static final String ID_TEXT_OUTLINE =
    "com.ralnonor.xmleditor.showtext";

  // The values used by the preferences for matching models.
  public static final String  ID_MATCH = "match";
  /**
   * ID_ROOT is the same string "root" as ROOT_MATCH, and ID_NS is the same "ns" as NS_MATCH, so an
   * equals test cannot tell which constant a stored value came from.
   */
  public static final String  ID_ROOT = "root";
  public static final String  ID_NS = "ns";
  /**
   * "sys" here, while the association suffix SYS is "system".
   */
  public static final String  ID_SYSTEM = "sys";

  // The ids for the RNG schema matching method.
  public static final String ID_RNG_MATCH =
    "com.ralnonor.xmleditor.rngmatch";
  /**
   * Each schema key equals a prefix plus one of ID_MATCH, ID_ROOT, ID_NS or ID_SYSTEM; for
   * example, ID_RNG_PREFIX + ID_ROOT is "com.ralnonor.xmleditor.rngroot". The keys are written as
   * literals, so renaming a part does not update them.
   */
  public static final String ID_RNG_ROOT =
    "com.ralnonor.xmleditor.rngroot";
  public static final String ID_RNG_NS =
    "com.ralnonor.xmleditor.rngns";
  /**
   * Ends in "rngsys", which differs from RNG_SYS, whose local name ends in "rngsystem"; one is a
   * preference key and the other a file property key.
   */
  public static final String ID_RNG_SYSTEM =
    "com.ralnonor.xmleditor.rngsys";

  // The ids for the RNC schema matching method.
  public static final String ID_RNC_MATCH =
    "com.ralnonor.xmleditor.rncmatch";
  /**
   * Same pattern as the RNG group, with the "rnc" prefix in place of "rng".
   */
  public static final String ID_RNC_ROOT =
    "com.ralnonor.xmleditor.rncroot";
  public static final String ID_RNC_NS =
    "com.ralnonor.xmleditor.rncns";
  public static final String ID_RNC_SYSTEM =
    "com.ralnonor.xmleditor.rncsys";

  // The ids for the XSD schema matching method.
  public static final String ID_XSD_MATCH =
    "com.ralnonor.xmleditor.xsdmatch";
  /**
   * Same pattern again, with the "xsd" prefix.
   */
  public static final String ID_XSD_ROOT =
    "com.ralnonor.xmleditor.xsdroot";
  public static final String ID_XSD_NS =
    "com.ralnonor.xmleditor.xsdns";
  public static final String ID_XSD_SYSTEM =
    "com.ralnonor.xmleditor.xsdsys";

  // The strings used for matching.
  public static final String ROOT_MATCH = "root";
  /**
   * Five match modes follow; ROOT_AND_NS_MATCH and ROOT_OR_NS_MATCH are whole words of their own,
   * not "root" and "ns" joined at run time.
   */
  public static final String NS_MATCH = "ns";
  public static final String ROOT_AND_NS_MATCH = "rootandns";
  public static final String ROOT_OR_NS_MATCH = "rootorns";
  /**
   * NO_MATCH is "no", the only mode value that does not name a root or a namespace.
   */
  public static final String NO_MATCH = "no";

  // Used to create desktop projects on the fly.
  public static final String ID_DESKTOP_PROJECT_NAME =
    "com.ralnonor.desktopproject";

  // The preference that determines the XSLT processor to use.
  public static final String ID_XSLT_PROCESSOR = "com.ralnonor.xmleditor.usexslt";

  // The valid values for the preference ID_XSLT_PROCESSOR.
  public static final String ID_BUILTIN = "builtin";
  /**
   * The second of the two values listed for ID_XSLT_PROCESSOR; a stored string equal to neither
   * ID_BUILTIN nor ID_JAVAX matches no constant here.
   */
  public static final String ID_JAVAX = "javax";

  // Formatting preference for templates.
  public static final String ID_FORMAT_TEMPLATES = "com.ralnonor.xmleditor.formattemplates";

  // Formatting preference for rules.
  public static final String ID_FORMAT_RULES = "com.ralnonor.xmleditor.formatrules";

  // Whether a warning that the save was because the system
  // requested the save should always be displayed to the user.
  public static final String ID_ALWAYS_SHOW_SYSTEM_SAVE = "com.ralnonor.xmleditor.alwayssystem";

  // Whether a warning that an internal source update should always be
  // displayed to the user.
  public static final String ID_ALWAYS_SHOW_WORKSPACE_SAVE = "com.ralnonor.xmleditor.alwaysworkspace";

  ///////////////////////////////////////////////////////////////////////
  // Constants used to decide what graphical item to draw. //////////////
  ///////////////////////////////////////////////////////////////////////

  // Default foreground color.
  public static final RGB GRAPH_FG_COLOR            = new RGB(  0,   0,   0);
  // Default background color.
  public static final RGB GRAPH_BG_COLOR            = new RGB(255, 255, 255);
  // Default background color for gradient fill.
  public static final RGB GRAPH_GRADIENT_COLOR      = new RGB(255, 255, 255);
  // Border color.
  public static final RGB GRAPH_BORDER_COLOR        = new RGB(  0,   0,   0);
  // The background color for the selection node.
  public static final RGB GRAPH_SELECTION_BG_COLOR  = new RGB(255, 255, 193);
  // The background color for the selection node gradient.
  public static final RGB GRAPH_SELECTION_GRADIENT_COLOR
    = new RGB(255, 255, 193);
  /**
   * The general defaults use white for both background and gradient, whereas element nodes pair a
   * white background with a light gray (192, 192, 192) gradient.
   */
  public static final RGB GRAPH_ELEMENT_BG_COLOR  = new RGB(255, 255, 255);
  /**
   * The only graph default gradient that differs from its own background color.
   */
  public static final RGB GRAPH_ELEMENT_GRADIENT_COLOR 
    = new RGB(192, 192, 192);

  /**
   * Each graph color id is a GRAPH_ITEM_PREFIXES entry followed by a GRAPH_ITEM_SUFFIXES entry,
   * e.g. "graphSelection" + "FG". The literal is not built from those parts, so editing it breaks
   * that equality without any error.
   */
  public static final String ID_GRAPH_SELECTION_FG_COLOR =
    "graphSelectionFG";
  public static final String ID_GRAPH_SELECTION_BG_COLOR =
    "graphSelectionBG";
  public static final String ID_GRAPH_SELECTION_GRADIENT_COLOR =
    "graphSelectionGradient";
  public static final String ID_GRAPH_SELECTION_BORDER_COLOR =
    "graphSelectionBorder";
  /**
   * The element group starts at position 4 in GRAPH_ITEM_IDS because INDEX_GRAPH_ELEMENT is 1 and
   * every item holds four ids.
   */
  public static final String ID_GRAPH_ELEMENT_FG_COLOR =
    "graphElementFG";
  public static final String ID_GRAPH_ELEMENT_BG_COLOR =
    "graphElementBG";
  public static final String ID_GRAPH_ELEMENT_GRADIENT_COLOR =
    "graphElementGradient";
  public static final String ID_GRAPH_ELEMENT_BORDER_COLOR =
    "graphElementBorder";
  /**
   * Attribute ids fill positions 8 to 11 in GRAPH_ITEM_IDS, in the order FG, BG, Gradient, Border.
   */
  public static final String ID_GRAPH_ATTRIBUTE_FG_COLOR =
    "graphAttributeFG";
  public static final String ID_GRAPH_ATTRIBUTE_BG_COLOR =
    "graphAttributeBG";
  public static final String ID_GRAPH_ATTRIBUTE_GRADIENT_COLOR =
    "graphAttributeGradient";
  public static final String ID_GRAPH_ATTRIBUTE_BORDER_COLOR =
    "graphAttributeBorder";
  /**
   * Choice ids fill positions 12 to 15; for example, INDEX_GRAPH_CHOICE 3 times 4, plus 1 for BG,
   * gives position 13, which is ID_GRAPH_CHOICE_BG_COLOR.
   */
  public static final String ID_GRAPH_CHOICE_FG_COLOR =
    "graphChoiceFG";
  public static final String ID_GRAPH_CHOICE_BG_COLOR =
    "graphChoiceBG";
  public static final String ID_GRAPH_CHOICE_GRADIENT_COLOR =
    "graphChoiceGradient";
  public static final String ID_GRAPH_CHOICE_BORDER_COLOR =
    "graphChoiceBorder";
  public static final String ID_GRAPH_SEQUENCE_FG_COLOR =
    "graphSequenceFG";
  public static final String ID_GRAPH_SEQUENCE_BG_COLOR =
    "graphSequenceBG";
  public static final String ID_GRAPH_SEQUENCE_GRADIENT_COLOR =
    "graphSequenceGradient";
  public static final String ID_GRAPH_SEQUENCE_BORDER_COLOR =
    "graphSequenceBorder";
  public static final String ID_GRAPH_CONCAT_FG_COLOR =
    "graphConcatFG";
  public static final String ID_GRAPH_CONCAT_BG_COLOR =
    "graphConcatBG";
  public static final String ID_GRAPH_CONCAT_GRADIENT_COLOR =
    "graphConcatGradient";
  public static final String ID_GRAPH_CONCAT_BORDER_COLOR =
    "graphConcatBorder";
  public static final String ID_GRAPH_INTERLEAVE_FG_COLOR =
    "graphInterleaveFG";
  public static final String ID_GRAPH_INTERLEAVE_BG_COLOR =
    "graphInterleaveBG";
  public static final String ID_GRAPH_INTERLEAVE_GRADIENT_COLOR =
    "graphInterleaveGradient";
  public static final String ID_GRAPH_INTERLEAVE_BORDER_COLOR =
    "graphInterleaveBorder";
  public static final String ID_GRAPH_OPTIONAL_FG_COLOR =
    "graphOptionalFG";
  public static final String ID_GRAPH_OPTIONAL_BG_COLOR =
    "graphOptionalBG";
  public static final String ID_GRAPH_OPTIONAL_GRADIENT_COLOR =
    "graphOptionalGradient";
  public static final String ID_GRAPH_OPTIONAL_BORDER_COLOR =
    "graphOptionalBorder";
  public static final String ID_GRAPH_ONEORMORE_FG_COLOR =
    "graphOneOrMoreFG";
  public static final String ID_GRAPH_ONEORMORE_BG_COLOR =
    "graphOneOrMoreBG";
  public static final String ID_GRAPH_ONEORMORE_GRADIENT_COLOR =
    "graphOneOrMoreGradient";
  public static final String ID_GRAPH_ONEORMORE_BORDER_COLOR =
    "graphOneOrMoreBorder";
  public static final String ID_GRAPH_ZEROORMORE_FG_COLOR =
    "graphZeroOrMoreFG";
  public static final String ID_GRAPH_ZEROORMORE_BG_COLOR =
    "graphZeroOrMoreBG";
  public static final String ID_GRAPH_ZEROORMORE_GRADIENT_COLOR =
    "graphZeroOrMoreGradient";
  public static final String ID_GRAPH_ZEROORMORE_BORDER_COLOR =
    "graphZeroOrMoreBorder";
  /**
   * The prefix is "graphParamEntity", which matches GRAPH_ITEM_PREFIXES[10], even though the
   * constant name spells the item as PARAMENTITY.
   */
  public static final String ID_GRAPH_PARAMENTITY_FG_COLOR =
    "graphParamEntityFG";
  public static final String ID_GRAPH_PARAMENTITY_BG_COLOR =
    "graphParamEntityBG";
  public static final String ID_GRAPH_PARAMENTITY_GRADIENT_COLOR =
    "graphParamEntityGradient";
  public static final String ID_GRAPH_PARAMENTITY_BORDER_COLOR =
    "graphParamEntityBorder";
  public static final String ID_GRAPH_COMPLEXTYPE_FG_COLOR =
    "graphComplexTypeFG";
  public static final String ID_GRAPH_COMPLEXTYPE_BG_COLOR =
    "graphComplexTypeBG";
  public static final String ID_GRAPH_COMPLEXTYPE_GRADIENT_COLOR =
    "graphComplexTypeGradient";
  public static final String ID_GRAPH_COMPLEXTYPE_BORDER_COLOR =
    "graphComplexTypeBorder";
  public static final String ID_GRAPH_SIMPLETYPE_FG_COLOR =
    "graphSimpleTypeFG";
  public static final String ID_GRAPH_SIMPLETYPE_BG_COLOR =
    "graphSimpleTypeBG";
  public static final String ID_GRAPH_SIMPLETYPE_GRADIENT_COLOR =
    "graphSimpleTypeGradient";
  public static final String ID_GRAPH_SIMPLETYPE_BORDER_COLOR =
    "graphSimpleTypeBorder";
  public static final String ID_GRAPH_ELEMENTGROUP_FG_COLOR =
    "graphElementGroupFG";
  public static final String ID_GRAPH_ELEMENTGROUP_BG_COLOR =
    "graphElementGroupBG";
  public static final String ID_GRAPH_ELEMENTGROUP_GRADIENT_COLOR =
    "graphElementGroupGradient";
  public static final String ID_GRAPH_ELEMENTGROUP_BORDER_COLOR =
    "graphElementGroupBorder";
  public static final String ID_GRAPH_ATTRIBUTEGROUP_FG_COLOR =
    "graphAttributeGroupFG";
  public static final String ID_GRAPH_ATTRIBUTEGROUP_BG_COLOR =
    "graphAttributeGroupBG";
  public static final String ID_GRAPH_ATTRIBUTEGROUP_GRADIENT_COLOR =
    "graphAttributeGroupGradient";
  public static final String ID_GRAPH_ATTRIBUTEGROUP_BORDER_COLOR =
    "graphAttributeGroupBorder";
  public static final String ID_GRAPH_DEFINE_FG_COLOR =
    "graphDefineFG";
  public static final String ID_GRAPH_DEFINE_BG_COLOR =
    "graphDefineBG";
  public static final String ID_GRAPH_DEFINE_GRADIENT_COLOR =
    "graphDefineGradient";
  public static final String ID_GRAPH_DEFINE_BORDER_COLOR =
    "graphDefineBorder";
  public static final String ID_GRAPH_NOTATION_FG_COLOR =
    "graphNotationFG";
  public static final String ID_GRAPH_NOTATION_BG_COLOR =
    "graphNotationBG";
  public static final String ID_GRAPH_NOTATION_GRADIENT_COLOR =
    "graphNotationGradient";
  public static final String ID_GRAPH_NOTATION_BORDER_COLOR =
    "graphNotationBorder";
  /**
   * The general entity prefix is "graphGEntity", which matches GRAPH_ITEM_PREFIXES[17].
   */
  public static final String ID_GRAPH_GENTITY_FG_COLOR =
    "graphGEntityFG";
  public static final String ID_GRAPH_GENTITY_BG_COLOR =
    "graphGEntityBG";
  public static final String ID_GRAPH_GENTITY_GRADIENT_COLOR =
    "graphGEntityGradient";
  public static final String ID_GRAPH_GENTITY_BORDER_COLOR =
    "graphGEntityBorder";
  public static final String ID_GRAPH_ANY_FG_COLOR =
    "graphAnyFG";
  public static final String ID_GRAPH_ANY_BG_COLOR =
    "graphAnyBG";
  public static final String ID_GRAPH_ANY_GRADIENT_COLOR =
    "graphAnyGradient";
  public static final String ID_GRAPH_ANY_BORDER_COLOR =
    "graphAnyBorder";
  public static final String ID_GRAPH_EMPTY_FG_COLOR =
    "graphEmptyFG";
  public static final String ID_GRAPH_EMPTY_BG_COLOR =
    "graphEmptyBG";
  public static final String ID_GRAPH_EMPTY_GRADIENT_COLOR =
    "graphEmptyGradient";
  public static final String ID_GRAPH_EMPTY_BORDER_COLOR =
    "graphEmptyBorder";
  public static final String ID_GRAPH_MIXED_FG_COLOR =
    "graphMixedFG";
  public static final String ID_GRAPH_MIXED_BG_COLOR =
    "graphMixedBG";
  public static final String ID_GRAPH_MIXED_GRADIENT_COLOR =
    "graphMixedGradient";
  public static final String ID_GRAPH_MIXED_BORDER_COLOR =
    "graphMixedBorder";
  /**
   * The element reference prefix "graphElementRef" begins with "graphElement", but GRAPH_MAPS
   * looks up whole strings as keys, so the two items never collide.
   */
  public static final String ID_GRAPH_ELEMENT_REF_FG_COLOR =
    "graphElementRefFG";
  public static final String ID_GRAPH_ELEMENT_REF_BG_COLOR =
    "graphElementRefBG";
  public static final String ID_GRAPH_ELEMENT_REF_GRADIENT_COLOR =
    "graphElementRefGradient";
  public static final String ID_GRAPH_ELEMENT_REF_BORDER_COLOR =
    "graphElementRefBorder";

  /**
   * These layout and font keys are not in GRAPH_ITEM_IDS, so GRAPH_MAPS holds none of them.
   */
  public static final String ID_GRAPH_ALIGN_LEAVES =
    "graphAlignLeaves";
  public static final String ID_GRAPH_CONNECTOR_GRID =
    "graphConnectorGrid";
  /**
   * Its value is "graphConnectorFocus", not "graphFocus"; the string, not the field name, is the
   * stored key.
   */
  public static final String ID_GRAPH_FOCUS =
    "graphConnectorFocus";
  public static final String ID_GRAPH_FONT_SIZE =
    "graphFontSize";
  public static final String ID_GRAPH_FONT_NAME =
    "graphFontName";
  public static final String ID_GRAPH_FONT_BOLD =
    "graphFontBold";
  public static final String ID_GRAPH_FONT_ITALIC =
    "graphFontItalic";

  /**
   * GRAPH_ITEM_NAMES[0] is capitalized "Selection", unlike the lowercase element and attribute
   * names that follow.
   */
  public static final String ID_GRAPH_SELECTION = "Selection";
  public static final String ID_GRAPH_ELEMENT = "element";
  public static final String ID_GRAPH_ATTRIBUTE = "attribute";
  public static final String ID_GRAPH_CHOICE = "choice";
  public static final String ID_GRAPH_SEQUENCE = "sequence";
  public static final String ID_GRAPH_CONCAT = "concat";
  public static final String ID_GRAPH_INTERLEAVE = "interleave";
  public static final String ID_GRAPH_OPTIONAL = "optional";
  public static final String ID_GRAPH_ONEORMORE = "oneOrMore";
  public static final String ID_GRAPH_ZEROORMORE = "zeroOrMore";
  /**
   * Some display names contain spaces, such as "parameter entity", "element group" and "general
   * entity", so they differ from the camel-case prefixes.
   */
  public static final String ID_GRAPH_PARAMENTITY = "parameter entity";
  public static final String ID_GRAPH_COMPLEXTYPE = "complexType";
  public static final String ID_GRAPH_SIMPLETYPE = "simpleType";
  public static final String ID_GRAPH_ELEMENTGROUP = "element group";
  public static final String ID_GRAPH_ATTRIBUTEGROUP = "attribute group";
  public static final String ID_GRAPH_DEFINE = "define";
  /**
   * NOTATION, ANY and EMPTY are upper case, spelled like the DTD keywords they stand for.
   */
  public static final String ID_GRAPH_NOTATION = "NOTATION";
  public static final String ID_GRAPH_GENTITY = "general entity";
  public static final String ID_GRAPH_ANY = "ANY";
  public static final String ID_GRAPH_EMPTY = "EMPTY";
  public static final String ID_GRAPH_MIXED = "mixed";
  /**
   * The last item, at index 21, reuses element.gif as its icon in GRAPH_ITEM_IMAGE_URLS.
   */
  public static final String ID_GRAPH_ELEMENT_REF = "element reference";

  /**
   * Ordered by the INDEX_GRAPH_* values, so GRAPH_ITEM_NAMES[INDEX_GRAPH_CHOICE] is "choice".
   * GRAPH_ITEM_PREFIXES, GRAPH_ITEM_HAS_TEXT and GRAPH_ITEM_IMAGE_URLS share this 22-entry order,
   * so adding an item means inserting it at the same position in each.
   */
  public static final String[] GRAPH_ITEM_NAMES =
  {
    XMLConstants.ID_GRAPH_SELECTION,
    XMLConstants.ID_GRAPH_ELEMENT,
    XMLConstants.ID_GRAPH_ATTRIBUTE,
    XMLConstants.ID_GRAPH_CHOICE,
    XMLConstants.ID_GRAPH_SEQUENCE,
    XMLConstants.ID_GRAPH_CONCAT,
    XMLConstants.ID_GRAPH_INTERLEAVE,
    XMLConstants.ID_GRAPH_OPTIONAL,
    XMLConstants.ID_GRAPH_ONEORMORE,
    XMLConstants.ID_GRAPH_ZEROORMORE,
    XMLConstants.ID_GRAPH_PARAMENTITY,
    XMLConstants.ID_GRAPH_COMPLEXTYPE,
    XMLConstants.ID_GRAPH_SIMPLETYPE,
    XMLConstants.ID_GRAPH_ELEMENTGROUP,
    XMLConstants.ID_GRAPH_ATTRIBUTEGROUP,
    XMLConstants.ID_GRAPH_DEFINE,
    XMLConstants.ID_GRAPH_NOTATION,
    XMLConstants.ID_GRAPH_GENTITY,
    XMLConstants.ID_GRAPH_ANY,
    XMLConstants.ID_GRAPH_EMPTY,
    XMLConstants.ID_GRAPH_MIXED,
    XMLConstants.ID_GRAPH_ELEMENT_REF
  };

  /**
   * Same order as GRAPH_ITEM_NAMES; each prefix joined with a suffix from GRAPH_ITEM_SUFFIXES
   * equals the matching id in GRAPH_ITEM_IDS, and entries 1 to 21 become the keys of GRAPH_MAPS.
   */
  public static final String[] GRAPH_ITEM_PREFIXES =
  {
    "graphSelection",
    "graphElement",
    "graphAttribute",
    "graphChoice",
    "graphSequence",
    "graphConcat",
    "graphInterleave",
    "graphOptional",
    "graphOneOrMore",
    "graphZeroOrMore",
    "graphParamEntity",
    "graphComplexType",
    "graphSimpleType",
    "graphElementGroup",
    "graphAttributeGroup",
    "graphDefine",
    "graphNotation",
    "graphGEntity",
    "graphAny",
    "graphEmpty",
    "graphMixed",
    "graphElementRef"
  };

  // Whether each graphical item shows text, indexed like GRAPH_ITEM_NAMES.
  public static final boolean[] GRAPH_ITEM_HAS_TEXT =
  {
    true, true, true, false, false, false, false, false, false, false,
    true, true, true, true, true, true, true, true,
    false, false, false, true
  };

  // The icon for each graphical item, indexed like GRAPH_ITEM_NAMES.
  public static final String[] GRAPH_ITEM_IMAGE_URLS =
  {
    null,
    "icons/item16/element.gif",
    "icons/item16/attribute.gif",
    "icons/item16/choice.gif",
    "icons/item16/sequence.gif",
    "icons/item16/concat.gif",
    "icons/item16/interleave.gif",
    "icons/item16/optional.gif",
    "icons/item16/oneormore.gif",
    "icons/item16/zeroormore.gif",
    "icons/item16/pentity.gif",
    "icons/item16/complextype.gif",
    "icons/item16/simpletype.gif",
    "icons/item16/elementgroup.gif",
    "icons/item16/attributegroup.gif",
    "icons/item16/define.gif",
    "icons/item16/notation.gif",
    "icons/item16/gentity.gif",
    "icons/item16/any.gif",
    "icons/item16/empty.gif",
    "icons/item16/mixed.gif",
    "icons/item16/element.gif"
  };

  // Used by the drawer to get the kind of graphical object to draw.
  public static final int INDEX_GRAPH_SELECTION = 0;
  /**
   * Each index picks an item's entry in the parallel arrays and, multiplied by 4, its first color
   * id; element 1 gives GRAPH_ITEM_IDS[4].
   */
  public static final int INDEX_GRAPH_ELEMENT = 1;
  public static final int INDEX_GRAPH_ATTRIBUTE = 2;
  public static final int INDEX_GRAPH_CHOICE = 3;
  public static final int INDEX_GRAPH_SEQUENCE = 4;
  public static final int INDEX_GRAPH_CONCAT = 5;
  public static final int INDEX_GRAPH_INTERLEAVE = 6;
  public static final int INDEX_GRAPH_OPTIONAL = 7;
  public static final int INDEX_GRAPH_ONEORMORE = 8;
  public static final int INDEX_GRAPH_ZEROORMORE = 9;
  /**
   * Index 10, the first item after the ten structural ones, whose GRAPH_ITEM_HAS_TEXT entries are
   * mostly false.
   */
  public static final int INDEX_GRAPH_PARAMENTITY = 10;
  public static final int INDEX_GRAPH_COMPLEXTYPE = 11;
  public static final int INDEX_GRAPH_SIMPLETYPE = 12;
  public static final int INDEX_GRAPH_ELEMENTGROUP = 13;
  public static final int INDEX_GRAPH_ATTRIBUTEGROUP = 14;
  public static final int INDEX_GRAPH_DEFINE = 15;
  public static final int INDEX_GRAPH_NOTATION = 16;
  public static final int INDEX_GRAPH_GENTITY = 17;
  public static final int INDEX_GRAPH_ANY = 18;
  public static final int INDEX_GRAPH_EMPTY = 19;
  public static final int INDEX_GRAPH_MIXED = 20;
  /**
   * The highest index, 21, equals GRAPH_ITEM_NAMES.length - 1; a new item would take 22 and need
   * four more entries in GRAPH_ITEM_IDS.
   */
  public static final int INDEX_GRAPH_ELEMENT_REF = 21;

  /**
   * Holds 88 ids, four per item in GRAPH_ITEM_SUFFIXES order, so the id for item i and suffix j
   * sits at i * 4 + j; the static block below depends on this layout.
   */
  public static final String[] GRAPH_ITEM_IDS =
  {
    XMLConstants.ID_GRAPH_SELECTION_FG_COLOR,
    XMLConstants.ID_GRAPH_SELECTION_BG_COLOR,
    XMLConstants.ID_GRAPH_SELECTION_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_SELECTION_BORDER_COLOR,
    XMLConstants.ID_GRAPH_ELEMENT_FG_COLOR,
    XMLConstants.ID_GRAPH_ELEMENT_BG_COLOR,
    XMLConstants.ID_GRAPH_ELEMENT_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_ELEMENT_BORDER_COLOR,
    XMLConstants.ID_GRAPH_ATTRIBUTE_FG_COLOR,
    XMLConstants.ID_GRAPH_ATTRIBUTE_BG_COLOR,
    XMLConstants.ID_GRAPH_ATTRIBUTE_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_ATTRIBUTE_BORDER_COLOR,
    XMLConstants.ID_GRAPH_CHOICE_FG_COLOR,
    XMLConstants.ID_GRAPH_CHOICE_BG_COLOR,
    XMLConstants.ID_GRAPH_CHOICE_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_CHOICE_BORDER_COLOR,
    XMLConstants.ID_GRAPH_SEQUENCE_FG_COLOR,
    XMLConstants.ID_GRAPH_SEQUENCE_BG_COLOR,
    XMLConstants.ID_GRAPH_SEQUENCE_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_SEQUENCE_BORDER_COLOR,
    XMLConstants.ID_GRAPH_CONCAT_FG_COLOR,
    XMLConstants.ID_GRAPH_CONCAT_BG_COLOR,
    XMLConstants.ID_GRAPH_CONCAT_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_CONCAT_BORDER_COLOR,
    XMLConstants.ID_GRAPH_INTERLEAVE_FG_COLOR,
    XMLConstants.ID_GRAPH_INTERLEAVE_BG_COLOR,
    XMLConstants.ID_GRAPH_INTERLEAVE_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_INTERLEAVE_BORDER_COLOR,
    XMLConstants.ID_GRAPH_OPTIONAL_FG_COLOR,
    XMLConstants.ID_GRAPH_OPTIONAL_BG_COLOR,
    XMLConstants.ID_GRAPH_OPTIONAL_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_OPTIONAL_BORDER_COLOR,
    XMLConstants.ID_GRAPH_ONEORMORE_FG_COLOR,
    XMLConstants.ID_GRAPH_ONEORMORE_BG_COLOR,
    XMLConstants.ID_GRAPH_ONEORMORE_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_ONEORMORE_BORDER_COLOR,
    XMLConstants.ID_GRAPH_ZEROORMORE_FG_COLOR,
    XMLConstants.ID_GRAPH_ZEROORMORE_BG_COLOR,
    XMLConstants.ID_GRAPH_ZEROORMORE_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_ZEROORMORE_BORDER_COLOR,
    XMLConstants.ID_GRAPH_PARAMENTITY_FG_COLOR,
    XMLConstants.ID_GRAPH_PARAMENTITY_BG_COLOR,
    XMLConstants.ID_GRAPH_PARAMENTITY_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_PARAMENTITY_BORDER_COLOR,
    XMLConstants.ID_GRAPH_COMPLEXTYPE_FG_COLOR,
    XMLConstants.ID_GRAPH_COMPLEXTYPE_BG_COLOR,
    XMLConstants.ID_GRAPH_COMPLEXTYPE_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_COMPLEXTYPE_BORDER_COLOR,
    XMLConstants.ID_GRAPH_SIMPLETYPE_FG_COLOR,
    XMLConstants.ID_GRAPH_SIMPLETYPE_BG_COLOR,
    XMLConstants.ID_GRAPH_SIMPLETYPE_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_SIMPLETYPE_BORDER_COLOR,
    XMLConstants.ID_GRAPH_ELEMENTGROUP_FG_COLOR,
    XMLConstants.ID_GRAPH_ELEMENTGROUP_BG_COLOR,
    XMLConstants.ID_GRAPH_ELEMENTGROUP_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_ELEMENTGROUP_BORDER_COLOR,
    XMLConstants.ID_GRAPH_ATTRIBUTEGROUP_FG_COLOR,
    XMLConstants.ID_GRAPH_ATTRIBUTEGROUP_BG_COLOR,
    XMLConstants.ID_GRAPH_ATTRIBUTEGROUP_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_ATTRIBUTEGROUP_BORDER_COLOR,
    XMLConstants.ID_GRAPH_DEFINE_FG_COLOR,
    XMLConstants.ID_GRAPH_DEFINE_BG_COLOR,
    XMLConstants.ID_GRAPH_DEFINE_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_DEFINE_BORDER_COLOR,
    XMLConstants.ID_GRAPH_NOTATION_FG_COLOR,
    XMLConstants.ID_GRAPH_NOTATION_BG_COLOR,
    XMLConstants.ID_GRAPH_NOTATION_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_NOTATION_BORDER_COLOR,
    XMLConstants.ID_GRAPH_GENTITY_FG_COLOR,
    XMLConstants.ID_GRAPH_GENTITY_BG_COLOR,
    XMLConstants.ID_GRAPH_GENTITY_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_GENTITY_BORDER_COLOR,
    XMLConstants.ID_GRAPH_ANY_FG_COLOR,
    XMLConstants.ID_GRAPH_ANY_BG_COLOR,
    XMLConstants.ID_GRAPH_ANY_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_ANY_BORDER_COLOR,
    XMLConstants.ID_GRAPH_EMPTY_FG_COLOR,
    XMLConstants.ID_GRAPH_EMPTY_BG_COLOR,
    XMLConstants.ID_GRAPH_EMPTY_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_EMPTY_BORDER_COLOR,
    XMLConstants.ID_GRAPH_MIXED_FG_COLOR,
    XMLConstants.ID_GRAPH_MIXED_BG_COLOR,
    XMLConstants.ID_GRAPH_MIXED_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_MIXED_BORDER_COLOR,
    XMLConstants.ID_GRAPH_ELEMENT_REF_FG_COLOR,
    XMLConstants.ID_GRAPH_ELEMENT_REF_BG_COLOR,
    XMLConstants.ID_GRAPH_ELEMENT_REF_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_ELEMENT_REF_BORDER_COLOR
  };

  // For example, graphAttributeBG.
  public static final String ID_GRAPH_FG_COLOR = "FG";
  /**
   * Appending a suffix to a prefix forms an id, e.g. "graphAttribute" + "BG".
   */
  public static final String ID_GRAPH_BG_COLOR = "BG";
  public static final String ID_GRAPH_GRADIENT_COLOR = "Gradient";
  public static final String ID_GRAPH_BORDER_COLOR = "Border";
  /**
   * The order FG, BG, Gradient, Border must match the order of every four-id group in
   * GRAPH_ITEM_IDS, because the loop below pairs them by position.
   */
  public static final String[] GRAPH_ITEM_SUFFIXES = 
  {
    XMLConstants.ID_GRAPH_FG_COLOR,
    XMLConstants.ID_GRAPH_BG_COLOR,
    XMLConstants.ID_GRAPH_GRADIENT_COLOR,
    XMLConstants.ID_GRAPH_BORDER_COLOR
  };

  // Maps the prefix of each graphical item, except the selection, to
  // its own TreeMap.
  public static final HashMap GRAPH_MAPS = new HashMap();

  static {
    // Starts at 1, so the selection item at index 0 gets no map and
    // GRAPH_MAPS.get("graphSelection") returns null; the other 21 items each get one.
    for (int i = 1; i < GRAPH_ITEM_NAMES.length; i++) {
      // Index of the item's first entry in GRAPH_ITEM_IDS.
      int firstIdIndex = i << 2;
      // A fresh TreeMap for each prefix, mapping each suffix to its id, so no two items share a
      // map. The prefixes are all distinct, so no put replaces a map stored earlier in the loop.
      TreeMap map = new TreeMap();
      // For i = 2 (attribute), firstIdIndex is 8, so "FG" maps to "graphAttributeFG", "BG" to
      // "graphAttributeBG", and so on up to "Border" at position 11.
      for (int j = 0; j < GRAPH_ITEM_SUFFIXES.length; j++)
        map.put(GRAPH_ITEM_SUFFIXES[j], GRAPH_ITEM_IDS[firstIdIndex + j]);
      // A TreeMap iterates its keys in sorted order, BG, Border, FG and then Gradient, which is
      // not the order of GRAPH_ITEM_SUFFIXES.
      GRAPH_MAPS.put(GRAPH_ITEM_PREFIXES[i], map );
    }
  }

  // A map (array) that converts from the DTD model kinds to the
  // graphical indexes.
  public static final int[] DTD_MODEL_KIND_TO_INDEX_GRAPH_ITEM =
  {
    INDEX_GRAPH_ELEMENT,     INDEX_GRAPH_ATTRIBUTE,
    INDEX_GRAPH_PARAMENTITY, INDEX_GRAPH_SEQUENCE,
    INDEX_GRAPH_CHOICE,      INDEX_GRAPH_CONCAT,
    INDEX_GRAPH_ZEROORMORE,  INDEX_GRAPH_ONEORMORE,
    INDEX_GRAPH_OPTIONAL,    INDEX_GRAPH_NOTATION,
    INDEX_GRAPH_GENTITY,     INDEX_GRAPH_ANY,
    INDEX_GRAPH_EMPTY,       INDEX_GRAPH_MIXED,
    INDEX_GRAPH_ELEMENT_REF
  };

  ///////////////////////////////////////////////////////////////////////
  // Constants used in the dialogs which create new documents. //////////
  ///////////////////////////////////////////////////////////////////////

  // Used in obtaining the information for creating a new DTD.
  public static final String DIALOG_DTD_XMLON = "dtd.xmlon";
  /**
   * Dialog keys are short dotted strings, such as "dtd.encoding", with no com.ralnonor prefix,
   * unlike the preference keys.
   */
  public static final String DIALOG_DTD_ENCODING = "dtd.encoding";
  public static final String DIALOG_DTD_USEFILE = "dtd.usefile";
  public static final String DIALOG_DTD_FILE = "dtd.file";

  // Used in obtaining the information for creating a new XSD.
  public static final String DIALOG_XSD_XMLON = "xsd.xmlon";
  public static final String DIALOG_XSD_ENCODING = "xsd.encoding";
  /**
   * The XSD dialog has both a namespace key and a target-namespace key, "xsd.ns" and "xsd.tns".
   */
  public static final String DIALOG_XSD_NS = "xsd.ns";
  public static final String DIALOG_XSD_TNS = "xsd.tns";
  public static final String DIALOG_XSD_USEFILE = "xsd.usefile";
  public static final String DIALOG_XSD_FILE = "xsd.file";

  // Used in obtaining the information for creating a new RNG.
  public static final String DIALOG_RNG_XMLON = "rng.xmlon";
  public static final String DIALOG_RNG_ENCODING = "rng.encoding";
  public static final String DIALOG_RNG_USEFILE = "rng.usefile";
  public static final String DIALOG_RNG_FILE = "rng.file";
  public static final String DIALOG_RNG_NS = "rng.ns";
  /**
   * As the trailing note says, "rng.tns" holds the type namespace; RNC uses the same key shape.
   */
  public static final String DIALOG_RNG_TNS = "rng.tns"; // typens

  // Used in obtaining the information for creating a new RNC.
  public static final String DIALOG_RNC_USEFILE = "rnc.usefile";
  public static final String DIALOG_RNC_FILE = "rnc.file";
  public static final String DIALOG_RNC_NS = "rnc.ns";
  public static final String DIALOG_RNC_TNS = "rnc.tns"; // typens

  // Used in obtaining the information for creating a new XML file.
  public static final String DIALOG_XML_ROOT = "xml.root";
  /**
   * The XML dialog spells out "xml.namespace", while the schema dialogs abbreviate it to "ns".
   */
  public static final String DIALOG_XML_NS = "xml.namespace";
  public static final String DIALOG_XML_PREFIX = "xml.prefix";
  public static final String DIALOG_XML_USEFILE = "xml.usefile";
  public static final String DIALOG_XML_FILE = "xml.file";
  public static final String DIALOG_XML_XMLON = "xml.xmlon";
  public static final String DIALOG_XML_ENCODING = "xml.encoding";
  public static final String DIALOG_XML_STANDALONE = "xml.standalone";
  public static final String DIALOG_XML_DOCON = "xml.docon";
  /**
   * The schema choices that follow, no schema, external or internal DTD, external XSD and the
   * others, are each a separate key.
   */
  public static final String DIALOG_XML_NO_SCHEMA = "xml.none";
  public static final String DIALOG_XML_EXT_DTD = "xml.extdtd";
  public static final String DIALOG_XML_INT_DTD = "xml.intdtd";
  public static final String DIALOG_XML_EXT_XSD = "xml.extxsd";
  public static final String DIALOG_XML_PUBID = "xml.pubid";
  public static final String DIALOG_XML_SYSID = "xml.sysid";
  public static final String DIALOG_XML_INT_XSD = "xml.intxsd";
  public static final String DIALOG_XML_EXT_RNG = "xml.extrng";
  public static final String DIALOG_XML_EXT_RNC = "xml.extrnc";
  public static final String DIALOG_XML_LOCON = "xml.locon";
  public static final String DIALOG_XML_LOC = "xml.loc";

  // Used in obtaining the information for creating a new XSL file.
  public static final String DIALOG_XSL_USEFILE = "xsl.usefile";
  public static final String DIALOG_XSL_FILE = "xsl.file";
  /**
   * Two separate keys for XSLT 1.0 and 2.0, one per version, rather than one key with a version
   * value.
   */
  public static final String DIALOG_XSL_1 = "xsl.1.0";
  public static final String DIALOG_XSL_2 = "xsl.2.0";
  /**
   * Four output method keys, HTML, XHTML, XML and text, follow as separate strings.
   */
  public static final String DIALOG_XSL_HTML_OUT = "xsl.htmlout";
  public static final String DIALOG_XSL_XHTML_OUT = "xsl.xhtmlout";
  public static final String DIALOG_XSL_XML_OUT = "xsl.xmlout";
  public static final String DIALOG_XSL_TEXT_OUT = "xsl.textout";
  public static final String DIALOG_XSL_PREFIX = "xsl.prefix";
  public static final String DIALOG_XSL_XML_PREFIX = "xsl.xmlprefix";
  public static final String DIALOG_XSL_NS = "xsl.ns";
  public static final String DIALOG_XSL_XMLON = "xsl.xmlon";
  public static final String DIALOG_XSL_ENCODING = "xsl.encoding";
  public static final String DIALOG_XSL_STANDALONE = "xsl.standalone";
  public static final String DIALOG_XSL_DOCON = "xsl.docon";

  ///////////////////////////////////////////////////////////////////////
  // Constants generic to generating XML from an XML schema. ////////////
  ///////////////////////////////////////////////////////////////////////

  public static final String DIALOG_GENXML_PREFIX = "com.ralnonor.genxml.prefix";
  /**
   * Schema-driven generation keys carry the "com.ralnonor.genxml." prefix, unlike the short keys
   * of the new-file dialogs.
   */
  public static final String DIALOG_GENXML_DOREPT = "com.ralnonor.genxml.dorept";
  public static final String DIALOG_GENXML_REPEAT = "com.ralnonor.genxml.repeat";
  public static final String DIALOG_GENXML_OPTATT = "com.ralnonor.genxml.optatt";
  public static final String DIALOG_GENXML_OPTELM = "com.ralnonor.genxml.optelm";
  public static final String DIALOG_GENXML_RANDOM = "com.ralnonor.genxml.random";
  public static final String DIALOG_GENXML_RANDSD = "com.ralnonor.genxml.randsd";
  public static final String DIALOG_GENXML_ROOTNM = "com.ralnonor.genxml.rootnm";

  ///////////////////////////////////////////////////////////////////////
  // Constants related to XPath. /////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////  

  // The saved expression in the XPath view.
  public static final String XPATH_SEARCH_EXPR = "com.ralnonor.xpathexpr";

  // The saved patterns in the XPath view.
  public static final String XPATH_SEARCH_PATS = "com.ralnonor.xpathpats";

  // The XPath view syntax.
  public static final String XPATH_VIEW_SYNTAX = "com.ralnonor.xpathsyntax";

  // The allowed values for the XPath view syntax.
  public static final String XPATH_SYNTAX_1 = "1.0";
  /**
   * XPATH_VIEW_SYNTAX takes one of four values: the full 1.0 and 2.0 syntaxes, or the XSD
   * identity-constraint contexts xs:selector and xs:field.
   */
  public static final String XPATH_SYNTAX_2 = "2.0";
  public static final String XPATH_SYNTAX_XSD_SELECTOR = "selector";
  public static final String XPATH_SYNTAX_XSD_FIELD = "field";

  // The XPath view context.
  public static final String XPATH_VIEW_CONTEXT = "com.ralnonor.xpathcontext";

  // The XPath view context values.
  public static final String XPATH_CONTEXT_DOC = "document";
  /**
   * "element" is also the value of ID_GRAPH_ELEMENT; the two constants share a string but belong
   * to different settings.
   */
  public static final String XPATH_CONTEXT_ELEMENT = "element";

  // The XPath view evaluation mode.
  public static final String XPATH_VIEW_EVAL = "com.ralnonor.xpatheval";

  // The XPath view evaluation mode values.
  public static final String XPATH_EVAL_CLICK = "click";
  /**
   * The second of the two values for XPATH_VIEW_EVAL, next to XPATH_EVAL_CLICK.
   */
  public static final String XPATH_EVAL_CONTINUOUS = "continuous";

  ///////////////////////////////////////////////////////////////////////
  // Used by the graphical schema editor. ///////////////////////////////
  ///////////////////////////////////////////////////////////////////////  

  // The label for graph item editing dialog.
  public static final String DIALOG_GRAPH_ITEM = "com.ralnonor.graphitem";

  ///////////////////////////////////////////////////////////////////////
  // Used by XSD files. /////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////  

  // The XSD built-in types, each mapped to the Java type names that can
  // hold its values.
  public static final String XSD_STRING_TYPE = "xsd.string";
  /**
   * Every XSD type key is "xsd." followed by the type name, and each is a key in xsdTypeMap.
   */
  public static final String XSD_BOOLEAN_TYPE = "xsd.boolean";
  public static final String XSD_FLOAT_TYPE = "xsd.float";
  public static final String XSD_DOUBLE_TYPE = "xsd.double";
  public static final String XSD_DECIMAL_TYPE = "xsd.decimal";
  public static final String XSD_DURATION_TYPE = "xsd.duration";
  public static final String XSD_DATETIME_TYPE = "xsd.dateTime";
  public static final String XSD_TIME_TYPE = "xsd.time";
  public static final String XSD_DATE_TYPE = "xsd.date";
  public static final String XSD_GYEARMONTH_TYPE = "xsd.gYearMonth";
  public static final String XSD_GYEAR_TYPE = "xsd.gYear";
  public static final String XSD_GMONTHDAY_TYPE = "xsd.gMonthDay";
  public static final String XSD_GDAY_TYPE = "xsd.gDay";
  public static final String XSD_GMONTH_TYPE = "xsd.gMonth";
  public static final String XSD_HEXBINARY_TYPE = "xsd.hexBinary";
  public static final String XSD_BASE64BINARY_TYPE = "xsd.base64Binary";
  public static final String XSD_ANYURI_TYPE = "xsd.anyURI";
  public static final String XSD_QNAME_TYPE = "xsd.QName";
  public static final String XSD_NOTATION_TYPE = "xsd.NOTATION";
  public static final String XSD_NORMALIZEDSTRING_TYPE = "xsd.normalizedString";
  public static final String XSD_TOKEN_TYPE = "xsd.token";
  public static final String XSD_LANGUAGE_TYPE = "xsd.language";
  public static final String XSD_NAME_TYPE = "xsd.name";
  public static final String XSD_NCNAME_TYPE = "xsd.NCName";
  public static final String XSD_ID_TYPE = "xsd.ID";
  public static final String XSD_IDREF_TYPE = "xsd.IDREF";
  public static final String XSD_IDREFS_TYPE = "xsd.IDREFS";
  public static final String XSD_ENTITY_TYPE = "xsd.ENTITY";
  public static final String XSD_ENTITIES_TYPE = "xsd.ENTITIES";
  public static final String XSD_NMTOKEN_TYPE = "xsd.NMTOKEN";
  public static final String XSD_NMTOKENS_TYPE = "xsd.NMTOKENS";
  /**
   * The integer family, from integer down to unsignedByte, maps only to "String" in xsdTypeMap,
   * even long, int and short.
   */
  public static final String XSD_INTEGER_TYPE = "xsd.integer";
  public static final String XSD_NONPOSITIVEINTEGER_TYPE = "xsd.nonPositiveInteger";
  public static final String XSD_NEGATIVEINTEGER_TYPE = "xsd.negativeInteger";
  public static final String XSD_LONG_TYPE = "xsd.long";
  public static final String XSD_INT_TYPE = "xsd.int";
  public static final String XSD_SHORT_TYPE = "xsd.short";
  public static final String XSD_BYTE_TYPE = "xsd.byte";
  public static final String XSD_NONNEGATIVEINTEGER_TYPE = "xsd.nonNegativeInteger";
  public static final String XSD_POSITIVEINTEGER_TYPE = "xsd.positiveInteger";
  public static final String XSD_UNSIGNEDLONG_TYPE = "xsd.unsignedLong";
  public static final String XSD_UNSIGNEDINT_TYPE = "xsd.unsignedInt";
  public static final String XSD_UNSIGNEDSHORT_TYPE = "xsd.unsignedShort";
  /**
   * The last type key; xsdTypeMap is filled in this same declaration order.
   */
  public static final String XSD_UNSIGNEDBYTE_TYPE = "xsd.unsignedByte";

  /**
   * A LinkedHashMap keeps insertion order, so iterating it yields the types in the order of the
   * puts below. It is private, so only code in this class reads it.
   */
  private static final LinkedHashMap xsdTypeMap = new LinkedHashMap();

  static{
    // Every list begins with "String", so the first entry of any value array is always "String".
    xsdTypeMap.put(XSD_STRING_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_BOOLEAN_TYPE, new
		   String[] {"String", "boolean", "Boolean"});
    // Float lists "float", "Float" and "Double" but not "double". The trailing comma inside an
    // array initializer adds no element, so the array has four entries.
    xsdTypeMap.put(XSD_FLOAT_TYPE, new
		   String[] {"String", "float", "Float", "Double",});
    // Double lists three names; the trailing comma again adds nothing.
    xsdTypeMap.put(XSD_DOUBLE_TYPE, new
		   String[] {"String", "double", "Double",});
    // Decimal has the longest list, six names, starting with "String" and "BigDecimal" and ending
    // with "Float".
    xsdTypeMap.put(XSD_DECIMAL_TYPE, new
		   String[] {"String", "BigDecimal",
			     "double", "Double",
			     "float", "Float", });
    xsdTypeMap.put(XSD_DURATION_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_DATETIME_TYPE, new String[] {"String"});
    // Time adds "Time" after "String"; the other date and time types, apart from the g-types with
    // their own extras, list only "String".
    xsdTypeMap.put(XSD_TIME_TYPE, new String[] {"String", "Time"});
    xsdTypeMap.put(XSD_DATE_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_GYEARMONTH_TYPE, new String[] {"String"});
    // gYear, gDay and gMonth each add one name, "Year", "Day" or "Month", after "String";
    // gYearMonth and gMonthDay do not.
    xsdTypeMap.put(XSD_GYEAR_TYPE, new String[] {"String", "Year"});
    xsdTypeMap.put(XSD_GMONTHDAY_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_GDAY_TYPE, new String[] {"String", "Day"});
    xsdTypeMap.put(XSD_GMONTH_TYPE, new String[] {"String", "Month"});
    xsdTypeMap.put(XSD_HEXBINARY_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_BASE64BINARY_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_ANYURI_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_QNAME_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_NOTATION_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_NORMALIZEDSTRING_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_TOKEN_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_LANGUAGE_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_NAME_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_NCNAME_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_ID_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_IDREF_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_IDREFS_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_ENTITY_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_ENTITIES_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_NMTOKEN_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_NMTOKENS_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_INTEGER_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_NONPOSITIVEINTEGER_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_NEGATIVEINTEGER_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_LONG_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_INT_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_SHORT_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_BYTE_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_NONNEGATIVEINTEGER_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_POSITIVEINTEGER_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_UNSIGNEDLONG_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_UNSIGNEDINT_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_UNSIGNEDSHORT_TYPE, new String[] {"String"});
    xsdTypeMap.put(XSD_UNSIGNEDBYTE_TYPE, new String[] {"String"});
  }

  ///////////////////////////////////////////////////////////////////////
  // Data used by the partitioner. ///////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////

  public static final String XML_PARTITIONER = "com.ralnonor.xmlpartitioner";
  /**
   * A second partitioner id, separate from XML_PARTITIONER, for RNC content.
   */
  public static final String RNC_PARTITIONER = "com.ralnonor.rncpartitioner";

  /**
   * Partition type names share the "com.ralnonor.xml" prefix; each appears once in TYPES, at the
   * position given by its *_TYPE constant.
   */
  public static final String XML_COMMENT = "com.ralnonor.xmlcomment";
  public static final String XML_TAG = "com.ralnonor.xmltag";
  public static final String XML_STARTTAG = "com.ralnonor.xmlstarttag";
  public static final String XML_EMPTYTAG = "com.ralnonor.xmlemptytag";
  public static final String XML_ENDTAG = "com.ralnonor.xmlendtag";
  public static final String XML_CDATA = "com.ralnonor.xmlcdata";
  public static final String XML_XML = "com.ralnonor.xmlxml";
  public static final String XML_DOCTYPE = "com.ralnonor.xmldoctype";
  public static final String XML_PI = "com.ralnonor.xmlpi";
  public static final String XML_JASP = "com.ralnonor.xmljasp";
  public static final String XML_JASPDECL = "com.ralnonor.xmljaspdecl";
  /**
   * Text partitions have "" as both their opening and closing string in OPEN_STRING and
   * CLOSE_STRING.
   */
  public static final String XML_TEXT = "com.ralnonor.xmltext";
  public static final String XML_GENTITY = "com.ralnonor.xmlgentity";
  public static final String XML_PENTITY = "com.ralnonor.xmlpentity";
  public static final String XML_ELEMENT = "com.ralnonor.xmlelement";
  public static final String XML_ATTLIST = "com.ralnonor.xmlattlist";
  public static final String XML_INCLUDE = "com.ralnonor.xmlinclude";
  public static final String XML_DOCTYPESTART = "com.ralnonor.xmldoctypestart";
  /**
   * The DOCTYPE end partition opens and closes with ">".
   */
  public static final String XML_DOCTYPEEND = "com.ralnonor.xmldoctypeend";
  public static final String XML_NOTATION = "com.ralnonor.xmlnotation";
  /**
   * Entity reference partitions open with "&" or "%" and both close with ";".
   */
  public static final String XML_GENTITYREF = "com.ralnonor.xmlgentityref";
  public static final String XML_PENTITYREF = "com.ralnonor.xmlpentityref";

  /**
   * Has 22 entries; each position equals the matching *_TYPE constant and indexes OPEN_STRING and
   * CLOSE_STRING, which also have 22 entries.
   */
  public static final String[] TYPES = {
    XML_COMMENT, XML_TAG, XML_STARTTAG, XML_EMPTYTAG, XML_ENDTAG, XML_CDATA,
    XML_XML, XML_DOCTYPE, XML_PI, XML_JASP, XML_JASPDECL,
    XML_TEXT, XML_GENTITY, XML_PENTITY, XML_ELEMENT, XML_ATTLIST, 
    XML_INCLUDE, XML_DOCTYPESTART, XML_DOCTYPEEND, XML_NOTATION,
    XML_GENTITYREF, XML_PENTITYREF
  };

  /**
   * COMMENT_TYPE 0 selects TYPES[0], XML_COMMENT, whose delimiters are "<!--" and "-->".
   */
  public static final int COMMENT_TYPE    = 0;
  public static final int TAG_TYPE        = 1;
  public static final int STARTTAG_TYPE   = 2;
  public static final int EMPTYTAG_TYPE   = 3;
  public static final int ENDTAG_TYPE     = 4;
  public static final int CDATA_TYPE      = 5;
  /**
   * XML_TYPE 6 covers the XML declaration, which opens with "<?xml", while PI_TYPE 8 opens with
   * the shorter "<?"; both close with "?>".
   */
  public static final int XML_TYPE        = 6;
  public static final int DOCTYPE_TYPE    = 7;
  public static final int PI_TYPE         = 8;
  public static final int JASP_TYPE       = 9;
  public static final int JASPDECL_TYPE   = 10;
  /**
   * TEXT_TYPE 11 is the only type whose delimiters are both empty.
   */
  public static final int TEXT_TYPE       = 11;
  public static final int GENTITY_TYPE    = 12;
  public static final int PENTITY_TYPE    = 13;
  public static final int ELEMENT_TYPE    = 14;
  public static final int ATTLIST_TYPE    = 15;
  public static final int INCLUDE_TYPE    = 16;
  public static final int DOCTYPESTART_TYPE = 17;
  public static final int DOCTYPEEND_TYPE = 18;
  public static final int NOTATION_TYPE   = 19;
  public static final int GENTITYREF_TYPE = 20;
  /**
   * The highest type index, 21, equals TYPES.length - 1.
   */
  public static final int PENTITYREF_TYPE = 21;

  /**
   * Maps each partition type name to its boxed index in TYPES, so getIntType finds a type with one
   * hash lookup instead of a linear scan.
   */
  private static HashMap fTypes = new HashMap();
  static{
    // Runs after TYPES is initialized, because static initializers run in textual order. If TYPES
    // held a name twice, the later put would win and getIntType would return the higher index.
    for (int i=0; i<TYPES.length; i++) {
      // Boxes each index, so 5 is stored for XML_CDATA and later unboxed by getIntType.
      fTypes.put(TYPES[i], new Integer(i));
    }
  }

  // The strings used for opening each type of partition.
  public static final String[] OPEN_STRING = {
    "<!--", "<", "<", "<", "</", "<![CDATA[", "<?xml", "<!DOCTYPE", "<?", "<%",
    "<%@", "", "<!ENTITY", "<!ENTITY", "<!ELEMENT", "<!ATTLIST",
    "<![", "<!DOCTYPE", ">", "<!NOTATION",
    "&", "%"
  };

  // The strings used for closing each type of partition.
  public static final String[] CLOSE_STRING = {
    "-->", ">", ">", ">", ">", "]]>", "?>", ">", "?>", "%>",
    "%>", "", ">", ">", ">", ">",
    "]]>", ">", ">", ">",
    ";", ";"
  };

  /**
   * Map from a partition type name to its index in TYPES.
   */
  public static QualifiedName getQualifiedNameUnused;

  /**
   * Goes from a DTD model kind to a graph index and then to its prefix: kind 3 gives
   * INDEX_GRAPH_SEQUENCE 4, which gives "graphSequence". Kinds outside 0..14 throw
   * ArrayIndexOutOfBoundsException.
   */
  public static String modelKindToPrefix(int kind) {
    // The table is not in index order: position 3 holds SEQUENCE and position 4 holds CHOICE,
    // although CHOICE has the lower graph index.
    int index = DTD_MODEL_KIND_TO_INDEX_GRAPH_ITEM[kind];
    // The table never holds INDEX_GRAPH_SELECTION, so the returned prefix always has an entry in
    // GRAPH_MAPS.
    return GRAPH_ITEM_PREFIXES[index];
  }

  /**
   * Returns the partition's index in TYPES, e.g. XML_CDATA gives 5, or -1 when the name is unknown
   * or null.
   */
  public static int getIntType(String type) {
	Integer i = (Integer)fTypes.get(type);
	// A null result from the map means the name is not in TYPES.
	if (i != null) {
	  return i.intValue();
	}
	// -1 is the only value outside 0..21 that this method returns, which makes it the not-found
	// signal.
	return -1;
  }

  /**
   * XML_ENDTAG gives index 4 and so "</". An unknown type makes getIntType return -1, and
   * OPEN_STRING[-1] throws ArrayIndexOutOfBoundsException.
   */
  public static final String getOpen(String type) {
	return OPEN_STRING[getIntType(type)];
  }

  /**
   * XML_GENTITYREF gives index 20 and so ";". As with getOpen, an unknown type throws
   * ArrayIndexOutOfBoundsException.
   */
  public static final String getClose(String type) {
	return CLOSE_STRING[getIntType(type)];
  }

  ///////////////////////////////////////////////////////////////////////
  // Data to convert among the different file types. ///////////////////
  ///////////////////////////////////////////////////////////////////////

  // Used to set the problem marker.
  public static final String XML_PROBLEM_MARKER = "com.ralnonor.xmleditor.xmlproblem";

  // Used for the check marker and its image.
  public static final String XML_CHECK_MARKER = "com.ralnonor.xmleditor.xmlcheck";
  /**
   * The image path is relative, under icons/full/obj16, unlike the icons/item16 paths of the graph
   * items.
   */
  public static final String XML_CHECK_IMAGE = "icons/full/obj16/vagueerror.gif";

  // Used to set the status line category.  Only used for parsing and
  // validating.
  public static final String STATUS_CATEGORY_PARSING = "Parsing";
  /**
   * The other of the two status categories, next to STATUS_CATEGORY_PARSING.
   */
  public static final String STATUS_CATEGORY_VALIDATING = "Validating";

  // Used to map the document's current content type to its number.
  public static final int XML_KIND = 0;
  /**
   * Each *_KIND value is the position of that content type in EDITOR_IDS and EXTENSIONS, so
   * DTD_KIND 1 gives "dtd".
   */
  public static final int DTD_KIND = 1;
  public static final int RNG_KIND = 2;
  public static final int RNC_KIND = 3;
  public static final int XSD_KIND = 4;
  // NRL schema
  public static final int NRL_KIND = 5;
  // XSLT stylesheet
  public static final int XSL_KIND = 6;

  // Masks for each content type (1 << kind).
  public static final int XML_BIT = 1;
  /**
   * Equals kindToBit(DTD_KIND), that is 1 << 1. Masks can be ORed together: XML_BIT | XSD_BIT is
   * 17, which has two kinds set.
   */
  public static final int DTD_BIT = 2;
  public static final int RNG_BIT = 4;
  public static final int RNC_BIT = 8;
  public static final int XSD_BIT = 16;
  public static final int NRL_BIT = 32;
  /**
   * XSL_BIT is 1 << 6, or 64, the largest mask because XSL_KIND 6 is the highest kind.
   */
  public static final int XSL_BIT = 64;

  // Maps the numeric types for content type to ids.
  public static final String EDITOR_ID_XML = "com.ralnonor.xmleditor.XMLEditor";
  /**
   * The DTD, RNG, XSD, NRL and XSL ids are the XML editor id with the extension appended after a
   * dot.
   */
  public static final String EDITOR_ID_DTD = "com.ralnonor.xmleditor.XMLEditor.dtd";
  public static final String EDITOR_ID_RNG = "com.ralnonor.xmleditor.XMLEditor.rng";
  public static final String EDITOR_ID_RNC = "com.ralnonor.rnceditor.RNCEditor";
  public static final String EDITOR_ID_XSD = "com.ralnonor.xmleditor.XMLEditor.xsd";
  public static final String EDITOR_ID_NRL = "com.ralnonor.xmleditor.XMLEditor.nrl";
  public static final String EDITOR_ID_XSL = "com.ralnonor.xmleditor.XMLEditor.xsl";
  /**
   * Ordered by the *_KIND values; kindToId and idToKind treat the array position as the kind.
   * EDITOR_IDS[k] and EXTENSIONS[k] describe the same content type. The RNC id is the only one
   * outside the com.ralnonor.xmleditor.XMLEditor family.
   */
  public static final String[] EDITOR_IDS = {
    EDITOR_ID_XML, EDITOR_ID_DTD, EDITOR_ID_RNG, EDITOR_ID_RNC, EDITOR_ID_XSD,
    EDITOR_ID_NRL, EDITOR_ID_XSL
  };

  // Maps the numeric types for content type to extensions.
  public static final String XML_EXTENSION = "xml";
  public static final String DTD_EXTENSION = "dtd";
  public static final String RNG_EXTENSION = "rng";
  public static final String RNC_EXTENSION = "rnc";
  public static final String XSD_EXTENSION = "xsd";
  // NRL schema
  public static final String NRL_EXTENSION = "nrl";
  // XSLT extensions
  public static final String XSL_EXTENSION = "xsl";
  /**
   * Has 7 entries, one per kind in *_KIND order. The lookups compare with String.equals, which is
   * case-sensitive, so "XSD" matches none.
   */
  public static final String[] EXTENSIONS = {
    XML_EXTENSION, DTD_EXTENSION, RNG_EXTENSION, RNC_EXTENSION,
    XSD_EXTENSION, NRL_EXTENSION, XSL_EXTENSION
  };

  ///////////////////////////////////////////////////////////////////////
  // XML related namespaces. ////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////

  public static final String RNG_NAMESPACE =
    "http://relaxng.org/ns/structure/1.0";
  /**
   * A namespace URI string, compared as text; the RNG, XSD, XSI, XML and XSL constants each hold
   * one fixed URI.
   */
  public static final String XSD_NAMESPACE =
    "http://www.w3.org/2001/XMLSchema";
  public static final String XSI_NAMESPACE =
    "http://www.w3.org/2001/XMLSchema-instance";
  public static final String XML_NAMESPACE =
    "http://www.w3.org/XML/1998/namespace";
  public static final String XSL_NAMESPACE =
    "http://www.w3.org/1999/XSL/Transform";

  ///////////////////////////////////////////////////////////////////////
  // Target kinds. //////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////

  public static final String TARGET_RNG_REF = "rng.ref";
  /**
   * Target kind strings use a "language.kind" shape, such as "dtd.pentity" or "xsd.group".
   */
  public static final String TARGET_DTD_PENTITY = "dtd.pentity";
  public static final String TARGET_DTD_GENTITY = "dtd.gentity";
  public static final String TARGET_DTD_ELEMENT = "dtd.element";
  /**
   * The XSD target kinds cover elements, attributes, types, simple and complex types, model and
   * attribute groups, and identity constraints, each with its own string.
   */
  public static final String TARGET_XSD_ELEMENT = "xsd.element";
  public static final String TARGET_XSD_ATTRIBUTE = "xsd.attribute";
  public static final String TARGET_XSD_TYPE = "xsd.type";
  public static final String TARGET_XSD_SIMPLE = "xsd.simple";
  public static final String TARGET_XSD_COMPLEX = "xsd.complex";
  public static final String TARGET_XSD_MODEL_GROUP = "xsd.group";
  public static final String TARGET_XSD_ATTR_GROUP = "xsd.attrgroup";
  public static final String TARGET_XSD_IDENTITY = "xsd.identity";

  ///////////////////////////////////////////////////////////////////////
  // Variables related to XPath. ////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////

  // The XPath view's id.
  public static final String XPATH_VIEW_ID = "com.ralnonor.xmleditor.xpathview";

  ///////////////////////////////////////////////////////////////////////
  // Utility functions to map values and ids. ////////////////////////////
  ///////////////////////////////////////////////////////////////////////

  /**
   * Map from mask to value.
   */
  public static final int bitToKind(int bit) {
    // kindToBit(XSD_KIND) is 16, and that mask is passed to Bits.lowBit. For a mask with several
    // bits set, such as 17, the result depends on that method.
    return Bits.lowBit(bit);
  }

  /**
   * Map from kind to mask.
   */
  public static final int kindToBit(int kind) {
    // Kinds 0..6 give masks 1..64. Java uses only the low five bits of an int shift count, so kind
    // 32 gives 1 again and kind -1 gives Integer.MIN_VALUE.
    return 0x1<<kind;
  }

  /**
   * Map from kind to id.
   */
  public static final String kindToId(int kind) {
    // Valid for kinds 0..6; passing the -1 that idToKind returns for an unknown id throws
    // ArrayIndexOutOfBoundsException.
    return EDITOR_IDS[kind];
  }

  /**
   * Map from id to kind.
   */
  public static int idToKind(String id) {
    // Scans all seven ids in order and returns the first position that matches.
    for (int i=0; i<EDITOR_IDS.length; i++) {
      // The array entry is the receiver of equals, so a null id matches nothing and falls through
      // to -1 without throwing.
      if (EDITOR_IDS[i].equals(id))
        return i;
    }
    // Not-found result, e.g. for an id of another editor.
    return -1;
  }

  /**
   * Map from kind to extension.
   */
  public static final String kindToExtension(int kind) {
    // RNC_KIND 3 gives "rnc", without a leading dot.
    return EXTENSIONS[kind];
  }

  /**
   * Map from extension to kind
   */
  public static final int extensionToKind (String extension) {
    for (int i=0; i<EXTENSIONS.length; i++) {
      // The array entry is the receiver here too, so a null or upper-case extension returns -1
      // rather than throwing.
      if (EXTENSIONS[i].equals(extension))
        return i;
    }
    // The same -1 signal as idToKind.
    return -1;
  }

  /**
   * Map from extension to ID.
   */
  public static final String extensionToId (String extension) {
    // Does extensionToKind and kindToId in a single pass: "xsd" matches position 4 and returns
    // EDITOR_IDS[4], the XSD editor id.
    for (int i=0; i<EXTENSIONS.length; i++) {
      // Here the argument is the receiver of equals, so a null extension throws
      // NullPointerException instead of reaching the null return. For example "rnc" returns
      // "com.ralnonor.rnceditor.RNCEditor"; an extension not in EXTENSIONS returns null.
      if (extension.equals(EXTENSIONS[i]))
        return EDITOR_IDS[i];
    }
    // Unlike the kind lookups, which return -1, this method signals "no match" with null.
    return null;
  }

}
