package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.schema.IExternalEntity;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.awt.Toolkit;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.swt.graphics.Point;

/**
 * <P>
 * DefinitionFinder is a generic XML 'Open Definition' implementation.
 * It searches for an XML declaration near the current selection and opens
 * it in code.  The exact type of element is specified in a derived
 * class by implementing getDefinitionTarget(), findDefinition() and getHead().
 * This base class then takes care of the search in add import/include files
 * until the definition is found.
 * </P>
 */

public abstract class DefinitionFinder {

	/** The editor this class is working with. */
	protected BaseEditor editor;

	/**
	 * Get DefinitionTarget for the specified selection and node.  This would
	 * typically select a portion of node as the reference to its declaration.
	 * e.g. an &lt;xsd:element name="xxxx"..&gt; for selections inside type="xxxx".
	 * @param sel current selection in the editor.
	 * @param node node involved in reference.
	 * @return a valid DefinitionTarget, or null if the selection
	 * within the node does not reference any known declaration.
	 */
	protected abstract DefinitionTarget getDefinitionTarget(Point sel, XMLNode node);
	/**
	 * Look for a definition inside an XML tree using the specified DefinitionTarget
	 * as reference.
	 * @param target definition target to lookup.
	 * @param node XML tree valid candidate.
	 * @param targetNamespace target namespace of node or null.
	 * @return a non null DefinitionLocation if found, null otherwise.
	 */
	protected abstract DefinitionLocation findDefinition(DefinitionTarget target, XMLNode node, String targetNamespace);
	/** Get a valid root node for the specified URL, or null if none can be found */
	protected abstract XMLNode getHead(String url);

	/**
	 * Constructor.
	 * @param editor The editor this class is for.
	 */
	public DefinitionFinder(BaseEditor editor)
	{
		this.editor = editor;
	}

	/**
	 * Open definition of element under selection.
	 */
	public void openDefinition()
	{
		// The search runs in two phases. First it looks in the current editor's own tree. Then it
		// looks in the top-level files that include this one, and in everything those files
		// include.
		DefinitionTarget target = getDefinitionTarget();
		if (target != null) {
			DefinitionLocation dl = findDefinitionInTree(editor.getOutlineTree().getHead(), target, null);
			if (dl != null) {
				editor.selectAndReveal(dl.getOffset(), dl.getLength());
				return;
			}

			// if nothing found yet, go through all parents that include us
			// make a list of all heads who include us directly or indirectly
			// then try and find the definition in those files and along its
			// include children
			String url = editor.getUrl();
			// newheads receives the topmost including files to search. oldheads records every URL
			// already walked, so cyclic includes end the recursion.
			HashSet newheads = new HashSet();
			HashSet oldheads = new HashSet();
			findHeads(url, editor.getEditorKind(), Misc.getExtension(url), newheads, oldheads);

			Iterator it = newheads.iterator();
			while (it.hasNext()) {
				url = (String)it.next();
				if (findDefinition(url, target, null)) return;
				// didn't find definition, so go through its children and their children
				if (tryChildren(url, target, new HashSet(), null)) return;
			}
			// Beeps only after every head and all of its included children failed.
			Toolkit.getDefaultToolkit().beep();
		}
		else Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * Walks up the include graph. A file with no including parents is itself a head. A kind 1 file
	 * included by a kind 0 parent makes that parent a head without climbing further. Other parents
	 * are followed only when they share this kind or extension, and the rest are dropped.
	 */
	private void findHeads(String url, int kind, String ext, Set newheads, Set oldheads)
	{
		// A URL reached by two include paths is walked once, which also stops cycles.
		if (oldheads.contains(url)) return;
		oldheads.add(url);
		String[] parents = DependencyManager.getSingletonManager().getIncludingParents(url);
		if (parents.length == 0) newheads.add(url);
		else {
			for (int i=0; i < parents.length; i++) {
				// add parents to newheads if possible, otherwise continue
				// walking up the parent chain
				String parent = parents[i];
				String pext = Misc.getExtension(parent);
				int pkind = XMLConstants.extensionToKind(pext);
				if (kind == 1 && pkind == 0) newheads.add(parent);
				else if (pkind == kind || pext.equals(ext)) {
					findHeads(parent, kind, ext, newheads, oldheads);
				}
			}
		}
	}

	/**
	 * Get an appropriate DefinitionTarget for the current selection in the editor,
	 * or null.
	 * @return null if the selection is not on a valid definition reference.
	 */
	public DefinitionTarget getDefinitionTarget()
	{
		Point sel = editor.getViewer().getSelectedRange();
		XMLNode node = editor.getOutlineTree().findNode(sel.x);

		// Rejects a selection that runs past the node. For a node at offset 10 with length 5
		// (10..15), a selection x=12, y=4 ends at 16, so null is returned.
		if (sel.x < node.getOffset() || (sel.x + sel.y) > node.getOffset() + node.getLength()) {
			// Selection overlaps node borders.  (helps to stop invalid jumps
			// when searching for a node from a portion of the selection.)
			return null;
		}
		return getDefinitionTarget(sel, node);
	}
	/**
	 * Search for a declaration near the specified node, with respect to the
	 * type of the target element.
	 */
	protected DefinitionLocation findDefinitionInTree(XMLNode node, DefinitionTarget target, String targetNamespace)
	{
		DefinitionLocation result = null;
		// Depth-first over this node, its children and then its following siblings. The first
		// match in document order wins.
		for (; node != null; node = node.getNextSibling()) {
			result = findDefinition(target, node, targetNamespace);
			if (result != null) break;
			XMLNode child = node.getFirstChild();
			if (child != null) {
				result = findDefinitionInTree(child, target, targetNamespace);
				if (result != null) break;
			}
		}
		return result;
	}
	/** Get a new IEntity for this class */
	protected IExternalEntity getEntity()
	{
		return new ExternalEntity(null, null, editor.getUrl(), DefaultDocumentReaderFactory.getFactory());
	}
	/**
	 * See if the file at the specified URL contains a definition of the specified target.
	 * @return true if found, false otherwise.
	 */
	protected boolean findDefinition(String url, DefinitionTarget target, String targetNamespace)
	{
		XMLNode head = getHead(url);
		// Files without a usable root are skipped, not treated as errors.
		if (head == null) return false;

		DefinitionLocation reference = findDefinitionInTree(head, target, targetNamespace);
		if (reference != null) {
			String id = editor.getEditorId();
			// A match counts only if the editor really opened. Otherwise the caller keeps
			// searching.
			if (editor.showEditor(url, id, reference.getOffset(), reference.getLength()) != null) return true;
		}
		return false;
	}
	/**
	 * Recursive search that will find the definition of the element at the specified location.
	 */
	protected boolean tryChildren(String url, DefinitionTarget loc, Set doneFiles, String targetNamespace)
	{
		// doneFiles holds the chain of files currently being descended. It blocks cycles along one
		// path, but a file can still be reached again through another branch.
		if (doneFiles.contains(url)) return false;
		DependencyManager dm = DependencyManager.getSingletonManager();
		String[] children = dm.getIncludedChildren(url);
		for (int i=0; i < children.length; i++) {
			if (doneFiles.contains(children[i])) continue;
			// ok, try and find a definition
			if (targetNamespace == null
			&& dm.isXsdInclude(url, children[i]))
			{
				// The first xsd include found takes the including file's target namespace. The
				// value is then kept for this child and the later siblings in the loop.
				targetNamespace = dm.getTargetNamespace(url);
			}
			if (findDefinition(children[i], loc, targetNamespace)) return true;
			// if we didn't find it in this file, we may find it along its children, so recurse:
			doneFiles.add(url);
			// url is added only while descending into this child. The finally block removes it
			// again even if the search throws.
			try {
				boolean ret = tryChildren(children[i], loc, doneFiles, targetNamespace);
				if (ret) return true;
				// didn't find it, loop for next child:
			}
			finally {
				doneFiles.remove(url);
			}
		}
		return false;
	}
}
