/*
 * Editor for XSL stylesheets. In the background it records, in the shared DependencyManager, each
 * stylesheet that a document includes or imports. Go-to-definition is delegated to an
 * XSLDefinitionFinder that is created on first use.
 */
package com.ralnonor.xmleditor;

import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.actions.DefinitionFinder;
import com.ralnonor.xmleditor.actions.DependencyManager;
import com.ralnonor.xmleditor.actions.XSLDefinitionFinder;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLNodeTree;
import com.ralnonor.xmleditor.xmltree.XMLTree;

/**
 * This is the Editor class for XSL stylesheets.
 */

public class XSLEditor extends XMLEditor {

  private XSLDefinitionFinder fDefinitionFinder;

  public XSLEditor() {
    super(true);
  }

  public int getEditorKind() {
    return 6;
  }

  public String getEditorId() {
    return "com.ralnonor.xmleditor.XMLEditor.xsl";
  }

  protected void backgroundHandleDependencies(long seq) {
    setDependencies(DependencyManager.getSingletonManager(), getUrl(), getXMLTree(), seq);
  }

  /**
   * Forgets earlier dependencies, records the href of each xsl:include and xsl:import resolved
   * against url, and remembers url, as XSDEditor does.
   */
  public static void setDependencies(final DependencyManager mgr, String url, XMLTree tree, long seq) {
    mgr.forget(url);
    if (tree != null) {
      tree.visit(new XMLNodeTree.Visitor() {
        public void visit(XMLNode node) {
          String type = node.getType();
          // All four conditions must hold: a start or empty tag, the XSLT namespace, a local name
          // of include or import, and an href attribute. Unlike the schema case, no include flag
          // and no target namespace are recorded.
          if ((type == "com.ralnonor.xmlstarttag" || type == "com.ralnonor.xmlemptytag")
              && "http://www.w3.org/1999/XSL/Transform".equals(node.getNamespace())
              && ("include".equals(node.getLocalname()) || "import".equals(node.getLocalname()))
              && node.getAttributeValue("href") != null)
            mgr.addDependency(url, Misc.getAbsUrl(url, node.getAttributeValue("href")));
        }
      });
    }
    mgr.remember(url);
  }

  public void translate() {
  }

  public String getTransformUri() {
    return null;
  }

  /**
   * True only when the finder reports a definition target for the current position.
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

  /**
   * Created lazily, so editors that never use definitions never build a finder.
   */
  private DefinitionFinder getDefinitionFinder() {
    if (fDefinitionFinder == null) {
      fDefinitionFinder = new XSLDefinitionFinder(this);
    }
    return fDefinitionFinder;
  }

}
