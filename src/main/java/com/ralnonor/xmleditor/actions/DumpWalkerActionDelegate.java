/*
 * Workbench delegate form of the walker dump. setActiveEditor keeps the editor only when it is an
 * XMLEditor of kind 0. run then serializes that editor's walker and opens the text in a new XML
 * editor. With any other editor fEditor stays null and run does nothing.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.validate.XMLSchemaReaderShell;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/** Dump the content of the walker to a new editor. */
public class DumpWalkerActionDelegate implements IEditorActionDelegate {

	private XMLEditor fEditor;

	public void setActiveEditor(IAction action, IEditorPart tgtEditor) {
		if (tgtEditor instanceof XMLEditor && ((XMLEditor)tgtEditor).getEditorKind() == 0) {
			fEditor = (XMLEditor) tgtEditor;
		}
		else fEditor = null;

		// The action stays enabled whatever the editor is, so a click with an unsupported editor
		// just stops at the null check in run.
		action.setEnabled(true); // this enables it for all editors
	}
	
	public void run(IAction action)
	{
		if (fEditor == null) return;
		String eName = fEditor.getEditorInput().getName();
		
		// Determine a good name for the walker:
		String walkerName = eName;
		int extensionIndex = eName.lastIndexOf('.');
		String walkerXMLName = null;
		// "doc.xml" gives "doc_walkerxml". A name with no dot, or only a leading dot, keeps its
		// full text before the suffix.
		if (extensionIndex > 0) {
			// Has a file extension:
			walkerXMLName = eName.substring(0, extensionIndex) + "_walker" + "xml";
		}
		else {
			walkerXMLName = eName + "_walkerxml";
		}
		
		IWalker fWalker = fEditor.getWalker();
		XMLSchemaReaderShell fShell = new XMLSchemaReaderShell();
		char [] content = fShell.literalDumpWalker(fWalker).toCharArray();
		
		Storage input = new Storage(content, walkerXMLName, walkerName, "UTF-8");
		IWorkbenchPage page = XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (page != null) {
			try {
				// A failure to open the editor is only logged; the user sees no message.
				page.openEditor(input, "com.ralnonor.xmleditor.XMLEditor");
			}
			catch (PartInitException e) {
				XMLPlugin.log(e);
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

}
