package com.ralnonor.xmleditor;

import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;

/**
 * Helper class for finding the endtag associated with the element enclosing a selection
 */
public class XMLEndTagFinder {
    XMLEditor fEditor;
    ISelection fSelection;
    XMLNode fEndTag;

    private static XMLEndTagFinder fFinder = new XMLEndTagFinder();

    public static XMLEndTagFinder getFinder() {
	return fFinder;
    }

    /**
     * For the specified Editor and selection, return the XMLNode representing the endtag 
     * associated with the node that encloses the selection.
     */

    public XMLNode getEndTag(XMLEditor editor, ISelection selection) {
	if (editor != null) {
	    return getEndTag0(editor, selection);
	}
	else return(null);
    }

    /**
     * For the specified Editor, return the XMLNode representing the endtag 
     * associated with the XMLNode that encloses the current selection.
     */
    public XMLNode getEndTag(XMLEditor editor) {
	if (editor != null) {
	    ISelectionProvider provider = editor.getSelectionProvider();
	    if (provider != null) {
	    	return (getEndTag(editor, provider.getSelection()));
	    }

	}
	return (null);
    }

    /**
     * A single shared instance caches by identity, so a new ISelection object always triggers a
     * fresh lookup even when the offsets are equal. Edits that keep the same selection object
     * return the stale node.
     */
    private XMLNode getEndTag0(XMLEditor editor, ISelection selection) {
	if (!(selection instanceof TextSelection))return null;
	// the result is cached for the last editor and selection
	if (editor == fEditor && selection == fSelection) {
	    return fEndTag;
	}
	// The editor and selection are stored before the lookup so that a null result is cached as
	// well.
	fEditor = editor;
	fSelection = selection;
	int offset = ((TextSelection)selection).getOffset();
	XMLTree tree = fEditor.getXMLTree();
	if (tree == null) {
	    fEndTag = null;
	    return null;
	}
	XMLNode node = tree.findNode(offset);

	if (node == null) {
	    fEndTag = null;
	    return null;
	}

	String type = node.getType();
	XMLNode endtag = null;

	// Node types are compared with ==, so this relies on the tree using these exact interned
	// string literals.
	if (type == "com.ralnonor.xmlendtag") {
	    endtag = node;
	} else if (type == "com.ralnonor.xmlstarttag" && node.lastChild != null
		&& node.lastChild.getType() == "com.ralnonor.xmlendtag") {
	    endtag = node.lastChild;
	} else if (node.parent != null && node.parent.getType() == "com.ralnonor.xmlstarttag"
		&& node.parent.lastChild != null && node.parent.lastChild.getType() == "com.ralnonor.xmlendtag") {
	    endtag = node.parent.lastChild;
	}

	fEndTag = endtag;
	return endtag;
    }
}
