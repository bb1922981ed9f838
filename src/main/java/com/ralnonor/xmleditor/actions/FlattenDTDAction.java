/*
 * Flattens the DTD of the active XML editor into one new DTD document and opens it in the DTD
 * editor. setActiveEditor resolves the XMLEditor through the part's adapter and enables the action
 * from isEnabled. run checks isEnabled again and parses with Flattener. It writes an XML
 * declaration, a comment naming the source and the printed declarations into a UTF-8 byte buffer,
 * then opens the result as a Storage.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.Config;
import com.ralnonor.xmleditor.DTDParams;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.dtd.DTDDecl;
import com.ralnonor.xmleditor.validate.ErrorCollector;
import com.ralnonor.xmleditor.validate.Flattener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class FlattenDTDAction implements IEditorActionDelegate {

	private XMLEditor fEditor;

	private static final String DTD_EXTENSION = ".dtd";
	private static final String FLAT = "_flat";
	
	public void setActiveEditor(IAction action, IEditorPart tgtEditor) {
		// A part that is not IAdaptable leaves fEditor null, which disables the action.
		if (tgtEditor instanceof IAdaptable) {
			Class cl;
			// The XMLEditor Class is looked up by name once and cached in the static
			// xmlEditorClass. A failed lookup is rethrown as NoClassDefFoundError.
			if (xmlEditorClass == null) {
				try {
					cl = xmlEditorClass = Class.forName("com.ralnonor.xmleditor.XMLEditor");
				}
				catch (ClassNotFoundException ex) {
					throw new java.lang.NoClassDefFoundError(ex.getMessage());
				}
			}
			else {
				cl = xmlEditorClass;
			}
			// getAdapter may return null; isEnabled then reports false.
			fEditor = (XMLEditor)((IAdaptable)tgtEditor).getAdapter(cl);
		}
		else {
			fEditor = null;
		}
		action.setEnabled(isEnabled());
	}

	private boolean isEnabled()
	{
		// Unless Config.pro() holds, the action is never enabled.
		if (Config.pro()) {
			if (fEditor == null) return false;
			
			// Kind 1 editors are enabled outright. Other editors are enabled only when their
			// DTDParams show a non-empty range (beg != end) or any public or system identifier.
			if (fEditor.getEditorKind() == 1) return true;
			
			DTDParams params = fEditor.getDTDParams();
			if (params.beg != params.end
			|| params.pub != null
			|| params.sys != null
			|| params.epub != null
			|| params.esys != null) return true;
		}
			
		return false;
	}
	
	static Class xmlEditorClass;
	
	public void run(IAction action) {
		
		// The check is repeated because the editor's state can change between setActiveEditor and
		// run.
		if (!isEnabled()) return;
		
		if (fEditor != null) {
			IDocument doc = fEditor.getDocument();
			if (doc == null) return;
			
			String currentName = fEditor.getEditorInput().getName();
			// Determine just the name of the file, or the part with no extension:
			
			String dtdName = currentName;
			int extensionIndex = currentName.lastIndexOf('.');
			String flatName = null;
			// "book.dtd" gives "book_flat.dtd"; "book" gives "book_flat.dtd" as well.
			if (extensionIndex > 0) {
				// Has a file extension:
				flatName = currentName.substring(0, extensionIndex) + FLAT + DTD_EXTENSION;
			}
			else {
				flatName = currentName + FLAT + DTD_EXTENSION;
			}
			
			Flattener flat = new Flattener();
			ErrorCollector validation = new ErrorCollector();
			DTDDecl ddecl = flat.parse(false, fEditor, validation);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pout = null;
			try {
				pout = new PrintWriter( new OutputStreamWriter(baos, "UTF-8") );
				
				pout.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				
				String [] delims = doc.getLegalLineDelimiters();
				// The last legal delimiter of the source document is used as the line separator in
				// the output.
				String rsep = delims[delims.length - 1];
				
				pout.write(rsep);
				
				pout.write(Local.format("<!-- Flattened DTD generated from {0} by XMLBuddy -->", dtdName));
				pout.write(rsep);
				
				ddecl.print(pout);

				// Closing flushes the writer chain into baos. toByteArray must come after it, or
				// the buffer may be incomplete.
				pout.close();
				
				byte [] content = baos.toByteArray();
				
				Storage imse = new Storage(content, flatName, dtdName);
				IWorkbenchPage page = XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
				if (page != null) {
					try {
						// This opens the flattened text with the DTD editor id, not the plain XML
						// editor.
						page.openEditor(imse, "com.ralnonor.xmleditor.XMLEditor.dtd");
					}
					catch (PartInitException ex) {
						XMLPlugin.log(ex);
					}
				}
			}
			catch ( IOException ex ) {
				// An encoding or write failure is logged, and then no editor opens.
				XMLPlugin.log(ex);
			}
		}
	}


	public void selectionChanged(IAction action, ISelection selection) {
	}

	
}
