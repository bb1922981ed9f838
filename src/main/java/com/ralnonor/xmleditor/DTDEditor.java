/*
 * Editor for DTD files that reuses the XML editor and records which external files a DTD pulls in
 * through parameter entities. backgroundHandleDependencies passes the editor's URL and parse tree
 * to setDependencies. setDependencies first forgets the URL's old entries in the shared
 * DependencyManager, then scans entity declarations for SYSTEM or PUBLIC references and adds each
 * resolved URL, and finally calls remember on the URL. Definition lookup is handed to a
 * DTDDefinitionFinder that is created on first use.
 */
package com.ralnonor.xmleditor;

import com.ralnonor.util.Misc;
import com.ralnonor.xml.Util;
import com.ralnonor.xmleditor.actions.DTDDefinitionFinder;
import com.ralnonor.xmleditor.actions.DefinitionFinder;
import com.ralnonor.xmleditor.actions.DependencyManager;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLNodeTree;
import com.ralnonor.xmleditor.xmltree.XMLTree;

/**
 * An editor for DTD files.
 */
public class DTDEditor extends XMLEditor {

    private DTDDefinitionFinder fDefinitionFinder;

    public DTDEditor() {
        super(false);
    }

    /**
     * Requests for DTDEditor return this instance; every other type goes to the XML editor's
     * lookup.
     */
    public Object getAdaptable(Class required) {
        if (required == DTDEditor.class) {
            return this;
        } else {
            return super.getAdaptable(required);
        }
    }

    public int getEditorKind() {
        return 1;
    }

    public String getEditorId() {
        return "com.ralnonor.xmleditor.XMLEditor.dtd";
    }

    protected void backgroundHandleDependencies(long timeStamp) {
        DependencyManager manager = DependencyManager.getSingletonManager();
        String url = getUrl();
        // Without a URL there is neither a key for the dependency entry nor a base to resolve
        // relative references against, so nothing is recorded.
        if (url == null) {
            return;
        }
        setDependencies(manager, url, getXMLTree(), timeStamp);
    }

    public static void setDependencies(final DependencyManager manager,
                                       final String url,
                                       XMLTree xmlTree,
                                       long timeStamp)
    {

        if (url == null) {
            return;
        }

        // Old entries are dropped first, so a reference deleted from the DTD stops counting once
        // the scan finishes.
        manager.forget(url);
        try {
            if (xmlTree != null) {
                xmlTree.visit(new XMLNodeTree.Visitor() {
                    public void visit(XMLNode node) {
                        // Node contents are parsed as a declaration whose first eight characters,
                        // "<!ENTITY", are skipped without being checked, followed by a required
                        // '%' marker.
                        if (node.getType() == "com.ralnonor.xmlpentity") {
                            String source = node.getContents();
                            int length = "<!ENTITY".length();
                            int sourceLength = source.length();

                            // Trace for <!ENTITY % common SYSTEM "common.dtd">: skip '%', skip the
                            // name common, read the keyword SYSTEM, then read the quoted value
                            // common.dtd; any failed step returns without adding a dependency.
                            int pos = Util.skipWhitespace(source, length, sourceLength);
                            if (!Util.isChar('%', source, pos++, sourceLength)) return;
                            pos = Util.skipWhitespace(source, pos, sourceLength);
                            if (!Util.isIdStart(source, pos, sourceLength)) return;
                            pos = Util.skipId(source, pos, sourceLength);
                            pos = Util.skipWhitespace(source, pos, sourceLength);
                            if (!Util.isIdStart(source, pos, sourceLength)) return;
                            int start = pos;
                            pos = Util.skipId(source, pos, sourceLength);
                            String kw = source.substring(start, pos);
                            // A PUBLIC declaration has a public identifier literal before the
                            // system literal, so that one is skipped; any keyword other than
                            // PUBLIC or SYSTEM ends processing of this node.
                            if ("PUBLIC".equals(kw)) {
                                pos = skipLiteral(source, pos, sourceLength);
                            } else if (!"SYSTEM".equals(kw)) return;
                            pos = Util.skipWhitespace(source, pos, sourceLength);
                            String entityValue = getLiteralValue(source, pos, sourceLength);
                            if (entityValue != null) {
                                // Relative system identifiers are resolved against the DTD's own
                                // URL before being stored.
                                String absUrl = Misc.getAbsUrl(url, entityValue);
                                manager.addDependency(url, absUrl);
                            }
                        }

                    }

                    // Returns the index just past the closing quote, pos plus value length plus
                    // two quotes; 'ab' with its opening quote at 5 gives 9. A missing literal
                    // yields sourceLength, which makes the next getLiteralValue return null.
                    private int skipLiteral(String source, int pos, int sourceLength) {
                        pos = Util.skipWhitespace(source, pos, sourceLength);
                        String string = getLiteralValue(source, pos, sourceLength);
                        if (string == null) return sourceLength;
                        return pos + string.length() + 2;
                    }

                    // Returns the text between matching ' or " quotes starting exactly at pos, or
                    // null at end of input, when pos is not a quote, or when the closing quote is
                    // missing.
                    private String getLiteralValue(String source, int pos, int sourceLength) {
                        if (pos >= sourceLength) return null;
                        char ch = source.charAt(pos);
                        if (ch != '\'' && ch != '"') return null;
                        int start = pos++;
                        pos = Util.skipToChar(ch, source, pos, sourceLength);
                        if (pos >= sourceLength) return null;
                        return source.substring(start + 1, pos);
                    }
                });
            }

        } finally {
            // Runs even if the scan throws, so remember always follows the earlier forget for this
            // URL.
            manager.remember(url);
        }
    }

    public boolean canOpenDefinition() {
        return (getDefinitionFinder().getDefinitionTarget() != null);
    }

    public void openDefinition() {
        DefinitionFinder finder = getDefinitionFinder();
        finder.openDefinition();
    }

    /**
     * One finder is created on first use and reused afterwards.
     */
    private DefinitionFinder getDefinitionFinder() {
        if (fDefinitionFinder == null) {
            fDefinitionFinder = new DTDDefinitionFinder(this);
        }
        return fDefinitionFinder;
    }


}
