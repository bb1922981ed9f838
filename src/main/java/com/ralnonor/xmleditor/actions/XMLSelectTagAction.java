package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import java.awt.Toolkit;
import java.util.LinkedList;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Select tag action.
 *  
 */
public class XMLSelectTagAction implements IEditorActionDelegate {

	/**
	 * Null when the active editor is not an XMLEditor; run then does nothing.
	 */
	private XMLEditor fEditor;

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
			IDocument document = fEditor.getDocument();
			// An empty document has no nodes to select.
			if (document.getLength() == 0)
				return;
			ISourceViewer sourceViewer = fEditor.getViewer();
			if (sourceViewer == null)
				return;
			ITextSelection textSelection = (ITextSelection) fEditor
					.getSelectionProvider().getSelection();
			int selectStart = ((ITextSelection) fEditor.getSelectionProvider()
					.getSelection()).getOffset();
			int selectEnd = selectStart + textSelection.getLength();
			XMLTree xmlTree = fEditor.getXMLTree();
			XMLNode startNode = xmlTree.findExactNode(selectStart);
			// Taken from the node at the selection start before startNode can be replaced below,
			// so the later branches use these values.
			XMLNode lastChild = startNode.getLastChild();
			XMLNode parent = startNode.getParent();
			XMLNode endNode = xmlTree.findExactNode(selectEnd);
			// An end that falls exactly on a node start belongs to the node before it, so the
			// lookup uses selectEnd - 1. selectEnd > 0 keeps that offset non-negative. A plain
			// caret at the start of a text node stays in that text node.
			if (selectEnd == endNode.getOffset() && selectEnd > 0) {
				if (selectStart != selectEnd
						|| (endNode.getType() != "com.ralnonor.xmltext")) {
					// At end, not text, move back
					endNode = xmlTree.findExactNode(selectEnd - 1);
					if (selectStart == selectEnd) {
						startNode = endNode;
					}
				}
			}
			// The selection already covers startNode exactly, so the range is widened to its
			// contents, its siblings, or its parent.
			if (selectStart == startNode.getOffset()
					&& selectEnd == startNode.getOffset() + startNode.getLength()) {
				// Select entire start node
				if (lastChild != null
						&& (startNode.getType() == "com.ralnonor.xmlstarttag" || startNode
								.getType() == "com.ralnonor.xmldoctypestart")) {
					// End at last child element
					endNode = lastChild;
				} else if (parent != null) {
					// Select siblings before the parent's last child
					startNode = parent.getFirstChild();
					lastChild = parent.getLastChild();
					if (lastChild != startNode) {
						XMLNode sibling = startNode;
						// Stops one short, so endNode becomes the sibling just before the parent's
						// last child.
						while (sibling != lastChild) {
							endNode = sibling;
							sibling = sibling.getNextSibling();
						}
					} else {
						// First child
						startNode = parent;
						endNode = lastChild;
					}
				} else {
					// At top node - select whole thing
					endNode = null;
				}
			} else if (startNode != endNode) {
				// Select element contents
				if (parent != null
						&& endNode.getNextSibling() == parent
								.getLastChild()) {
					// First sibling
					if (startNode.getOffset() == selectStart
							&& (endNode.getOffset() + endNode
									.getLength()) == selectEnd) {
						startNode = parent;
						endNode = lastInContents(parent.getLastChild());
					}
				} else if (parent != null && endNode.getParent()
						== parent) {
					// Last sibling
					if (startNode.getOffset() == selectStart
							&& (endNode.getOffset() + endNode
									.getLength()) == selectEnd) {
						startNode = parent.getFirstChild();
						endNode = lastInContents(startNode);
					}
				} else if (parent != null
						&& startNode.getLastChild() == endNode) {
					// Last child
					if (startNode.getOffset() == selectStart
							&& (endNode.getOffset() + endNode
									.getLength()) == selectEnd) {
						XMLNode firstSibling = parent
								.getFirstChild();
						XMLNode lastSibling = parent
								.getLastChild();
						if (startNode == firstSibling
								&& startNode == lastSibling) {
							// Only child
							startNode = parent;
							endNode = lastSibling;
						} else {
							startNode = firstSibling;
							endNode = lastInContents(startNode);
						}
					}
				} else {
					XMLNode common = findCommonParent(startNode,
							endNode);
					if (common != null) {
						if (common != startNode) {
							// Select from child of start to end
							startNode = common.getFirstChild();
							endNode = lastInContents(startNode);
						} else {
							// Select from end to last sib of end
							endNode = common.getLastChild();
						}
					} else {
						// Start and end of different trees
						endNode = null;
					}
				}
			}
			// If the new range equals the current selection nothing would grow, so the code widens
			// to the enclosing element, or at the top falls back to the whole document.
			if (endNode != null
					&& startNode.getOffset() == selectStart
					&& (endNode.getOffset() + endNode.getLength()) == selectEnd) {
				// Selection unchanged - select the parent element, else the whole thing
				startNode = parent;
				endNode = parent != null ? parent.getLastChild() : null;
			}
			// The whole document is taken only when the selection does not already cover it;
			// otherwise a beep follows.
			if (endNode == null && (selectStart > 0 || selectEnd < document.getLength())) {
				// Select whole thing
				startNode = xmlTree.getHead();
				endNode = startNode;
				// Goes to the last top-level node, then to its last child if it has one.
				while (endNode.getNextSibling() != null) {
					endNode = endNode.getNextSibling();
				}
				if (endNode.getLastChild() != null) {
					endNode = endNode.getLastChild();
				}
			}
			if (endNode != null) {
				sourceViewer.setSelectedRange(startNode.getOffset(), 
											 (endNode.getOffset() + endNode.getLength()) - startNode.getOffset());
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	/**
	 * Utility method to find common parent of two nodes.
	 * 
	 * @param startNode
	 * @param endNode
	 */
	private XMLNode findCommonParent(XMLNode startNode, XMLNode endNode) {
		// parents1 includes startNode itself, but parents2 starts at endNode's parent. So
		// startNode is returned when it is an ancestor of endNode.
		LinkedList parents1 = new LinkedList();
		LinkedList parents2 = new LinkedList();
		XMLNode commonParent = null;
		XMLNode parent = startNode;
		while (parent != null) {
			// Build up parent list from start to end
			parents1.addFirst(parent);
			parent = parent.getParent();
		}
		parent = endNode.getParent();
		while (parent != null) {
			// Build up parent list from end to start
			parents2.addFirst(parent);
			parent = parent.getParent();
		}
		// Find last common parent
		while (parents1.size() > 0 && parents2.size() > 0) {
			parent = (XMLNode) parents1.removeFirst();
			if (parent == parents2.removeFirst()) {
				commonParent = parent;
			} else {
				break;
			}
		}
		return commonParent;
	}

	/**
	 * Utility method to find last node in contents of input node.
	 * 
	 * @param startNode
	 * @return XMLNode
	 */
	private XMLNode lastInContents(XMLNode startNode) {
		// Returns the node just before the last sibling in the chain, or that node's last child if
		// it has one. With no next sibling, startNode itself (or its last child) is returned.
		XMLNode endNode = startNode;
		XMLNode node = startNode;
		while (node.getNextSibling() != null) {
			// Move to end of this element
			endNode = node;
			node = node.getNextSibling();
		}
		if (endNode.getLastChild() != null) {
			// Move onto contents of element
			endNode = endNode.getLastChild();
		}
		return endNode;
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	private static XMLSelectTagAction fAction;

	/**
	 * Created on the first call and reused after that.
	 */
	public static XMLSelectTagAction getDelegate() {
		if (fAction == null)
			fAction = new XMLSelectTagAction();
		return (fAction);
	}
}
