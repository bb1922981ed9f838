/*
 * Dumps the current editor's walker as text and opens it in a new XML editor. run() builds a name
 * from the editor input, has XMLSchemaReaderShell serialize the walker into characters, wraps them
 * in a UTF-8 Storage and asks the active workbench page to open it.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.walker.IWalker;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.validate.XMLSchemaReaderShell;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class DumpWalkerAction extends Action {

	private XMLEditor fEditor;

	public DumpWalkerAction(XMLEditor editor, String title) {
		fEditor = editor;
		setText(title);
	}

	public void run() {

		String eName = fEditor.getEditorInput().getName();
		
		// Determine a good name for the walker:
		String walkerName = eName;
		int extensionIndex = eName.lastIndexOf('.');
		String walkerXMLName = null;
		// The test is > 0, so a name whose only dot is the first character counts as having no
		// extension, e.g. ".rc" gives ".rc_walkerxml" while "a.xml" gives "a_walkerxml".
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
		
		Storage imse = new Storage(content, walkerXMLName, walkerName, "UTF-8");
		IWorkbenchPage page = XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// With no active page nothing is opened and nothing is reported.
		if (page != null) {
			try {
				page.openEditor(imse, "com.ralnonor.xmleditor.XMLEditor");
			}
			catch (PartInitException ex) {
				XMLPlugin.log(ex);
			}
		}
	}
	
}
