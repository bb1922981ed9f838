/*
 * Reads the active XML editor's RELAX NG schema through XMLSchemaReaderShell, dumps the resulting
 * walker as flattened text, and opens that text in a new editor. setActiveEditor records the
 * editor and sets the action's enabled state. run checks isEnabled again, then collects the
 * document's doctype text if there is one. It passes that text along with the editor's kind, DTD
 * parameters, URL, encoding and watcher callback to the shell. The output name is derived from the
 * source name with "_flat.rng" in place of its extension.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.DTDParams;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.validate.ErrorCollector;
import com.ralnonor.xmleditor.validate.XMLSchemaReaderShell;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.io.CharArrayWriter;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class FlattenRNGAction implements IEditorActionDelegate {
	/**
	 * Null whenever the active part is not an XMLEditor, which keeps isEnabled false.
	 */
	private XMLEditor fEditor;
	private static final String RNG_EXTENSION= ".rng";
	private static final String FLAT= "_flat";

	public FlattenRNGAction() {
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (targetEditor instanceof XMLEditor) {
			fEditor= (XMLEditor) targetEditor;
		} else {
			fEditor= null;
		}
		action.setEnabled(isEnabled());
	}

	/**
	 * Enabled for editor kind 2 or when the DTD parameters have trng set and carry a URL; no
	 * editor means disabled.
	 */
	private boolean isEnabled() {
		if (fEditor==null) return false;
		// editor kind of a RELAX NG schema
		if (fEditor.getEditorKind()==2) return true;
		DTDParams dtdParams= fEditor.getDTDParams();
		return dtdParams.trng && dtdParams.url!=null;
	}

	public void run(IAction action) {
		if (!isEnabled()) return;
		XMLSchemaReaderShell shell= new XMLSchemaReaderShell();
		String doctype= null;
		XMLNode node= fEditor.getXMLTree().getDoctype();
		XMLNode last= null;
		IDocument document;

		// The doctype text is taken only when the doctype node ends in a doctype or doctype-end
		// node. It runs from the node's offset to the end of that last node: node at 10 and last
		// at 40 with length 5 gives get(10, 35).
		if (node!=null && (document=fEditor.getDocument())!=null) {
			last= node;
			// For a doctype-start node, its last child marks where the doctype ends.
			if (node.getType()=="com.ralnonor.xmldoctypestart") {
				last= node.getLastChild();
			}
			String nodeType= last.getType();
			if (nodeType=="com.ralnonor.xmldoctype" || nodeType=="com.ralnonor.xmldoctypeend") {
				try {
					doctype= document.get
						(node.getOffset(), last.getOffset()+last.getLength()-node.getOffset());
				} catch (BadLocationException e) {
					// On a bad offset the error is logged, doctype stays null and the schema is
					// still read.
					XMLPlugin.log(e);
				}
			}
		}
		new ErrorCollector();
		IWalker walker=
			shell.backgroundReadThisSchema(fEditor.getEditorKind(), fEditor.getDTDParams(),
			fEditor.getUrl(), fEditor.getEncoding(), doctype, fEditor.getResourceWatcherCallback());
		// A null walker means the schema could not be read, an EmptyWalker that it did not parse;
		// then nothing is opened.
		if (walker != null && !(walker instanceof EmptyWalker)) {
			String name= Misc.getName(fEditor.getUrl());
			CharArrayWriter caw=
				shell.dumpWalker(walker,
					Local.format("<!-- Flattened RELAX NG generated from {0} by XMLBuddy -->", name), false, 1);
			String parent;
			// lastIndexOf strips only the final extension: "a.b.rng" becomes "a.b_flat.rng", and
			// "schema" with no dot becomes "schema_flat.rng".
			int i= name.lastIndexOf('.');
			if (i < 0) {
				parent= name + FLAT + RNG_EXTENSION;
			} else {
				parent=
					name.substring(0, i) + FLAT + RNG_EXTENSION;
			}
			Storage s= new Storage(caw.toCharArray(), parent, name, "UTF-8");
			IWorkbenchPage p= XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// With no active page the flattened text is dropped and nothing is opened.
			if (p != null) {
				try {
					p.openEditor(s, "com.ralnonor.xmleditor.XMLEditor.rng");
				} catch (PartInitException pie) {
					XMLPlugin.log(pie);
				}
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
