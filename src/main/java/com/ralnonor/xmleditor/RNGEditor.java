/*
 * Specializes the XML editor for RELAX NG grammars: it records, in a shared DependencyManager,
 * each grammar that a document pulls in through externalRef or include. It also answers
 * open-definition requests through a finder that is created on first use.
 */
package com.ralnonor.xmleditor;

import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.actions.DefinitionFinder;
import com.ralnonor.xmleditor.actions.DependencyManager;
import com.ralnonor.xmleditor.actions.RNGDefinitionFinder;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLNodeTree;
import com.ralnonor.xmleditor.xmltree.XMLTree;

public class RNGEditor extends XMLEditor {

    private RNGDefinitionFinder fDefinitionFinder;

    public RNGEditor() {
	super(true);
    }

    public int getEditorKind() {
	return 2;
    }

    public String getEditorId() {
	return "com.ralnonor.xmleditor.XMLEditor.rng";
    }

    /**
     * Rebuilds this editor's dependency entries in the process-wide manager from its current XML
     * tree.
     */
    protected void backgroundHandleDependencies(final long _modStamp) {
	setDependencies(DependencyManager.getSingletonManager(), getUrl(),
			getXMLTree(), _modStamp);
    }

    /**
     * Static, so the same scan can run for a URL without an editor instance. Entries for _url are
     * dropped first and then rebuilt, so an include that was removed from the text no longer
     * shows; a null tree leaves the URL with no dependencies.
     */
    public static void setDependencies(final DependencyManager _manager,
				       final String _url,
				       final XMLTree _tree,
				       final long _modStamp) {
	_manager.forget(_url);	
	try {
	    if(_tree != null) {
		_tree.visit(new XMLNodeTree.Visitor() {
			public void visit(XMLNode _node) {
			    String type = _node.getType();
			    if(type == "com.ralnonor.xmlstarttag" || type == "com.ralnonor.xmlemptytag") {
				// Only <externalRef> and <include> elements in the RelaxNG namespace
				// carry references to other grammars.
				String namespace = _node.getNamespace();
				if(namespace != null && namespace.equals("http://relaxng.org/ns/structure/1.0")) {
				    String name = _node.getLocalname();
				    if("externalRef".equals(name) || "include".equals(name)) {
					String referrencedUrl = _node.getAttributeValue("href");
					if(referrencedUrl != null) {
					    // The href is combined with the grammar's own URL through Misc.getAbsUrl
					    // before it is recorded.
					    referrencedUrl = Misc.getAbsUrl(_url, referrencedUrl);
					    _manager.addDependency(_url, referrencedUrl);
					}
				    }
				}
			    }
			}
		    });
	    }
	}
	finally {
	    // In finally so remember is called even if the visit throws, pairing the forget above.
	    _manager.remember(_url);
	}
    }

    public boolean canOpenDefinition() {
	DefinitionFinder target = getDefinitionFinder();
	if(target.getDefinitionTarget() != null) {
	    return true;
	}
	return false;
    }

    public void openDefinition() {
	getDefinitionFinder().openDefinition();
    }

    /**
     * Created on first use and reused for every later query.
     */
    private DefinitionFinder getDefinitionFinder() {
	if(fDefinitionFinder == null) {
	    fDefinitionFinder = new RNGDefinitionFinder(this);
	}
	return fDefinitionFinder;
    }
}
