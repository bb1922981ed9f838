package com.ralnonor.xmleditor.actions;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * XML Previous Action.
 * 
 * Moves the caret to the previous stop (attribute value, tag delimiter, node
 * start or end) before the current caret position: the stops of XML Next, so
 * that Next then Previous come back.
 */
public class XMLPreviousAction implements IEditorActionDelegate {

	/**
	 * Set by setActiveEditor; null when the active editor is not an XMLEditor, and run then does
	 * nothing.
	 */
	private XMLEditor fEditor;

	private IDocument fDocument;

	private ISourceViewer fViewer;

	/**
	 * @see IEditorActionDelegate#setActiveEditor(IAction, IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (targetEditor instanceof XMLEditor)
			fEditor = (XMLEditor) targetEditor;
		else
			fEditor = null;
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		if (fEditor != null && fEditor instanceof XMLEditor
				&& fEditor.getXMLTree() != null) {
			// A range selection counts from its start offset; its length is ignored.
			int caretOffset = ((ITextSelection) fEditor.getSelectionProvider()
					.getSelection()).getOffset();
			fDocument = fEditor.getDocument();
			fViewer = fEditor.getViewer();
			XMLTree xmlTree = fEditor.getXMLTree();
			if (fViewer == null || xmlTree == null)
				return;
			Position[] positions = xmlTree.getPositions();
			// A negative index means no node holds the caret, so the caret stays where it is.
			int nodeIndex = xmlTree.findNodeIndex(caretOffset);
			if (nodeIndex < 0)
				return;
			XMLNode node = (XMLNode) positions[nodeIndex];
			String nodeType = node.getType();
			int startOffset = node.getOffset();
			// If caret at node start, or in text, select the last stop of the first non-text
			// node before it
			if (startOffset == caretOffset || nodeType == "com.ralnonor.xmltext"
					|| nodeType == "com.ralnonor.xmlcdata") {
				// Text and CDATA nodes hold no stops and are skipped; with no node of another
				// type before, the caret goes to the start of the first node passed.
				XMLNode prevNode = null;
				while (nodeIndex > 0) {
					nodeIndex--;
					node = (XMLNode) positions[nodeIndex];
					nodeType = node.getType();
					if (nodeType != "com.ralnonor.xmltext"
							&& nodeType != "com.ralnonor.xmlcdata") {
						prevNode = node;
						break;
					}
				}
				if (prevNode != null) {
					selectBackward(prevNode, caretOffset);
				} else {
					selectStart(node);
				}
			} else if (startOffset < caretOffset) {
				// The caret is inside the node or at its end, so the previous stop lies within
				// it or at its start.
				selectBackward(node, caretOffset);
			}
		}
	}

	/**
	 * Utility method to select start of node.
	 * 
	 * @param node
	 */
	private void selectStart(XMLNode node) {
		int loc = node.getOffset();
		setSelection(loc, loc);
	}

	/**
	 * Move the selection to the previous stop inside or at the start of the node.
	 * 
	 * @param node
	 * @param caretOffset
	 */
	private void selectBackward(XMLNode node, int caretOffset) {
		int offset = node.getOffset();
		int lastOffset = offset + node.getLength();
		// The node ends before the caret, so its end is the stop.
		if (lastOffset < caretOffset) {
			setSelection(lastOffset, lastOffset);
			return;
		}
		// Stop character depends on the node type code
		switch (XMLConstants.getIntType(node.getType())) {
		// Codes come from XMLConstants.getIntType; a code not listed leaves the selection as it
		// is.
		case 0:
			scanJsp(offset, lastOffset, caretOffset, "-->");
			break;
		case 1:
			scanTag(offset, lastOffset, caretOffset, '<');
			break;
		case 2:
		case 7:
			scanTag(offset, lastOffset, caretOffset, '>');
			break;
		case 3:
			scanTag(offset, lastOffset, caretOffset, '/');
			break;
		case 4:
		case 5:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 18:
		case 19:
		case 20:
		case 21:
			setSelection(offset, offset);
			break;
		case 6:
			scanTag(offset, lastOffset, caretOffset, '?');
			break;
		case 8:
		case 10:
			scanTag(offset, lastOffset, caretOffset, '%');
			break;
		case 9:
			scanJsp(offset, lastOffset, caretOffset, "%>");
			break;
		case 17:
			scanTag(offset, lastOffset, caretOffset, '[');
			break;
		}
	}

	/**
	 * Scan JSP block to select text while it is before offset.
	 * 
	 * @param startOffset
	 * @param lastOffset
	 * @param caretOffset
	 * @param endTag
	 */
	private void scanJsp(int startOffset, int lastOffset, int caretOffset,
			String endTag) {
		// Made relative to the node start so it can be compared with indices into the node text.
		caretOffset -= startOffset;
		try {
			// Scan JSP block to select text while it is before
			// caretOffset
			String tagData = fDocument.get(startOffset, lastOffset
					- startOffset);
			char[] charArray = tagData.toCharArray();
			int end = charArray.length - 1;
			// The stop is the last content character before the closing delimiter and any
			// whitespace before it. For "<%= x %>" the end goes 7, then 5, then back over the
			// space to 4, the 'x'.
			if (tagData.endsWith(endTag)) {
				end -= endTag.length();
			}
			while (end > 0 && XMLCharacter.isWhitespace(charArray[end])) {
				end--;
			}
			// A stop at or after the caret is no move, so the caret goes to the node start.
			if (end < caretOffset) {
				setSelection(startOffset + end, startOffset + end);
			} else {
				setSelection(startOffset, startOffset);
			}
		} catch (BadLocationException e) {
			XMLPlugin.log(e);
		}
	}

	/**
	 * Scan element to select the last attribute value or endChar before
	 * offset.
	 * 
	 * @param startOffset
	 * @param lastOffset
	 * @param caretOffset
	 * @param endChar
	 */
	private void scanTag(int startOffset, int lastOffset, int caretOffset,
			char endChar) {
		caretOffset -= startOffset;
		try {
			String tagData = fDocument.get(startOffset, lastOffset
					- startOffset);
			char[] charArray = tagData.toCharArray();
			int start;
			int end = 0;
			int size = charArray.length;
			// The last stop before the caret; none leaves the node start.
			int selStart = 0;
			int selEnd = 0;
			// Skips the tag name up to the first whitespace, so quotes or the stop character
			// inside the name are never stops.
			while (end < size && !XMLCharacter.isWhitespace(charArray[end])) {
				end++;
			}
			while (end < size) {
				char c = charArray[end];
				// A quoted value starting before the caret is the stop so far; the scan resumes
				// after its closing quote.
				if (c == '\"' || c == '\'') {
					start = end + 1;
					end = start;
					char separator = c;
					while (end < size && charArray[end] != separator)
						end++;
					if (start >= caretOffset)
						break;
					selStart = start;
					selEnd = end;
				} else if (c == endChar) {
					// The stop character ends the scan: it is a stop only when it lies before the
					// caret.
					if (end < caretOffset) {
						selStart = end;
						selEnd = end;
					}
					break;
				}
				end++;
			}
			setSelection(startOffset + selStart, startOffset + selEnd);
		} catch (BadLocationException e) {
			XMLPlugin.log(e);
		}
	}

	/**
	 * Utility method to set selection.
	 * 
	 * @param selStart
	 * @param selEnd
	 */
	private void setSelection(int selStart, int selEnd) {
		// A start at or past the end gives an empty range at selStart, i.e. a plain caret.
		if (selStart < selEnd) {
			fViewer.setSelectedRange(selStart, selEnd - selStart);
		} else {
			fViewer.setSelectedRange(selStart, 0);
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
