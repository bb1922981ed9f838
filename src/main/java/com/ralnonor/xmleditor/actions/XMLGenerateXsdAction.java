/*
 * Builds an XML Schema from the parse tree of the active XML editor and opens the result in a new
 * editor as unsaved, read-only content. setActiveEditor stores the editor, and selectionChanged
 * stores the selection and sets enablement. run needs both before it has an XMLDTDGenerator parse
 * the tree, with problems recorded through error into fError. It then writes a declaration, a
 * comment and the generator's schema as UTF-8 bytes, and the nested Storage class serves those
 * bytes as both storage and editor input.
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
 * Generate an XML schema from the document in an XML editor.
 */
public class XMLGenerateXsdAction
    implements IEditorActionDelegate, IErrorHandler
{
    /**
     * Null when the active part is not an XMLEditor; every entry point checks it.
     */
    private XMLEditor fEditor;
    private ISelection fSelection;
    /**
     * Holds the last message reported during a run; cleared before each parse.
     */
    private String fError;

    private static final String XSD_EXTENSION = ".xsd";

    /* (non-Javadoc)
     * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
     */
    public void setActiveEditor(IAction action, IEditorPart targetEditor)
    {
        // Keeps only XMLEditor instances; enablement is left for selectionChanged to set.
        if (targetEditor instanceof XMLEditor)
            fEditor = (XMLEditor) targetEditor;
        else
            fEditor = null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action)
    {
        // Guards against an editor cleared by setActiveEditor since the action was enabled.
        if (!(fSelection instanceof ITextSelection) || fEditor == null)
        	return;
        
        String name = fEditor.getEditorInput().getName();
        String editorName = name;

        String schemaName;
        
        // Swaps the last extension for .xsd: for data.xml n is 4, giving data.xsd; names with no
        // dot (n is -1) or only a leading dot (n is 0) keep the whole name and gain .xsd.
        int n = name.lastIndexOf('.');
        if (n > 0)
            schemaName = name.substring(0, n) + XSD_EXTENSION;
        else
            schemaName = name + XSD_EXTENSION;

        XMLDTDGenerator generator = new XMLDTDGenerator(this);
        
        // Reset so that only messages from this parse reach the dialog below.
        fError = null;
        String schema = generator.parseRoot(fEditor.getXMLTree().getRoot());
        
        // A recorded error is shown in a dialog, and the schema is still written and opened
        // afterwards.
        if (fError != null) {
            ErrorDialog.openError(fEditor.getViewer().getTextWidget().getShell(),
                Local.getString("Generate XML Schema"), 
                Local.getString("Error detected in XML document"),
                new Status(IStatus.ERROR, "com.ralnonor.xmleditor",
                2, fError, null));
        }

        IDocument document;
        
        // A missing document ends the run before anything is written, since its line delimiters
        // are needed.
        if ((document = fEditor.getDocument()) == null)
            return;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        try {
            // Matches the UTF-8 encoding named in the declaration.
            Writer writer = new OutputStreamWriter(baos, "UTF-8");

            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            
            final String[] delimiters = document.getLegalLineDelimiters();
            // Every generated line ends with the last legal delimiter the document reports.
            String nl = delimiters[delimiters.length - 1];
            writer.write(nl);
 
            writer.write("<!-- Generated from " + editorName + " by XMLBuddy -->" + nl);

            // Only a true result from printSchema leads to an editor; closing the writer
            // beforehand flushes its buffer into baos so toByteArray holds the whole text.
            if (generator.printSchema(writer, nl, schema)) {
                writer.close();
                byte[] bytes = baos.toByteArray();
                Storage storage = new Storage(bytes, schemaName, editorName);
        
                IWorkbenchPage page =
                    XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
    
                // Nothing is opened unless the window has an active page.
                if (page != null) {
                    try {
                        // Opens the bytes with the editor id for XSD files and logs any failure to
                        // create the editor.
                        page.openEditor(storage, "com.ralnonor.xmleditor.XMLEditor.xsd");
                    }
    
                    catch (PartInitException e) {
                        XMLPlugin.log(e);
                    }
                }
            }
        }

        catch (UnsupportedEncodingException e) {
            XMLPlugin.log(e);
        }
        catch (IOException e) {
            XMLPlugin.log(e);
		}
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection)
    {
        fSelection = selection;

        boolean enabled = false;
        if (selection instanceof ITextSelection && fEditor != null) {
            // Requires a text selection in an editor of kind 0 with isXml true, plus Config.pro()
            // returning true.
            enabled = fEditor.getEditorKind() == 0 &&
                fEditor.isXml();
        }

        action.setEnabled(Config.pro() && enabled);
    }

    /**
     * Record an error message.
     */
    public boolean error(String message)
    {
        // Later calls replace earlier messages, so the dialog shows only the last one.
        fError = message;

        return false;
    }

    /**
     * Read-only, in-memory editor input that returns itself as its own storage, so the workbench
     * can open generated bytes with no file behind them.
     */
    private static class Storage
    implements IStorage, IStorageEditorInput
    {
        private byte fBytes [];
        private String fName;
        private String fOldName;
        
        /**
         * Constructor.
         *
         * <p>Wraps read-only bytes for opening in an editor.
         * The original file name is used for the tool tip.</p>
         *
         * @param bytes         Encoded contents.
         * @param name          The file name with extension.
         * @param oldName       The original file name untouched.
         */
        public Storage(byte [] bytes, String name, String oldName)
        {
            fBytes = bytes;
            fName = name;
            fOldName = oldName;
        }

        /* (non-Javadoc)
         * @see org.eclipse.core.resources.IStorage#getContents()
         */
        public InputStream getContents() throws CoreException
        {
            // Each call builds a new stream over the same bytes, so the editor can read them
            // repeatedly.
            return new ByteArrayInputStream(fBytes);
        }

        /* (non-Javadoc)
         * @see org.eclipse.core.resources.IStorage#getFullPath()
         */
        public IPath getFullPath()
        {
            // No path, because the contents exist only in memory.
            return null;
        }

        /* (non-Javadoc)
         * @see org.eclipse.core.resources.IStorage#getName()
         */
        public String getName()
        {
            return fName;
        }

        /* (non-Javadoc)
         * @see org.eclipse.core.resources.IStorage#isReadOnly()
         */
        public boolean isReadOnly()
        {
            return true;
        }

        /* (non-Javadoc)
         * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
         */
        public Object getAdapter(Class adapter)
        {
            return null;
        }

        /* (non-Javadoc)
         * @see org.eclipse.ui.IEditorInput#exists()
         */
        public boolean exists()
        {
            // False because no resource backs the generated bytes.
            return false;
        }

        /* (non-Javadoc)
         * @see org.eclipse.ui.IEditorInput#getImageDescriptor()
         */
        public ImageDescriptor getImageDescriptor()
        {
            return null;
        }

        /* (non-Javadoc)
         * @see org.eclipse.ui.IEditorInput#getPersistable()
         */
        public IPersistableElement getPersistable()
        {
            // Null means the workbench cannot save this input and restore it later.
            return null;
        }

        /* (non-Javadoc)
         * @see org.eclipse.ui.IEditorInput#getToolTipText()
         */
        public String getToolTipText()
        {
            // The tool tip shows the source document's name rather than the schema's.
            return Local.format("Generated from {0}", fOldName);
        }

        /* (non-Javadoc)
         * @see org.eclipse.ui.IStorageEditorInput#getStorage()
         */
        public IStorage getStorage() throws CoreException
        {
            return this;
        }
    }

    /**
     * Shared delegate action, created on first use.
     */
    private static XMLGenerateDTDAction fDelegate;

    /**
     * Return the shared delegate action, creating it if needed.
     */
    public static XMLGenerateDTDAction getDelegate()
    {
        // Builds the shared XMLGenerateDTDAction on first use and hands back that same instance
        // afterwards.
        if (fDelegate == null)
            fDelegate = new XMLGenerateDTDAction();

        return fDelegate;
    }
}
