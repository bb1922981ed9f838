/*
 * Holds shared constants for the RNC editor. They cover keyword spellings with index and lookup
 * tables, default colors, preference ids and labels for highlighting categories, token type names
 * with numeric codes, and editor preference keys. Several arrays must stay in step with companion
 * lists: KEYWORDS with the CASE_ values (through KEYWORD_MAP and keywordIndex), TYPES with the
 * RNC_*_TYPE codes (through getIntType), and IDS with the colors and ENGLISH_NAMES. Reordering one
 * side without the other silently shifts every later mapping.
 */
package com.ralnonor.rnceditor;

import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.swt.graphics.RGB;

public class RNCConstants {
  
  /**
   * Namespace URI of the XML Schema datatype library.
   */
  public final static String DATATYPES_URL = "http://www.w3.org/2001/XMLSchema-datatypes";
  
  public final static String KEY_ATTRIBUTE = "attribute";
  public final static String KEY_DEFAULT = "default";
  public final static String KEY_DATATYPES = "datatypes";
  public final static String KEY_DIV = "div";
  public final static String KEY_ELEMENT = "element";
  public final static String KEY_EMPTY = "empty";
  public final static String KEY_EXTERNAL = "external";
  public final static String KEY_GRAMMAR = "grammar";
  public final static String KEY_INCLUDE = "include";
  public final static String KEY_INHERIT = "inherit";
  public final static String KEY_LIST = "list";
  public final static String KEY_MIXED = "mixed";
  public final static String KEY_NAMESPACE = "namespace";
  public final static String KEY_NOTALLOWED = "notAllowed";
  public final static String KEY_PARENT = "parent";
  public final static String KEY_START = "start";
  public final static String KEY_STRING = "string";
  public final static String KEY_TEXT = "text";
  public final static String KEY_TOKEN = "token";
  
  /**
   * Order matters: each keyword's position is its CASE_ constant and the Integer value that
   * KEYWORD_MAP stores; 19 entries, numbered 0 to 18.
   */
  public final static String[] KEYWORDS = new String[] {
    KEY_ATTRIBUTE, KEY_DEFAULT, KEY_DATATYPES, KEY_DIV, KEY_ELEMENT,
    KEY_EMPTY, KEY_EXTERNAL, KEY_GRAMMAR, KEY_INCLUDE, KEY_INHERIT,
    KEY_LIST, KEY_MIXED, KEY_NAMESPACE, KEY_NOTALLOWED, KEY_PARENT,
    KEY_START, KEY_STRING, KEY_TEXT, KEY_TOKEN};
  
  // Index into KEYWORDS:
  public final static int CASE_ATTRIBUTE = 0;
  public final static int CASE_DEFAULT = 1;
  public final static int CASE_DATATYPES = 2;
  public final static int CASE_DIV = 3;
  public final static int CASE_ELEMENT = 4;
  public final static int CASE_EMPTY = 5;
  public final static int CASE_EXTERNAL = 6;
  public final static int CASE_GRAMMAR = 7;
  public final static int CASE_INCLUDE = 8;
  public final static int CASE_INHERIT = 9;
  public final static int CASE_LIST = 10;
  public final static int CASE_MIXED = 11;
  public final static int CASE_NAMESPACE = 12;
  public final static int CASE_NOTALLOWED = 13;
  public final static int CASE_PARENT = 14;
  public final static int CASE_START = 15;
  public final static int CASE_STRING = 16;
  public final static int CASE_TEXT = 17;
  public final static int CASE_TOKEN = 18;
  
  
  /**
   * Raw-typed set of all keyword strings for membership tests, filled once when the class loads.
   */
  public final static HashSet KEYWORD_SET = new HashSet();
  static {
    for (int i = 0; i < KEYWORDS.length; ++i) {
      KEYWORD_SET.add(KEYWORDS [i]);
    }
  };
  
  /**
   * Maps each keyword to its Integer index; static initializers run in textual order, so KEYWORDS
   * is already filled when this loop runs.
   */
  public final static HashMap KEYWORD_MAP = new HashMap ();
  static {
    for (int i = 0; i < KEYWORDS.length; ++i) {
      KEYWORD_MAP.put (KEYWORDS [i], new Integer(i));
    }
  }
  
  /**
   * A subset of KEYWORDS: all of them except default, datatypes, div, include, inherit, namespace
   * and start.
   */
  public final static String [] PATTERN_KEYWORDS = new String [] {
    "attribute", "element", "empty", "external", "grammar", "list", 
    "mixed", "notAllowed", "parent", "string", "text", "token" };
  /**
   * The three keywords left over for declarations; none of them appear in PATTERN_KEYWORDS.
   */
  public final static String [] DECLARATION_KEYWORDS = new String[] {
    "default", "datatypes", "namespace" };
  
  /**
   * Default colors for the highlighting categories, in the same order as IDS; default, identifier,
   * operator, delimiter, reference and error text all start black.
   */
  public final static RGB DEFAULT = new RGB (0, 0, 0);
  public final static RGB COMMENT = new RGB (63, 127, 95);
  public final static RGB DOCUMENTATION = new RGB (63, 95, 191);
  public final static RGB KEYWORD = new RGB(127, 0, 85);
  public final static RGB STRING = new RGB (42, 0, 255);
  public final static RGB IDENTIFIER = new RGB (0, 0, 0);
  public final static RGB OPERATOR = new RGB (0, 0, 0);
  public final static RGB DELIMITER = new RGB (0, 0, 0);
  public final static RGB ANNOTATION = new RGB (63, 95, 255);
  public final static RGB REF = new RGB (0, 0, 0);
  public final static RGB BAD = new RGB (0, 0, 0);
  
  /**
   * Preference ids for the highlighting categories; each category's color is stored under its id.
   */
  public final static String ID_DEFAULT = "com.ralnonor.rnc.default";
  public final static String ID_COMMENT = "com.ralnonor.rnc.comment";
  public final static String ID_DOCUMENTATION = "com.ralnonor.rnc.documentation";
  public final static String ID_KEYWORD = "com.ralnonor.rnc.keyword";
  public final static String ID_STRING = "com.ralnonor.rnc.string";
  public final static String ID_IDENTIFIER = "com.ralnonor.rnc.id";
  public final static String ID_OPERATOR = "com.ralnonor.rnc.op";
  public final static String ID_DELIMITER = "com.ralnonor.rnc.delim";
  public final static String ID_ANNOTATION = "com.ralnonor.rnc.anno";
  public final static String ID_REF = "com.ralnonor.rnc.ref";
  public final static String ID_EXTERNAL_REF = "com.ralnonor.rnc.external";
  public final static String ID_BAD = "com.ralnonor.rnc.bad";
  
  public final static String BOLD = "#bold";
  
  /**
   * Same order as the colors above and ENGLISH_NAMES, 11 entries each; ID_EXTERNAL_REF is absent,
   * so loops over IDS never reach it.
   */
  public final static String [] IDS = new String [] { 
    ID_DEFAULT, ID_COMMENT, ID_DOCUMENTATION, ID_KEYWORD, ID_STRING,
    ID_IDENTIFIER, ID_OPERATOR, ID_DELIMITER, ID_ANNOTATION, 
    ID_REF, ID_BAD };
  
  /**
   * Labels for the categories; the string category is shown as "Literal" and the default category
   * as "Text".
   */
  public final static String S_DEFAULT = "Text";
  public final static String S_COMMENT = "Comment";
  public final static String S_DOCUMENTATION = "Documentation";
  public final static String S_KEYWORD = "Keyword";
  public final static String S_STRING = "Literal";
  public final static String S_IDENTIFIER = "Identifier";
  public final static String S_OPERATOR = "Operator";
  public final static String S_DELIMITER = "Delimiter";
  public final static String S_ANNOTATION = "Annotation";
  public final static String S_REF = "Reference";
  public final static String S_BAD = "Error";
  
  // English readable names for the above ids.
  public final static String [] ENGLISH_NAMES = new String [] { 
    S_DEFAULT, S_COMMENT, S_DOCUMENTATION, S_KEYWORD, 
    S_STRING, S_IDENTIFIER, S_OPERATOR, S_DELIMITER, 
    S_ANNOTATION, S_REF, S_BAD };
  
  /**
   * Token type names. getIntType compares them by reference, so a token must carry these exact
   * String objects, not equal copies, to be mapped to a code.
   */
  public final static String RNC_COMMENT = "com.ralnonor.rnccomment";
  public final static String RNC_WS = "com.ralnonor.rncws";
  public final static String RNC_END = "com.ralnonor.rncend";
  public final static String RNC_EMPTY = "com.ralnonor.rncempty";
  public final static String RNC_TEXT = "com.ralnonor.rnctext";
  public final static String RNC_ELEMENT = "com.ralnonor.rncelement";
  public final static String RNC_ATTRIBUTE = "com.ralnonor.rncattribute";
  public final static String RNC_COMMA = "com.ralnonor.rnccomma";
  public final static String RNC_OR = "com.ralnonor.rncor";
  public final static String RNC_AMP = "com.ralnonor.rncamp";
  public final static String RNC_QUESTION = "com.ralnonor.rncquestion";
  public final static String RNC_STAR = "com.ralnonor.rncstar";
  public final static String RNC_PLUS = "com.ralnonor.rncplus";
  public final static String RNC_LIST = "com.ralnonor.rnclist";
  public final static String RNC_MIXED = "com.ralnonor.rncmixed";
  public final static String RNC_GRAMMAR = "com.ralnonor.rncgrammar";
  public final static String RNC_LPAREN = "com.ralnonor.rnclparen";
  public final static String RNC_RPAREN = "com.ralnonor.rncrparen";
  public final static String RNC_NOTALLOWED = "com.ralnonor.rncnotallowed";
  public final static String RNC_ANNOTATION = "com.ralnonor.rncanno";
  public final static String RNC_ANNOTATION_END = "com.ralnonor.rncannoend";
  public final static String RNC_DEFINE = "com.ralnonor.rncdefine";
  public final static String RNC_VALUE = "com.ralnonor.rncvalue";
  public final static String RNC_DATATYPE = "com.ralnonor.rncdatatype";
  public final static String RNC_REF = "com.ralnonor.rncref";
  public final static String RNC_START = "com.ralnonor.rncstart";
  public final static String RNC_DIV = "com.ralnonor.rncdiv";
  public final static String RNC_INCLUDE = "com.ralnonor.rncinclude";
  public final static String RNC_NAMESPACE = "com.ralnonor.rncnamespace";
  public final static String RNC_DEFAULT = "com.ralnonor.rncdefault";
  public final static String RNC_DATATYPES = "com.ralnonor.rncdatatypes";
  public final static String RNC_DOCUMENTATION = "com.ralnonor.rncdocumentation";
  public final static String RNC_EXTERNAL_REF = "com.ralnonor.rncexternal";
  public final static String RNC_BAD = "com.ralnonor.rncbad";
  public final static String RNC_EXCEPT = "com.ralnonor.rncexcept";
  
  /**
   * TYPES[i] is the name whose RNC_*_TYPE code is i; 35 entries, codes 0 to 34, so a new type must
   * be appended here and given the next code below.
   */
  public final static String [] TYPES = (String []) new String [] {
    RNC_COMMENT, RNC_WS, RNC_END, RNC_EMPTY, 
    RNC_TEXT, RNC_ELEMENT, RNC_ATTRIBUTE, RNC_COMMA,
    RNC_OR, RNC_AMP, RNC_QUESTION, RNC_STAR, RNC_PLUS, 
    RNC_LIST, RNC_MIXED, RNC_GRAMMAR, RNC_LPAREN, 
    RNC_RPAREN, RNC_NOTALLOWED, RNC_ANNOTATION,
    RNC_ANNOTATION_END, RNC_DEFINE, RNC_VALUE, RNC_DATATYPE,
    RNC_REF, RNC_START, RNC_DIV, RNC_INCLUDE, RNC_NAMESPACE,
    RNC_DEFAULT, RNC_DATATYPES, RNC_DOCUMENTATION, RNC_EXTERNAL_REF,
    RNC_BAD, RNC_EXCEPT
    };
  
  /**
   * Each code equals its name's index in TYPES, which is what getIntType returns.
   */
  public final static int RNC_COMMENT_TYPE = 0;
  public final static int RNC_WS_TYPE = 1;
  public final static int RNC_END_TYPE = 2;
  public final static int RNC_EMPTY_TYPE = 3;
  public final static int RNC_TEXT_TYPE = 4;
  public final static int RNC_ELEMENT_TYPE = 5;
  public final static int RNC_ATTRIBUTE_TYPE = 6;
  public final static int RNC_COMMA_TYPE = 7;
  public final static int RNC_OR_TYPE = 8;
  public final static int RNC_AMP_TYPE = 9;
  public final static int RNC_QUESTION_TYPE = 10;
  public final static int RNC_STAR_TYPE = 11;
  public final static int RNC_PLUS_TYPE = 12;
  public final static int RNC_LIST_TYPE = 13;
  public final static int RNC_MIXED_TYPE = 14;
  public final static int RNC_GRAMMAR_TYPE = 15;
  public final static int RNC_LPAREN_TYPE = 16;
  public final static int RNC_RPAREN_TYPE = 17;
  public final static int RNC_NOTALLOWED_TYPE = 18;
  public final static int RNC_ANNOTATION_TYPE = 19;
  public final static int RNC_ANNOTATION_END_TYPE = 20;
  public final static int RNC_DEFINE_TYPE = 21;
  public final static int RNC_VALUE_TYPE = 22;
  public final static int RNC_DATATYPE_TYPE = 23;
  public final static int RNC_REF_TYPE = 24;
  public final static int RNC_START_TYPE = 25;
  public final static int RNC_DIV_TYPE = 26;
  public final static int RNC_INCLUDE_TYPE = 27;
  public final static int RNC_NAMESPACE_TYPE = 28;
  public final static int RNC_DEFAULT_TYPE = 29;
  public final static int RNC_DATATYPES_TYPE = 30;
  public final static int RNC_DOCUMENTATION_TYPE = 31;
  public final static int RNC_EXTERNAL_REF_TYPE = 32;
  public final static int RNC_BAD_TYPE = 33;
  public final static int RNC_EXCEPT_TYPE = 34;
  
  public final static String REF_TARGET = "rncref";
  
  public final static String ID_UNDO_LEVELS = "com.ralnonor.rnceditor.undolevels";
  public final static String ID_TAB_WIDTH = "com.ralnonor.rnceditor.tabwidth";
  public final static String ID_SMART_TABS = "com.ralnonor.rnceditor.smart";
  public final static String ID_SPACES_FOR_TABS = "com.ralnonor.rnceditor.spaces";
  public final static String ID_SYNC_OUTLINE = "com.ralnonor.rnceditor.syncoutline";
  
  
  /**
   * Looks the keyword up in KEYWORD_MAP and returns its CASE_ index, or -1 for anything else, null
   * included; lookup is case-sensitive, so "element" gives 4 and "Element" gives -1.
   */
  public static int keywordIndex (String keyword) {
    Integer ix = (Integer)KEYWORD_MAP.get (keyword);
    if (ix != null) return ix.intValue ();
    return -1;
  }
  
  /**
   * Linear scan using ==, returning the index in TYPES, which is the RNC_*_TYPE code, or -1;
   * passing RNC_REF returns 24, but a newly built String with the same characters returns -1.
   */
  public static int getIntType (String type) {
    for (int i = 0; i < TYPES.length; ++i) {
      if (type == TYPES[i]) {
        return i;
      }
    }
    return -1;
  }
}
