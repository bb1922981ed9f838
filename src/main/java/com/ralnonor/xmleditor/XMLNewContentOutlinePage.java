/*
 * Configures the XML outline page by handing three static tables to the base page: a set of node
 * types, a separate set holding the end tag and doctype end types, and a flat array pairing node
 * types with icon paths. The static initializer fills them once per class load. Every page
 * instance then shares them through the getters, which return the objects themselves.
 */
package com.ralnonor.xmleditor;

import java.util.HashSet;

import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class XMLNewContentOutlinePage extends BaseContentOutlinePage {
  /**
   * Shared by all instances; getFilterSet returns this set itself, so any change to it is seen by
   * every page.
   */
  protected static HashSet fFilterSet = new HashSet();
  protected static HashSet fEndFilterSet = null;
  /**
   * Flat array of even length: each even index holds a node type and the next index holds its icon
   * path. For example, entry 0 "com.ralnonor.xmlattlist" pairs with entry 1
   * "icons/basic/obj16/attlist.gif". Each of the 16 types in fFilterSet has exactly one pair.
   */
  private static String[] fRelUrls = null; 

  static { 
    fFilterSet.add("com.ralnonor.xmlattlist");
    fFilterSet.add("com.ralnonor.xmldoctype");
    fFilterSet.add("com.ralnonor.xmldoctypestart");
    fFilterSet.add("com.ralnonor.xmlelement");
    fFilterSet.add("com.ralnonor.xmlemptytag");
    fFilterSet.add("com.ralnonor.xmlgentity");
    fFilterSet.add("com.ralnonor.xmlpentity");
    fFilterSet.add("com.ralnonor.xmlgentityref");
    fFilterSet.add("com.ralnonor.xmljasp");
    fFilterSet.add("com.ralnonor.xmljaspdecl");
    fFilterSet.add("com.ralnonor.xmlnotation");
    fFilterSet.add("com.ralnonor.xmlpentityref");
    fFilterSet.add("com.ralnonor.xmlpi");
    fFilterSet.add("com.ralnonor.xmlstarttag");
    fFilterSet.add("com.ralnonor.xmltag");
    fFilterSet.add("com.ralnonor.xmlxml");

    // The end tag and doctype end types are kept in this set and do not appear in fFilterSet.
    fEndFilterSet = new HashSet();
    fEndFilterSet.add("com.ralnonor.xmlendtag");
    fEndFilterSet.add("com.ralnonor.xmldoctypeend");

    // pairs of node type and icon path
    fRelUrls = new String[] { 
				   "com.ralnonor.xmlattlist", "icons/basic/obj16/attlist.gif",
				   "com.ralnonor.xmldoctype", "icons/basic/obj16/doctype.gif",
				   "com.ralnonor.xmldoctypestart", "icons/basic/obj16/doctype.gif",
				   "com.ralnonor.xmlelement", "icons/basic/obj16/elementdef.gif",
				   "com.ralnonor.xmlemptytag", "icons/basic/obj16/emptytag.gif",
				   "com.ralnonor.xmlgentity", "icons/basic/obj16/gent.gif",
				   "com.ralnonor.xmlpentity", "icons/basic/obj16/pent.gif",
				   "com.ralnonor.xmlgentityref", "icons/basic/obj16/gentref.gif",
				   "com.ralnonor.xmljasp", "icons/basic/obj16/jsp.gif",
				   "com.ralnonor.xmljaspdecl", "icons/basic/obj16/jsp.gif",
				   "com.ralnonor.xmlnotation", "icons/basic/obj16/notation.gif",
				   "com.ralnonor.xmlpentityref", "icons/basic/obj16/pentref.gif",
				   "com.ralnonor.xmlpi", "icons/basic/obj16/pi.gif",
				   "com.ralnonor.xmlstarttag", "icons/basic/obj16/starttag.gif",
				   "com.ralnonor.xmltag", "icons/basic/obj16/tag.gif",
				   "com.ralnonor.xmlxml", "icons/basic/obj16/xmldecl.gif",
    };
  }

    /**
     * Passes the provider and editor unchanged to the base page.
     */
    public XMLNewContentOutlinePage (IDocumentProvider prov, ITextEditor editor) {
        super(prov, editor);
    }

  protected HashSet getFilterSet() {
    return fFilterSet;
  }

  protected HashSet getEndFilterSet() {
    return fEndFilterSet;
  }

  /**
   * Returns the array itself, so callers must read it in type/path pairs.
   */
  protected String[] getIconUrls() {
    return fRelUrls;
  }
}
