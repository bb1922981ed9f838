/*
 * Editor for XML Schema documents that records in the background which schema files a document
 * refers to. setDependencies walks the parsed tree for include, redefine and import elements in
 * the XML Schema namespace. It resolves each schemaLocation against the document url and records
 * it in the shared DependencyManager, between a forget and a remember of that url. For include and
 * redefine it also records the target namespace read from the root schema element.
 * Go-to-definition is delegated to an XSDDefinitionFinder created on first use.
 */
package com.ralnonor.xmleditor;

import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.actions.DefinitionFinder;
import com.ralnonor.xmleditor.actions.DependencyManager;
import com.ralnonor.xmleditor.actions.XSDDefinitionFinder;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLNodeTree;
import com.ralnonor.xmleditor.xmltree.XMLTree;

/**
 * This is the Editor class for XML Schema documents.
 */

public class XSDEditor extends XMLEditor {
    private DefinitionFinder fDefinitionFinder;

    public XSDEditor() {
    super(true);
    }

    public int getEditorKind() {
    return 4;
    }

    public String getEditorId() {
    return "com.ralnonor.xmleditor.XMLEditor.xsd";
    }

    protected void backgroundHandleDependencies(long seq) {
    setDependencies(DependencyManager.getSingletonManager(), getUrl(), getXMLTree(), seq);
    }

  /**
   * Static, so it works from any url and tree without an editor instance.
   */
  public static void setDependencies(final DependencyManager mgr, final String url, XMLTree tree, long seq) {
    mgr.forget(url);
    try {
      if (tree != null) {
        // Computed once before the walk, because every include or redefine found records the same
        // value.
        final String targetns = getTargetNamespace(tree);
        tree.visit(new XMLNodeTree.Visitor() {
          public void visit(XMLNode node) {
            String type = node.getType();
            // Only start and empty tags are checked; every other node type is skipped.
            if (type == "com.ralnonor.xmlstarttag" || type == "com.ralnonor.xmlemptytag") {
              String ns = node.getNamespace();
              if (ns != null && ns.equals("http://www.w3.org/2001/XMLSchema")) {
                String localname = node.getLocalname();
                // The flag passed to addDependency is true for include and redefine and false for
                // import.
                boolean include = ("include".equals(localname) || "redefine".equals(localname));
                if (include || "import".equals(localname)) {
                  String attl = node.getAttributeValue("schemaLocation");
                  if (attl != null) {
                    attl = Misc.getAbsUrl(url, attl);
                    mgr.addDependency(url, attl, include);
                    if (include) {
                      // Import brings in another namespace, so only include and redefine record
                      // this document's target namespace.
                      mgr.setTargetNamespace(url, targetns);
                    }
                  }
                }
              }
            }
          }
        });
      }
    } finally {
      // Runs in finally, so forget and remember bracket the update even if the walk throws.
      mgr.remember(url);
    }

  }

    /**
     * Example: a root schema element in the XML Schema namespace with targetNamespace " urn:a "
     * yields "urn:a". A root in another namespace, without the attribute, or not named schema
     * yields "".
     */
    private static String getTargetNamespace(XMLTree tree) {
    // if root has attribute targetNamespace then that is our target namespace
    XMLNode root = tree.getRoot();
    if (root != null) {
      if (root.getLocalname().equals("schema")) {
        String prefix = root.getNamespace();
        if (prefix == null || !prefix.equals("http://www.w3.org/2001/XMLSchema"))
          return "";
        String targetNamespace = root.getAttributeValue("targetNamespace");
        if (targetNamespace != null)
          return targetNamespace.trim();
      }
    }
    return "";
    }

    /**
     * True only when the finder currently reports a definition target.
     */
    public boolean canOpenDefinition() {
    if (getDefinitionFinder().getDefinitionTarget() != null) {
      return true;
    } else {
      return false;
    }
    }

    public void openDefinition() {
    getDefinitionFinder().openDefinition();
    }

    private DefinitionFinder getDefinitionFinder() {
    if (fDefinitionFinder == null) {
      fDefinitionFinder = new XSDDefinitionFinder(this);
    }
    return fDefinitionFinder;
    }

}
