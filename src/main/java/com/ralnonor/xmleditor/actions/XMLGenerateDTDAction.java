/*
 * Editor action that infers a DTD from the XML document in the active XMLEditor and opens it as an
 * in-memory document in the DTD editor. setActiveEditor records the editor. selectionChanged
 * records the selection and enables the action only for a text selection in an editor of kind 0
 * whose isXml holds. run generates the DTD with this object as the generator's error handler. A
 * generator message is shown in a dialog, but output is still written and opened when printDTD
 * succeeds.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;
import com.ralnonor.xml.parsers.IErrorHandler;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.generators.XMLDTDGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class XMLGenerateDTDAction implements IEditorActionDelegate, IErrorHandler {
	
	/**
	 * Editor and selection are set by the workbench callbacks; run needs a text selection and a
	 * non-null editor.
	 */
	private XMLEditor fEditor;
	private ISelection fSelection;
	/**
	 * Generator of the current run, cleared in the finally block once run ends.
	 */
	private XMLDTDGenerator fGenerator;
	/**
	 * Last message passed to error, reset at the start of each run.
	 */
	private String fError;
	
	/**
	 * Shared instance created on the first getDelegate call and reused after that.
	 */
	private static XMLGenerateDTDAction fDelegate;
	
	private static final String DTD_EXTENSION = ".dtd";

	public XMLGenerateDTDAction() {
		super();
	}

	/*
	 * @see IEditorActionDelegate#setActiveEditor(IAction, IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (targetEditor instanceof XMLEditor)
		    fEditor = (XMLEditor)targetEditor;
		else
			fEditor = null;
	}

	/*
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		String editorName;
		String dtdName;
		
		if (fSelection instanceof ITextSelection && fEditor != null) {
			editorName = fEditor.getEditorInput().getName();
			// Drops the last extension, so doc.xml gives doc.dtd. A name with no dot or only a
			// leading dot, such as .project, keeps its whole name and becomes .project.dtd.
			int i = editorName.lastIndexOf('.');
			if (i > 0) {
				String base = editorName.substring(0, i);
				dtdName = base + DTD_EXTENSION;
			}
			else {
				dtdName = editorName + DTD_EXTENSION;
			}
			fGenerator = new XMLDTDGenerator(this);
			try {
				fError = null;
				
	    		fGenerator.run(fEditor.getXMLTree().getHead(), XMLPlugin.getLogger());
	    		// A problem is reported but does not stop the action; the DTD is still printed
	    		// below.
	    		if (fError != null) {
			        Status status = new Status(IStatus.ERROR, "com.ralnonor.xmleditor", IStatus.WARNING, fError, null);
			        ErrorDialog.openError(fEditor.getViewer().getTextWidget().getShell(), 
			            Local.getString("Generate DTD"), Local.getString("Problem detected in XML document"), status);
	    		}
	    		
	    		IDocument document = fEditor.getDocument();
	    		if (document != null) {
	    		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    		    try {
	    		    	// Bytes are written as UTF-8 to match the encoding named in the
	    		    	// declaration on the next line.
	    		    	Writer writer = new OutputStreamWriter(baos, "UTF-8");
	    		    	writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    		        String[] delimiters = document.getLegalLineDelimiters();
	    		        String lineDelimiter = delimiters[delimiters.length-1];
	    		        writer.write(lineDelimiter);
	    		        writer.write("<!-- Generated from " + editorName 
	    		                + " by XMLBuddy -->" + lineDelimiter);
	                    // Only a true result from printDTD produces output. The writer is closed
	                    // first so buffered characters reach baos before its bytes are taken.
	                    if (fGenerator.printDTD(writer, lineDelimiter)) {
	    		    	    writer.close();
	                        byte[] bytes = baos.toByteArray();
	                        Storage storage = new Storage(bytes, dtdName, editorName);
	    		            IWorkbenchPage page = XMLPlugin.getDefault().getWorkbench()
	    		                .getActiveWorkbenchWindow().getActivePage();
	    		            if (page != null) {
	    		                try {
	    		                    // The DTD editor is opened by its id; a failure to start it is
	    		                    // only logged.
	    		                    page.openEditor(storage, "com.ralnonor.xmleditor.XMLEditor.dtd");
	    		                }
	    		                catch (PartInitException x) {
	    		    	            XMLPlugin.log(x);
	    		                }
	    		            }
	                    }
	    		    }
	    		    catch (UnsupportedEncodingException x) {
	    		    	XMLPlugin.log(x);
	    		    }
	    		    catch (IOException x) {
	    		    	XMLPlugin.log(x);
	    		    }
	    		}
			} finally {
			  // Released in finally so that no generator is kept between runs, even when run
			  // throws.
			  fGenerator = null;
			}
		}
	}

	/*
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		fSelection = selection;
		boolean enabled = false;
		if (fSelection instanceof ITextSelection && fEditor != null)
			enabled = fEditor.getEditorKind() == 0 && fEditor.isXml();
		action.setEnabled(enabled);
	}

	/**
	 * Error callback from the generator. It keeps only the latest message, overwriting any earlier
	 * one, and returns false.
	 */
	public boolean error(String message) {
		fError = message;
		return false;
	}
	
	public static XMLGenerateDTDAction getDelegate() {
		if (fDelegate == null)
			fDelegate = new XMLGenerateDTDAction();
		return fDelegate;
	}
	
}
