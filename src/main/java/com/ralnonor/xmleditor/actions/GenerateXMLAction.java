/*
 * Generates a sample XML document from the schema or DTD open in the active editor and opens it in
 * a new XML editor. run() reads the editor's URL into an IWalker and collects the declared
 * elements as namespace/local-name pairs. findDescendents then drops every element that appears as
 * a child of one of them, which leaves the likely document roots. GenerateXMLDialog lets the user
 * pick a root and options. A worker thread writes the document into a char buffer while a
 * CancelDialog is showing, then hands the characters back through the volatile fResultChars for
 * the UI thread to open.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;
import com.ralnonor.walker.IWalker;
import com.ralnonor.walker.IWalkerContext;
import com.ralnonor.walker.gen.GenerateXMLResult;
import com.ralnonor.walker.gen.IXMLGenerator;
import com.ralnonor.xml.io.IDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.notes.Name;
import com.ralnonor.xmleditor.resources.PluginFactoryExtension;
import com.ralnonor.xmleditor.validate.XMLSchemaReaderShell;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * Implements the action for generating a XML instance from a schema.
 */
public class GenerateXMLAction extends Action
                               implements IEditorActionDelegate  {
    /**
     * Target editor; null when there is no suitable editor. setEditor accepts only kinds 1 to 4,
     * but setActiveEditor stores any adapted BaseEditor, so isEnabled does the final check.
     */
    private BaseEditor              fEditor;
    /**
     * Written by the generator thread through setResult and read by the UI thread after the cancel
     * dialog returns; volatile so the UI thread sees the worker's write.
     */
    private volatile    char[]      fResultChars;
    /**
     * Created fresh on each run; the worker's finally block closes it, which ends the wait on the
     * UI thread.
     */
    private             CancelDialog    cancelDialog;

    /**
     * Fully qualified name of the generator class, loaded through the plugin on the worker thread
     * and cast to IXMLGenerator.
     */
    private static final String XML_GENERATOR 
            = "com.thaiopensource.relaxng.impl.XMLGenerator";

    /** Creates the action for the given editor. 
     */
    public GenerateXMLAction (BaseEditor editor) {
        super (Local.getString("Generate XML Instance..."));

        setEditor (editor);
    }

    /** Creates an action delegate. Call setEditor before this can be used.
     */
    public GenerateXMLAction() {
        super (Local.getString("Generate XML Instance..."));

        fEditor = null;
    }

    /** Sets the editor for this action delegate. 
      * This action only works with schema editors.
      */
    public void setEditor (BaseEditor editor) {
        // Editor kinds 1 to 4 are kept; any other kind leaves the action with no editor, so
        // isEnabled returns false.
        switch (editor.getEditorKind()) {
            case 1 :
            case 2 :
            case 3 :
            case 4 :
                fEditor = editor;
                break;

            default :
                fEditor = null;
                break;
        }
    }

    /** Returns true if the action is currently applicable to the editor.
      */
    public boolean isEnabled() {
        // Enabled only when there is an editor whose kind is neither 0 nor 6.
        if (fEditor != null) {
            int kind = fEditor.getEditorKind();

            if (kind == 6)
                return false;

            if (  kind == 0)
                return false;

            return true;
        }
        else
            return false;
    }

    /** Executes the action.
      * A running generation process can be stopped with the cancel dialog.
      */
    public void run() {
        int kind = fEditor.getEditorKind();
        // Kind 1 is treated as a DTD: it picks the wording of error messages, adds a DOCTYPE line
        // and is passed on to the generator and the dialog.
        boolean isDTD = kind == 1;
        String rulesType = isDTD?"DTD":"schema";

        // Get the schema as a node tree, starting from the editor
        IDocumentReaderFactory factory = PluginFactoryExtension.getFactory();
        ExternalEntity entity
            = new ExternalEntity (null, null, fEditor.getUrl(), factory);
        XMLSchemaReaderShell reader = new XMLSchemaReaderShell();
        // The editor kind tells the reader how to parse the file at the editor's URL.
        IWalker wkr = reader.readSchema (entity,
                                         fEditor.getEditorKind());
        if (wkr == null) {
            error (Local.format("Couldn''t read {0}", rulesType));
            return;
        }

        // Errors are reported but do not stop generation; only an unreadable file or a missing
        // root element ends the action.
        if (wkr.hasErrors())
            error (Local.format("Errors in {0}", rulesType));

        // Get a sorted list of root elements
        String[] context = wkr.getElements();
        // getElements returns a flat array of pairs, namespace at even indexes and local name at
        // odd ones; an empty array means nothing can be generated.
        if (context.length == 0) {
            error (Local.format
                    ("There are no valid root elements in this {0}",
                     rulesType));
            return;
        }

        boolean hasNs = false;
        HashSet names = new HashSet();

        // Walks only the odd indexes to collect local names for the dialog. For {"", "a", "urn:x",
        // "b"} this gives names {a, b} and sets hasNs because "urn:x" is not empty. The same local
        // name in two namespaces appears once in the list.
        for (int i = 1; i < context.length; i += 2) {
            names.add (context[i]);

            if (context[i-1].length() > 0) hasNs = true;
        }

        String[] namesArray = (String[]) names.toArray 
                                    (new String[names.size()]);
        Arrays.sort (namesArray);


        // Collect the root elements as namespace/local name pairs.
        HashSet conddupes = new HashSet();
        HashSet rootElements = new HashSet();
        int i = 0;              // context[i] == namespace
        // Steps through the same array two entries at a time; the two i++ run left to right, so
        // the namespace comes first. rootElements keeps every pair, and conddupes is later reduced
        // to the candidates that no other element contains.
        while ( i < context.length ) {
            Name nmName = new Name (context[i++], context[i++]);
            conddupes.add (nmName);
            rootElements.add (nmName);
        }

        // Determine which are the top level elements by iterating over all
        // elements, marking those that are third-level.
        {
            HashSet thirdLevelElements = new HashSet();
            HashSet pending = new HashSet();
            HashMap cache = new HashMap();
            for (Iterator iter=rootElements.iterator(); iter.hasNext(); ) {
                Name nm = (Name) iter.next();

                // Each root search starts from the walker's root context, so an earlier search
                // cannot leave the walker positioned inside another element.
                wkr.setRootContext();
                findDescendents (nm, wkr, cache, rootElements, thirdLevelElements, pending);
            }
            // Removes every element found as a child of some candidate. If the roots are {a, b}
            // and a contains b, only a remains as a default.
            conddupes.removeAll (thirdLevelElements);
        }

        // Unfortunately, there may be other top level elements that
        // cause cycles from the real ones to the child trees. To sort
        // this would require more sophisticated analysis, so for now,
        // let the user choose.

        // Get the document element name
        GenerateXMLDialog dlg;

        {
            Name firstItem = null;
            // Takes the first remaining candidate in HashSet iteration order as the suggested
            // default. It stays null when every candidate was removed, and then the dialog starts
            // with no selection.
            for (Iterator iter = conddupes.iterator(); iter.hasNext(); ) {
                Name nm = (Name) iter.next();

                if (firstItem == null)
                    firstItem = nm;
            }

            dlg = new GenerateXMLDialog 
                (fEditor.getViewer().getTextWidget().getShell(),
                Local.getString("Generate XML instance"),
                new RGB(255, 255, 255), isDTD, hasNs, 
                namesArray,
                firstItem!=null?firstItem.localname:null);
        }

        // A null result means the user cancelled the options dialog.
        GenerateXMLResult doc = dlg.show();
        if (doc == null) return;  // Cancelled dialog

        // Find the Name for the chosen root element
        Name docName = null;
        // Maps the chosen local name back to a namespace/local-name pair. If several namespaces
        // share that local name, the first one met in set order wins.
        for (Iterator iter = rootElements.iterator(); iter.hasNext(); ) {
            Name nm = (Name) iter.next();
            if (nm.localname.equals (doc.rootName)) {
                docName = nm;
                break;
            }
        }

        boolean xmlFileIsDTD = isDTD;

        // Save the URL and kind for the generator thread
        int xmlFileKind = kind;
        String xmlFileUrl = fEditor.getUrl();

        // Name for the generated document
        String fullOldPath = xmlFileUrl;
        // namePath names the source in the generated comment and in Storage; namePathNew is the
        // file name given to the new document.
        String namePath = ActionUtils.getName (fullOldPath);
        String namePathNew = ActionUtils.replaceExtension (namePath, "xml");

        cancelDialog = new CancelDialog
            (XMLPlugin.getDefault().getWorkbench()
             .getActiveWorkbenchWindow().getShell(),
             Local.getString("Generate XML"),
             Local.getString("Generating..."),
             3000L);

        // Generation runs on a separate thread so that it can be
        // cancelled from the dialog.
        final Name fFinalDocName = docName;
        // Final copies so that the anonymous Runnable below can capture these values.
        final IWalker fWkr = wkr;
        final String fNamePathNew = namePathNew;
        final String fXmlFileUrl = xmlFileUrl;
        final boolean fXmlFileIsDTD = xmlFileIsDTD;
        final int fXmlFileKind = xmlFileKind;
        final GenerateXMLResult fDoc = doc;
        final String fNamePath = namePath;

        final Runnable r = new Runnable() {
            public void run() {
                try {
                    IXMLGenerator gen;
                    // Any failure here, including a ClassCastException from a class that is not an
                    // IXMLGenerator, is caught below and logged, and then no document is opened.
                    gen = (IXMLGenerator) XMLPlugin.getDefault()
                        .loadInternalClass (XML_GENERATOR);

                    CharArrayWriter caw = new CharArrayWriter();   
                    PrintWriter pw = new PrintWriter (caw);       

                    // The header is written before the generated body: an XML declaration, a
                    // comment naming the source, and a DOCTYPE whose system identifier is the
                    // editor URL when the source is a DTD.
                    pw.println ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                    pw.print   ("<!-- ");
                    pw.print   (Local.format("Generated from {0} by XMLBuddy",
                                           fNamePath));
                    pw.println  ("-->");
                    if ( fXmlFileIsDTD ) {
                        pw.println ("<!DOCTYPE " + fFinalDocName.localname 
                                     + " SYSTEM \"" + fXmlFileUrl + "\">");
                    }

                    String[] attributes = null;
                    // For editor kind 4 the root gets name/value pairs that point an instance
                    // parser at the schema. With namespace "urn:x" and URL "file:/s.xsd" this
                    // gives xsi:schemaLocation="urn:x file:/s.xsd"; with an empty namespace it
                    // gives xsi:noNamespaceSchemaLocation instead.
                    if ( fXmlFileKind == 4 ) {
                        attributes = new String[4];
                        if ( fFinalDocName.namespace.length() == 0 ) {
                            attributes[0] = "xsi:noNamespaceSchemaLocation";
                            attributes[1] = fXmlFileUrl;
                        }
                        else {
                            attributes[0] = "xsi:schemaLocation";
                            attributes[1] = fFinalDocName.namespace + " "
                                          + fXmlFileUrl;
                        }
                        // Declares the xsi prefix that the schema-location attribute above uses.
                        attributes[2] = "xmlns:xsi";
                        attributes[3] = "http://www.w3.org/2001/XMLSchema-instance";
                    }

                    // Layout settings are read from the editor so the output matches its tab and
                    // wrap preferences; the flag after the print writer is false only for DTD
                    // sources.
                    gen.generate (fFinalDocName.namespace, fFinalDocName.localname,
                              attributes,
                              fDoc, fWkr, pw, !fXmlFileIsDTD,
                              fEditor.getTabWidth(),
                              fEditor.getSpacesForTabs(),
                              fEditor.getWrapMargin(),
                              5000);

                    // Closing flushes the PrintWriter so the CharArrayWriter holds all the output
                    // before it is copied.
                    pw.close();

                    char[] chrs = caw.toCharArray();
                    setResult( chrs );
                }
                catch ( Exception ex ) {
                    XMLPlugin.log( ex );
                }
                catch ( Error err ) {
                    // Errors are rethrown rather than logged, but the finally block still runs.
                    throw err;
                }
                finally {
                    // Closing here in every case lets the UI thread continue once generation ends,
                    // whether it succeeded or failed.
                    cancelDialog.close();
                }
            }
        };

        Thread thr = new Thread(r);
        thr.setName ("XML generator");
        // Clears any earlier result before the thread starts, so a failed run cannot open stale
        // output.
        setResult( null );
        thr.start();
        // The generator closes this dialog when it finishes; the user can also close it early to
        // cancel.
        cancelDialog.open();

        // Stop the generator if the dialog was cancelled
        thr.stop();

        // Open the generated document in an XML editor
        if ( fResultChars != null ) {
            try {
                // Wraps the generated characters as UTF-8 storage named after the source file, so
                // the editor can open a document that has not been saved.
                Storage stg = new Storage(fResultChars, 
                                          fNamePathNew, 
                                          namePath, "UTF-8");
                IWorkbenchPage pg =
                    XMLPlugin
                    .getDefault()
                    .getWorkbench()
                    .getActiveWorkbenchWindow()
                    .getActivePage();

                // With no active page the result is dropped without notice.
                if ( pg != null ) {
	                try {
	                    pg.openEditor(stg, "com.ralnonor.xmleditor.XMLEditor");
	                }
	                catch (PartInitException e) {
	                    XMLPlugin.log (e);
	                }
                }
            }
            finally { 
                // Cleared in every case so that a later run starts with no result.
                fResultChars = null;
            }
        }

    }

    /**
     * Called by the worker thread; the volatile field makes the value visible to the UI thread.
     */
    void setResult (char[] arg) { fResultChars = arg; }

    /**
     * Depth-first walk of the child elements of node. It adds every child it sees to thirdLevels
     * and caches the set of descendants collected for each node it accepts. A child that is itself
     * in topLevels is marked but not entered, because the outer loop in run walks it separately.
     */
    private void findDescendents (Name node, IWalker wkr, 
                            HashMap cache,
                            HashSet topLevels,
                            HashSet thirdLevels,
                            HashSet pending) {

        // pending holds the nodes on the current recursion path; returning here stops recursive
        // content models from looping forever.
        if ( pending.contains (node) ) return;

        pending.add (node);

        // The walker is moved into each element, so its context is saved here and restored below
        // to leave the caller's position unchanged.
        IWalkerContext old = wkr.getContext();

        // If the walker rejects the element in the current context, nothing is marked or cached
        // for it.
        if ( wkr.acceptElement (node.namespace, node.localname, node.localname) ) {
            wkr.skipAttributes();

            String[] context2 = wkr.getElements();

            HashSet descences = new HashSet();

            // Children come back as the same namespace/local-name pairs as in run.
            for (int i = 0; i < context2.length; i += 2) {
                Name child = new Name (context2[i], context2[i+1]);

                thirdLevels.add (child);

                descences.add (child);

                // A cached child adds its known descendants without another walk; an uncached one
                // that is not top level is walked recursively.
                HashSet childList = (HashSet) cache.get (child);
                if ( childList != null ) {
                    descences.addAll (childList);
                }
                else
                if ( ! topLevels.contains (child) ) {
                    findDescendents (child, wkr, cache, topLevels, thirdLevels, pending);
                }
            }

            cache.put (node, descences);
        }

        wkr.setContext (old);

        // The node leaves the path here; it may be reached again through another parent and will
        // then use the cache.
        pending.remove (node);
    }


    /**
     * Shows msg in an error dialog over the editor's shell, using status code 1.
     */
    private void error (String msg) {
        ErrorDialog.openError (fEditor.getViewer().getTextWidget().getShell(),
            Local.getString("Generate XML instance"), null, ActionUtils.makeErrorStatus (1, msg));
    }

    /// --- Action --- ///

    /** Tracks the active editor. */
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        // Only IAdaptable editors are asked for a BaseEditor adapter; any other part clears the
        // editor.
        if ( targetEditor instanceof IAdaptable ) {
            try {
                // The BaseEditor class object is loaded once by name and then shared by every
                // instance through the static field.
                if ( editorClass == null ) {
                    editorClass = Class.forName("com.ralnonor.xmleditor.BaseEditor");
                }

                fEditor = (BaseEditor) ((IAdaptable)targetEditor).getAdapter(editorClass);
            }
            catch ( ClassNotFoundException e ) {
                // Converts the checked exception into an Error because this method cannot throw
                // checked exceptions.
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        else {
            fEditor = null;
        }

        // The action's enabled state follows isEnabled, which filters by editor kind.
        action.setEnabled (isEnabled());
    }

    static Class       editorClass;

    /**
     * Delegate entry point; runs the same generation as the standalone action.
     */
    public void run(IAction action) {
        run(); 
    }

    /** Ignored, enable is based on the editor
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }

}
