/*
 * Converts the schema open in the active editor into another schema kind and opens each produced
 * file in a new editor for that kind. Each instance is fixed to one target kind by its
 * constructor, which also builds the set of source kinds it accepts. setActiveEditor and
 * selectionChanged enable the action only when Config.pro() holds and an adaptable editor of an
 * accepted kind is active. On run, an XML Schema source is first dumped to RELAX NG in memory.
 * That text is either the result, when the target is RELAX NG, or the input to
 * SchemaTranslatorShell, as is the editor's storage or the file at its URL for the other kinds.
 * Problems are shown in a blocking dialog, and the files produced are then opened.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.memio.MemFiles;
import com.ralnonor.memio.MemFiles.AuxFile;
import com.ralnonor.util.Local;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.Config;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.validate.ErrorCollector;
import com.ralnonor.xmleditor.validate.SchemaTranslatorShell;
import com.ralnonor.xmleditor.validate.XMLSchemaReaderShell;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class XMLConvertToAction implements IEditorActionDelegate {
    
    /**
     * Active editor as a BaseEditor adapter, set by setActiveEditor; it is null when the part is
     * not adaptable or gives no adapter, which keeps the action disabled.
     */
    BaseEditor editor = null;
    /**
     * Bit set of the editor kinds this action accepts as a source: the low five bits minus the
     * target kind's bit.
     */
    private int fromBits;
    private int toKind;
    
    /**
     * Class objects looked up once by name and cached in static fields shared by every instance; a
     * failed lookup is rethrown as NoClassDefFoundError.
     */
    static Class baseEditorClass;
    static Class storageClass;

    protected XMLConvertToAction(int toKind) {
        super();
        // every schema kind except the target one
        fromBits = 0x1f;
        
        int toBits = XMLConstants.kindToBit(toKind);
        // Clearing the target kind's bit means a schema already in the target kind is never
        // offered for conversion to itself.
        fromBits &= ~toBits;
        this.toKind = toKind;
    }

    /**
     * Resolves the BaseEditor adapter of the new editor and refreshes enablement from it at once.
     */
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        if (targetEditor instanceof IAdaptable) {
            Class adaptee;
            if (baseEditorClass != null) {
                adaptee = baseEditorClass;
            }
            else {
                try {
                    adaptee = Class.forName("com.ralnonor.xmleditor.BaseEditor");
                }
                catch (java.lang.ClassNotFoundException x) {
                    throw new NoClassDefFoundError(x.getMessage());
                }
                baseEditorClass = adaptee;
            }
            Object adapter = ((IAdaptable)targetEditor).getAdapter(adaptee);
            // A null adapter leaves editor null, and isEnabled then returns false.
            editor = (BaseEditor)adapter;
        }
        else {
            editor = null;
        }
        action.setEnabled(isEnabled());
    }
    
    /**
     * True only when Config.pro() holds, an editor is set and the editor's kind bit is one of
     * fromBits.
     */
    private boolean isEnabled() {
        return Config.pro() && editor != null 
            && (fromBits & XMLConstants.kindToBit(editor.getEditorKind())) != 0;
    }
    
    /**
     * Reads the XML Schema at the editor's URL through a walker. If the walker reports any error,
     * they are shown in a dialog and null is returned; otherwise the walker's dump is returned,
     * which convert treats as RELAX NG text.
     */
    private CharArrayWriter convertFromXsd() {
        CharArrayWriter fromSchema = null;
        XMLSchemaReaderShell xshell = new XMLSchemaReaderShell();
        IWalker walker = xshell.getWalkerForXsd(editor.getUrl()
                , editor.getResourceWatcherCallback());
        List errors = walker.getErrors();
        if (errors != null && errors.size() > 0) {
            showErrorDialog(ActionUtils.errorsToStatus(1, Local.getString("Translation from XML Schema to internal format failed"), errors));
        }
        else {
            fromSchema = xshell.dumpWalker(walker, null, true, 10);
        }
        return fromSchema;
    }

    public void run(IAction action) {
        // Rechecks the conditions behind enablement, so run does nothing if they no longer hold.
        if (Config.pro() && isEnabled()) {
            convert();
        }
    }
    
    private void convert() {
        int fromKind = editor.getEditorKind();
        String originalLocation = null;
        AuxFile[] auxFiles = (AuxFile[])null;
        // For an XML Schema source, fromKind becomes RELAX NG and the dump is held as one
        // in-memory file named after the editor URL with an rng extension; for example,
        // file:/a/b.xsd gives b.rng.
        if (fromKind == 4) {
            // XML Schema is first turned into RELAX NG
            CharArrayWriter schemaWriter = convertFromXsd();
            if (schemaWriter == null) {
                // A failed XML Schema read has already been reported, so conversion stops here.
                return;
            }
            fromKind = 2;
            MemFiles files1 = new MemFiles();
            originalLocation = deriveUri(editor.getUrl(), "rng");
            String name = getName(originalLocation);
            String encoding = "UTF-8";
            files1.addFile(name, schemaWriter, encoding);
            auxFiles = files1.getFiles();
        }
        Reader fromReader;
        SchemaTranslatorShell shell;
        String toUrl;
        // Skipped only for XML Schema to RELAX NG, where the dump already is the result; every
        // other case runs a translation step.
        if (auxFiles == null || toKind != 2) {
            // read directly from something
            if (auxFiles != null) {
                // The dumped RELAX NG becomes the translation input, and originalLocation stays
                // the derived .rng URI.
                AuxFile file = auxFiles[0];
                char[] data = file.getWriter().toCharArray();
                fromReader = new CharArrayReader(data);
                String encoding = file.getEncoding();
            }
            else {
                IEditorInput input = editor.getEditorInput();
                IStorage storage = null;
                Class storageCl;
                if (storageClass != null) {
                    storageCl = storageClass;
                }
                else {
                    try {
                        storageCl = Class.forName("org.eclipse.core.resources.IStorage");
                    }
                    catch (java.lang.ClassNotFoundException x) {
                        throw new NoClassDefFoundError(x.getMessage());
                    }
                    storageClass = storageCl;
                }                
                // An IStorage adapter means the content comes from the editor input. Its location
                // gets a memory: prefix, which deriveUri strips later.
                storage = (IStorage)input.getAdapter(storageCl);
                if (storage != null) {
                    originalLocation = "memory:" + editor.getEditorInput().getName();
                    try {
                        // IReaderStorage supplies characters directly. Other storages give bytes,
                        // decoded with the editor's encoding or with the platform default charset
                        // when that encoding name is unsupported.
                        if (storage instanceof IReaderStorage) {
                            fromReader = ((IReaderStorage)storage).getCharContents();
                        }
                        else {
                            InputStream is = storage.getContents();
                            String encoding = editor.getEncoding();
                            try {
                                fromReader = new InputStreamReader(is, encoding);
                            }
                            catch (UnsupportedEncodingException x) {
                                fromReader = new InputStreamReader(is);
                            }
                        }
                    }
                    catch (CoreException x) {
                        showErrorDialog(ActionUtils.makeErrorStatus(1, Local.format("Can''t make a reader for {0}", originalLocation), x));
                        return;
                    }
                }
                else {
                    // Without storage, the content is read from the editor's URL; a read failure
                    // is reported and ends the conversion.
                    originalLocation = editor.getUrl();
                    ExternalEntity entity = new ExternalEntity(null, null, originalLocation, 
                        DefaultDocumentReaderFactory.getFactory());
                    char[] data;
                    try {
                        data = entity.getContents();
                    }
                    catch (IOException x) {
                        showErrorDialog(ActionUtils.makeErrorStatus(1, Local.format("Can''t read {0}", originalLocation), x));
                        return;
                    }
                    fromReader = new CharArrayReader(data);
                    String encoding = editor.getEncoding();
                }
            }
            shell = new SchemaTranslatorShell();
            // The output URL swaps the source's last extension for the target kind's, as traced in
            // deriveUri.
            toUrl = deriveUri(originalLocation, XMLConstants.kindToExtension(toKind));
            ErrorCollector errors = new ErrorCollector();
            MemFiles files1 = new MemFiles();
            
            shell.translate(fromReader, originalLocation, fromKind, toUrl, toKind, errors, files1);
            // A maximum severity of 1 or below is titled as a warning and anything higher as a
            // failure. In both cases the files produced are still opened below.
            int severity = errors.getMaxSeverity();
            if (errors.getErrors().size() > 0) {
                showErrorDialog(ActionUtils.errorsToStatus(1, 
                        severity <= 1 ? 
                            Local.getString("Translation warning") : 
                            Local.getString("Translation failed")
                        , errors));
            }
            auxFiles = files1.getFiles();
        }
        // Files are opened last to first, so the editor for auxFiles[0] opens last and is the one
        // left active.
        for (int i = auxFiles.length - 1; i >= 0; i--) {
            AuxFile f = auxFiles[i];
            CharArrayWriter w = f.getWriter();
            String name = getName(f.getUri());
            Storage storage = new Storage(w.toCharArray(), name, name, f.getEncoding());
            IWorkbenchPage page = XMLPlugin.getDefault().getWorkbench()
                .getActiveWorkbenchWindow().getActivePage();
            // With no active page nothing is opened; an editor that fails to initialise is only
            // logged, and the loop goes on.
            if (page != null) {
                try {
                    page.openEditor(storage, XMLConstants.kindToId(toKind));
                }
                catch (PartInitException x) {
                    XMLPlugin.log(x);
                }
            }
        }
    }
    
    /**
     * The mask lets error, warning and info statuses all show. The dialog blocks until the user
     * dismisses it.
     */
    private void showErrorDialog(IStatus status) {
		ErrorDialog dialog = new ErrorDialog(editor.getSite().getShell()
		    , Local.getString("Convert Failed"), null, status, IStatus.ERROR | IStatus.WARNING | IStatus.INFO);
		dialog.setBlockOnOpen(true);
		dialog.open();
    }

    /**
     * Name part of getOutputUri; for example, file:/a/b.xsd with extension rng gives b.rng.
     */
    private String getOutputName() {
        return getName(getOutputUri());
    }
    
    private String getOutputUri() {
        return deriveUri(editor.getUrl(), XMLConstants.kindToExtension(toKind));
    }
    
    /**
     * Returns the text after the last slash, or the whole string when there is none. For example,
     * file:/a/b.rng gives b.rng, and a trailing slash gives an empty string.
     */
    public static String getName(String url) {
        String name;
        int i = url.lastIndexOf('/');
        if (i < 0) {
            name = url;
        }
        else {
            name = url.substring(i + 1);
        }
        return name;
    }
    
    /**
     * Strips a memory: prefix, then replaces the extension after the last dot when that dot
     * follows the last slash and is not at index 0; otherwise it appends one. With rng,
     * file:/a/b.xsd gives file:/a/b.rng, /a.b/c gives /a.b/c.rng and .hidden gives .hidden.rng.
     */
    public static String deriveUri(String baseUri, String extension) {
        String uri;
        if (baseUri.startsWith("memory:")) {
            baseUri = baseUri.substring("memory:".length());
        }
        int slash = baseUri.lastIndexOf('/');
        int dot = baseUri.lastIndexOf('.');
        if (dot > 0 && dot > slash) {
            uri = baseUri.substring(0, dot + 1) + extension;
        }
        else {
            uri = baseUri + '.' + extension;
        }
        return uri;
    }

    /**
     * Enablement depends only on the editor and the pro setting, so the selection itself is not
     * looked at.
     */
    public void selectionChanged(IAction action, ISelection selection) {
        action.setEnabled(isEnabled());
    }

}
