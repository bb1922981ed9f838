/*
 * Adds indentation to an editor command when the user inserts a line break in an XML document.
 * customizeDocumentCommand accepts only plain insertions that end in a line delimiter.
 * rewriteIndentAfterNewLine then finds the XML node at the caret through the document's XMLEditor
 * and appends whitespace to the command text, chosen by node type and preference flags. The
 * helpers read the text between a node's line start and the node, and walk up to an ancestor that
 * starts its line.
 */
package com.ralnonor.xmleditor.format;

import com.ralnonor.util.TabCalculator;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultAutoIndentStrategy;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

public class XMLAutoIndentStrategy extends DefaultAutoIndentStrategy {

    private String fTab;

    private static XMLAutoIndentStrategy fStrategy = 
	new XMLAutoIndentStrategy();

    private XMLAutoIndentStrategy() {
	// do nothing
    }

    public static XMLAutoIndentStrategy getStrategy() {
	return fStrategy;
    }

    public void customizeDocumentCommand(IDocument d, 
					 DocumentCommand c) {
	String text = c.text;
	// Length zero means nothing is replaced. Pasting "abc" plus a delimiter passes this test but
	// is rejected later, since the text must equal a delimiter exactly.
	if (c.length == 0 && text != null && endsWithDelimiter(d, text)) {
	    rewriteIndentAfterNewLine(d, c);
	}
	return;
    }

    private void rewriteIndentAfterNewLine(IDocument d, 
					   DocumentCommand c) {
	// An offset of -1 or an empty document leaves no node to indent against.
	if (c.offset == -1 || d.getLength() == 0)
	    return;

	String newText = c.text;

	// only handle text that is exactly one line delimiter.
	boolean newLineInserted = false;
	String[] delimiters = d.getLegalLineDelimiters();
	for (int i=0; i<delimiters.length; i++) {
	    if (newText.equals(delimiters[i])) {
		newLineInserted = true;
		break;
	    }
	}

	if (!newLineInserted)
	    return;

	int pos = c.offset;

	// Tab width and the spaces flag are read on each newline, so preference changes take effect at
	// once.
	IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
	TabCalculator tabber = 
	    new TabCalculator(store.getInt("com.ralnonor.xmleditor.tabwidth"),
			      store.getBoolean("com.ralnonor.xmleditor.spaces"));

	BaseEditor ed = XMLEditor.findEditor(d);
	// Only an XMLEditor supplies the XML tree used below.
	if (!(ed instanceof XMLEditor))
	    return;

	XMLNode top = ((XMLEditor)ed).getXMLTree().findExactNode(pos);

	// use the preference to indent based on the type of node...
	int nodeType = XMLConstants.getIntType(top.getType());
	switch (nodeType) {
	case 0:
	    if (store.getBoolean("com.ralnonor.xmleditor.indentc")) {
		String bef = getLineStart(top, d);
		c.text += tabber.tabInWhole(bef);
	    }
	    break;
	case 11:
	    {
		// Applies tabIn to the leading text of the nearest ancestor that starts its line; a null
		// result leaves the newline unindented.
		String bef = getParentLineStart(top, d, store);
		if (bef != null) {
		    // indent from the start
		    c.text += tabber.tabIn(bef);
		}
	    }
	    break;
	default:
	    // newline inserted right at the start of the node
	    if (c.offset == top.getOffset()) {
		// try the parent
		String bef = getParentLineStart(top, d, store);
		if (bef != null) {
		    // When this type-4 node starts exactly where its parent ends, say both at offset 40,
		    // the document first gets a second line break plus the parent's leading whitespace at
		    // 40, and the command's own line then gets tabIn of that text.
		    if (nodeType == 4) {
			XMLNode par = top.parent;
			if (par != null && 
			    par.getOffset() + par.getLength() == pos) {
			    // Put the rest of the line on a new line
			    // at the parent's indentation.
			    replace(d, pos, 0, 
				    c.text + tabber.normalizeLeadingWhitespace(bef));
			    // Indent the new line one level deeper
			    c.text += tabber.tabIn(bef);
			} else {
			    // indent as if disjoint.
			    c.text += tabber.normalizeLeadingWhitespace(bef);
			}
		    } else {
			c.text += tabber.tabIn(bef);
		    }
		}
	    } else {
		// inside the node. Indent relative to its line
		if (store.getBoolean("com.ralnonor.xmleditor.indente")) {
		    String bef = getLineStart(top, d);
		    // A node that begins its line takes tabIn of its leading whitespace, while a node
		    // preceded by other text only copies that prefix in normalized form.
		    if (nodeStartsLine(top, d)) {
			c.text += tabber.tabIn(bef);
		    } else {
			c.text += tabber.normalizeLeadingWhitespace(bef);
		    }
		}
	    }
	    break;
	}
    }

    private void indentBeforeText(IDocument doc, 
				  DocumentCommand cmd) {
	try {
	    IRegion info = doc.getLineInformationOfOffset(cmd.offset);
	    int lineEnd = info.getOffset() + info.getLength();
	    String line = 
		doc.get(info.getOffset(), info.getLength());
	    
	    int diff = cmd.offset - info.getOffset();

	    if (cmd.offset == lineEnd &&
		isWhitespaceOrEmpty(line, 0, diff)) {
		cmd.doit = false;
		line = line + cmd.text;
	    }
	} catch (BadLocationException e) {
	    XMLPlugin.log(e);
	}
    }

    private boolean isWhitespaceOrEmpty(String str, int start, int end) {
	boolean is = true;
	for (int i=start, len=str.length(); i<len; i++) {
	    if (!XMLCharacter.isWhitespace(str.charAt(i))) {
		is = false;
		break;
	    }
	}
	return is;
    }

    private void replace(IDocument doc, int pos, int length, String text) {
	try {
	    doc.replace(pos, length, text);
	} catch (BadLocationException e) {
	    // do nothing
	}
    }

    private String getParentLineStart(XMLNode top, 
				      IDocument doc, 
				      IPreferenceStore store) {
	// Null means there is no parent, no ancestor starts a line, or indentas is off, and callers
	// then add no indentation.
	XMLNode par = top.getParent();
	boolean alwaysIndent = store.getBoolean("com.ralnonor.xmleditor.indentas");
	if (par != null && alwaysIndent) {
	    // go up until an ancestor starts its line
	    while (par != null && !nodeStartsLine(par, doc)) {
		par = par.getParent();
	    }
	} else {
	    return null;
	}
		
	return par == null ? null : getLineStart(par, doc);
    }

    private boolean nodeStartsLine(XMLNode node, IDocument doc) {
	String str = getLineStart(node, doc);
	return ((str != null && str.length() == 0) ||
		XMLCharacter.isWhitespace(str)) ? true : false;
    }

    /**
     * Returns the text from the node's line start up to the node, so a node at offset 14 on a line
     * starting at 10 gives 4 characters; null if the offset is invalid.
     */
    private String getLineStart(XMLNode node, IDocument doc) {
	try {
	    int pos = node.getOffset();
	    IRegion info = doc.getLineInformationOfOffset(pos);
	    int offset = info.getOffset();
	    return doc.get(offset, pos - offset);
	} catch (BadLocationException e) {
	    return null;
	}
    }

    private boolean endsWithDelimiter(IDocument d, String txt) {
	String[] delimiters = d.getLegalLineDelimiters();
	for (int i=0; i<delimiters.length; i++) {
	    if (txt.endsWith(delimiters[i]))
		return true;
	}
	return false;
    }

}
