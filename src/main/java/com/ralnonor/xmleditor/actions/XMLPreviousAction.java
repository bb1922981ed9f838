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
 * Moves the caret to the next stop (attribute value, tag delimiter or node
 * end) after the current caret position.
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
			int lastOffset = startOffset + node.getLength();
			// If carret at node start, select first non-text node from here on
			if (startOffset == caretOffset) {
				// Remembers the last text or CDATA node passed, so that if the scan runs off the
				// end the caret lands after that node.
				XMLNode prevNode = node;
				// Text and CDATA nodes hold no stops and are skipped; a node of another type at
				// the caret is handed to selectForward unchanged.
				while (node != null
						&& (nodeType == "com.ralnonor.xmltext" || nodeType == "com.ralnonor.xmlcdata")) {
					nodeIndex++;
					if (nodeIndex == positions.length) {
						node = null;
						break;
					}
					prevNode = node;
					node = (XMLNode) positions[nodeIndex];
					nodeType = node.getType();
				}
				if (node != null) {
					selectForward(node, caretOffset);
				} else {
					selectEnd(prevNode);
				}
			} else if (lastOffset == caretOffset) {
				// If carret at node end, select next non-text node
				XMLNode pervNode = node;
				// Always advances at least once, since the caret is already past this node.
				while (true) {
					nodeIndex++;
					if (nodeIndex == positions.length) {
						node = null;
						break;
					}
					pervNode = node;
					node = (XMLNode) positions[nodeIndex];
					nodeType = node.getType();
					if (nodeType != "com.ralnonor.xmltext"
							&& nodeType != "com.ralnonor.xmlcdata")
						break;
				}
				if (node != null) {
					selectForward(node, caretOffset);
				} else {
					selectEnd(pervNode);
				}
			} else if (startOffset < caretOffset && caretOffset < lastOffset) {
				// The caret is strictly inside the node, so the next stop lies within it or at its
				// end.
				selectForward(node, caretOffset);
			}
		}
	}

	/**
	 * Utility method to select end of node.
	 * 
	 * @param node
	 */
	private void selectEnd(XMLNode node) {
		int loc = node.getOffset() + node.getLength();
		setSelection(loc, loc);
	}

	/**
	 * Move the selection to the next stop inside or at the end of the node.
	 * 
	 * @param node
	 * @param caretOffset
	 */
	private void selectForward(XMLNode node, int caretOffset) {
		int offset = node.getOffset();
		int lastOffset = offset + node.getLength();
		// The node starts after the caret, so its start is the stop.
		if (offset > caretOffset) {
			setSelection(offset, offset);
			return;
		}
		// With the caret on the last character, the only stop left is the end; e.g. offset 10 and
		// length 5 move caret 14 to 15.
		if (caretOffset == lastOffset - 1) {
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
			setSelection(lastOffset, lastOffset);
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
	 * Scan JSP block to select text while it is beyond offset.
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
			// Scan JSP block to select text while it is beyond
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
			// A stop at or before the caret is no move, so the caret goes to the node end.
			if (end > caretOffset) {
				setSelection(startOffset + end, startOffset + end);
			} else {
				setSelection(lastOffset, lastOffset);
			}
		} catch (BadLocationException e) {
			XMLPlugin.log(e);
		}
	}

	/**
	 * Scan element to select attribute values while they are beyond offset or
	 * positioned at endChar.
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
			// Skips the tag name up to the first whitespace, so quotes or the stop character
			// inside the name are never stops.
			while (end < size && !XMLCharacter.isWhitespace(charArray[end])) {
				end++;
			}
			while (end < size) {
				char c = charArray[end];
				// A quoted value starting at or before the caret is passed over; the scan resumes
				// after its closing quote.
				if (c == '\"' || c == '\'') {
					start = end + 1;
					end = start;
					char separator = c;
					while (end < size && charArray[end] != separator)
						end++;
					if (start > caretOffset) {
						setSelection(startOffset + start, startOffset + end);
						return;
					}
				} else if (c == endChar) {
					// The stop character ends the scan: it is a stop only when it lies beyond the
					// caret.
					if (end > caretOffset) {
						setSelection(startOffset + end, startOffset + end);
						return;
					} else
						break;
				}
				end++;
			}
			// No stop was found beyond the caret, so it goes to the node end.
			setSelection(lastOffset, lastOffset);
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
