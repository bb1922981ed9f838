/*
 * Editor action that infers a RELAX NG compact schema from the XML document in the active
 * XMLEditor and opens it in an RNC editor as an in-memory input. The workbench callbacks record
 * the editor and the selection. selectionChanged enables the action only when Config.pro() holds
 * and the editor is of kind 0 with isXml true. run asks an XMLDTDGenerator for the schema text
 * built from the document root and reports any message the generator sent to error. It then writes
 * a header comment and the schema as UTF-8 bytes, and wraps them in the nested Storage.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;
import com.ralnonor.xml.parsers.IErrorHandler;
import com.ralnonor.xmleditor.Config;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.generators.XMLDTDGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * IEditorActionDelegate for generating RELAX NG compact syntax from XML.
 */
public class XMLGenerateRncAction implements IEditorActionDelegate, IErrorHandler {
	
    /**
     * Holds the generated RNC document as an in-memory file.
     */
	private static class Storage implements IStorage, IStorageEditorInput {
	    
	    /**
	     * Whole UTF-8 content of the generated schema, fixed at construction.
	     */
	    private byte[] fBytes;
	    private String fName;
	    /**
	     * Name of the source document, shown in the tooltip.
	     */
	    private String fOldName;
	    
	    public Storage(byte[] bytes, String name, String oldname) {
	        fBytes = bytes;
	        fName = name;
	        fOldName = oldname;
	    }
	    
        /**
         * Each call returns a new stream over the same bytes, so the content can be read any
         * number of times.
         */
        public InputStream getContents() throws CoreException {
            return new ByteArrayInputStream(fBytes);
        }

        /**
         * No workspace path, exists returning false and a null persistable mark the input as
         * having no backing resource, so the workbench does not save it for restoring.
         */
        public IPath getFullPath() {
            return null;
        }

        public String getName() {
            return fName;
        }

        public boolean isReadOnly() {
            return true;
        }

        /**
         * No adapters are offered for any type.
         */
        public Object getAdapter(Class adapter) {
            return null;
        }

        public boolean exists() {
            return false;
        }

        public ImageDescriptor getImageDescriptor() {
            return null;
        }

        public IPersistableElement getPersistable() {
            return null;
        }

        public String getToolTipText() {
            return Local.format("Generated from {0}", fOldName);
        }

        /**
         * The input is its own storage, which is how this IStorageEditorInput hands its bytes to
         * the editor.
         */
        public IStorage getStorage() throws CoreException {
            return this;
        }
	    
	}
	
	/**
	 * Editor and selection are recorded by the workbench callbacks; run needs both.
	 */
	private XMLEditor fEditor;
	private ISelection fSelection;
	/**
	 * Last message passed to error, reset before each generation.
	 */
	private String fError;
	
	/**
	 * Shared instance handed out by getDelegate; it is an XMLGenerateDTDAction, not an instance of
	 * this class.
	 */
	private static XMLGenerateDTDAction fDelegate;
	
	private static final String RNC_EXTENSION = ".rnc";

	public XMLGenerateRncAction() {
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
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		fSelection = selection;
		boolean enabled = false;
		if (fSelection instanceof ITextSelection && fEditor != null)
			enabled = fEditor.getEditorKind() == 0 && fEditor.isXml();
		// Besides the selection and editor checks, enablement also requires Config.pro().
		action.setEnabled(Config.pro() && enabled);
	}

	/*
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		
		String editorName;
		String rncName;
		String rncSchema;
		
		if (fSelection instanceof ITextSelection && fEditor != null) {
			editorName = fEditor.getEditorInput().getName();
			// Drops the last extension, so doc.xml gives doc.rnc, while a name with no dot or only
			// a leading dot just gets .rnc appended.
			int i = editorName.lastIndexOf('.');
			if (i > 0) {
				String base = editorName.substring(0, i);
				rncName = base + RNC_EXTENSION;
			}
			else {
				rncName = editorName + RNC_EXTENSION;
			}
			
			XMLDTDGenerator generator = new XMLDTDGenerator(this);
			fError = null;
			
			// The schema is built from the tree's root and returned as a string, which
			// printRncSchema writes out below.
			rncSchema = generator.parseRoot(fEditor.getXMLTree().getRoot(), true);
			// A message is shown in a dialog, but the schema is still written and opened.
			if (fError != null) {
		        Status status = new Status(IStatus.ERROR, "com.ralnonor.xmleditor", IStatus.WARNING, fError, null);
		        ErrorDialog.openError(fEditor.getViewer().getTextWidget().getShell(), 
		            Local.getString("Generate RELAX NG Compact Syntax"), Local.getString("Problem detected in XML document"), status);
			}
    		
    		IDocument document = fEditor.getDocument();
    		if (document != null) {
    		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		    try {
    		    	Writer writer = new OutputStreamWriter(baos, "UTF-8");
    		        String[] delimiters = document.getLegalLineDelimiters();
    		        String lineDelimiter = delimiters[delimiters.length-1];
    		        // The header is a compact-syntax comment line, ended with the document's last
    		        // legal line delimiter.
    		        writer.write("# Generated from " + editorName 
    		                + " by XMLBuddy" + lineDelimiter);
                    // Output is produced only when printRncSchema returns true. Closing the writer
                    // flushes it into baos before the bytes are taken.
                    if (generator.printRncSchema(writer, lineDelimiter, rncSchema)) {
    		    	    writer.close();
                        byte[] bytes = baos.toByteArray();
                        Storage storage = new Storage(bytes, rncName, editorName);
    		            IWorkbenchPage page = XMLPlugin.getDefault().getWorkbench()
    		                .getActiveWorkbenchWindow().getActivePage();
    		            if (page != null) {
    		                try {
    		                    // The RNC editor is opened by its id; a failure to start it is
    		                    // only logged.
    		                    page.openEditor(storage, "com.ralnonor.rnceditor.RNCEditor");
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
		}		
	}
	
	/**
	 * Error callback from the generator. It keeps the latest message, overwriting earlier ones,
	 * and returns false.
	 */
	public boolean error(String message) {
		fError = message;
		return false;
	}
	
	/**
	 * Creates the shared instance on first use and returns the same one on every later call.
	 */
	public static XMLGenerateDTDAction getDelegate() {
		if (fDelegate == null)
			fDelegate = new XMLGenerateDTDAction();
		return fDelegate;
	}
	
	
}
