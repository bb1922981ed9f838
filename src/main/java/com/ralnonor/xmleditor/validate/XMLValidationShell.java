/*
 * Validates the editor's text and turns the errors it collects into workspace markers on the
 * edited file. backgroundValidate maps the editor kind and DTD parameters to a document kind. It
 * then passes the text to a Xerces-based schema, schema-document or DTD validator, or to the Jing
 * validator, and each of these writes into the shared fCleanErrors collector, while the XML Schema
 * paths also set fWalker. showValidateErrors must run afterwards: it clears the file's markers and
 * creates one marker per collected error, placed by tab-expanded column for RNC editors or through
 * the XML tree node at the error offset otherwise. Helper methods rewrite or insert a DOCTYPE
 * external id before DTD validation.
 */
package com.ralnonor.xmleditor.validate;

import com.ralnonor.rnceditor.RNCEditor;
import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.DefaultLocatorInfo;
import com.ralnonor.xml.LocatorInfo;
import com.ralnonor.xml.Util;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.io.IDocumentReaderFactory;
import com.ralnonor.xml.schema.IExternalEntity;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.DTDParams;
import com.ralnonor.xmleditor.IOutlineTree;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.preferences.XMLSchemaSettings;
import com.ralnonor.xmleditor.resources.PluginFactoryExtension;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * XMLEditor validation shell. This class knows which validator to use and what
 * parameters to pass, how to obtain them, and how to mark errors in the editor.
 */
public class XMLValidationShell {
    /**
     * Walker returned by the XML Schema validation paths and exposed through getWalker; the Jing
     * and DTD paths leave it as it was, so it can still hold the result of an earlier run.
     */
    private IWalker fWalker;

    /**
     * Validator classes are named as strings and obtained through XMLPlugin at run time, then cast
     * to JingValidator, XercesValidator or SchemaValidator where they are used.
     */
    public static final String XERCES_VALIDATOR_CLASS =
        "com.ralnonor.xmleditor.xerces.DTDValidator";
    public static final String JING_VALIDATOR_CLASS =
        "com.ralnonor.xmleditor.xerces.RelaxNGValidator";
    public static final String XERCES_SCHEMA_VALIDATOR_CLASS =
        "com.ralnonor.xmleditor.xerces.XercesSchemaValidator";
 
    private ErrorCollector fCleanErrors;  // parser won't know the file we 
                                          // are dealing with - so collect errors
                                          // for processing later
    private boolean fBackground;          // background validation
    /**
     * Set in doShowValidateErrors when the editor is not an RNC editor; addXmlError reads its XML
     * tree to find the node at an error offset.
     */
    private XMLEditor fXMLEditor;
    /**
     * Supplies the document, the editor input and the viewer; it is null for background instances
     * until showValidateErrors passes an editor in.
     */
    private BaseEditor fEditor;
    private RNCEditor fRNCEditor;

    /**
     * Target of every marker created here; set from the editor input in doShowValidateErrors and
     * left unchanged when the input is not a file.
     */
    private IFile fFile;

    /**
     * Document kinds produced by convertToKind; each value is also an index into jingKinds, so the
     * order and the 0..13 range must stay in step with that table.
     */
    private static final int RNC_DOC = 0;
    private static final int RNC_SCH = 1;
    private static final int RNG_DOC = 2;
    private static final int RNG_SCH = 3;
    private static final int XSD_DOC = 4;
    private static final int XSD_SCH = 5;
    private static final int NRL_DOC = 6;
    private static final int NRL_SCH = 7;
    private static final int DTD_DOC = 8;
    private static final int DTD_SCH = 9;
    private static final int XSE_DOC = 10;
    private static final int NON_DOC = 11;
    private static final int XSL_DOC = 12;
    private static final int UNK_DOC = 13;
    /**
     * One entry per document kind (14 entries for kinds 0 to 13); jingValidate reads its initial
     * Jing kind from here, and some of its branches then overwrite it.
     */
    private static final int [] jingKinds = {1, 1, 0, 0, 2, 2, 3, 3, 
                                             10, 10, 10, 10, 0, 10};
    /**
     * Constructor. Create instance of validation shell associated with the
     * supplied editor
     * @param editor The editor
     * @param lightWeight Background validation
     */
    private XMLValidationShell(BaseEditor editor, boolean lightWeight) {
        // fBackground decides the marker type and is consulted by setSeverity; it cannot change
        // after construction.
        fBackground = lightWeight;
        fEditor = editor;
    }
    /**
     * Background version
     */
    public XMLValidationShell() {
        // Background instances have no editor, so only the parameter-taking backgroundValidate
        // works until showValidateErrors supplies one; validate and clear need fEditor.
        this(null, true);
    }
    /**
     * Explicit version
     */
    public XMLValidationShell(BaseEditor editor) {
        this(editor, false);        
    }
    /**
     * Start a validation
     */
    public void validate() {
        // Collects errors first, then replaces the markers; fEditor must be non-null here, which
        // only the editor-taking constructor guarantees.
        backgroundValidate(fEditor);
        showValidateErrors(fEditor);
    }
    /**
     * Perform background validation
     * @param editor The editor
     */
    private void backgroundValidate(BaseEditor editor) {
        // Gathers every input from the editor so the overload below can also be called without
        // one; the doctype contents come from the outline tree root.
        IOutlineTree root = editor.getOutlineTree();
        backgroundValidate(editor.getEditorKind(),
            editor.getDTDParams(),
            editor.getUrl(),
            editor.getDocument().get(),
            editor.getEncoding(),
            root,
            root.getDoctypeContents(true),
            editor.getResourceWatcherCallback());                  
    }
    /**
     * Convert editor kind to document kind allowing for the presence of dtd.
     */
    private int convertToKind(int kind, DTDParams params) {
        // For editor kind 0 the document kind comes from the flags, tested in the order auto,
        // trnc, trng, txsd and falling back to DTD; for example trnc and txsd both set give
        // RNC_DOC. Editor kinds 1, 2, 3, 4 and 6 map straight to a fixed kind, and any other value
        // gives UNK_DOC.
        int ret;
        switch (kind) {
        case 0:
            if (params.auto)
                ret = NON_DOC;
            else if (params.trnc)
                ret = RNC_DOC;
            else if (params.trng)
                ret = RNG_DOC;
            else if (params.txsd)
                ret = XSD_DOC;
            else 
                ret = DTD_DOC;
            break;
        case 1:
            ret = DTD_SCH;
            break;
        case 2:
            ret = RNG_SCH;
            break;
        case 3:
            ret = RNC_SCH;
            break;
        case 4:
            ret = XSD_SCH;
            break;
        case 6:
            ret = XSL_DOC;
            break;
        // UNK_DOC matches no case in backgroundValidate, so such editors are not validated and
        // fCleanErrors stays empty.
        default: 
            ret = UNK_DOC;
        }
        return ret;
    }
                                  
    /**
     * Perform background validation
     * @param kind The editor kind
     * @param params DTD validation parameters
     * @param url Url of file
     * @param text Contents of the editor
     * @param encoding Encoding of contents
     * @param outlines Outline tree root
     * @param doctype Contents of DOCTYPE or empty string        
     * @param callback ResourceWatcher callback   
     */
    public void backgroundValidate(
            int kind, 
            DTDParams params, 
            String url, 
            String text, 
            String encoding, 
            IOutlineTree outlines,                  
            String doctype,
            ResourceWatcherCallback callback) {
        
        int useKind = convertToKind(kind, params);
        // A fresh collector on every run, so showValidateErrors only reports errors from the most
        // recent validation.
        fCleanErrors = new ErrorCollector();
        switch (useKind) {
        case XSD_DOC:
            xercesParseAndValidate(useKind, 
                    params, 
                    url, 
                    text, 
                    encoding, 
                    outlines, 
                    doctype,
                    callback);           
            break;
        case XSD_SCH: {
            xercesParseAndValidateSchema(useKind, 
                    params, 
                    url, 
                    text, 
                    encoding, 
                    outlines, 
                    doctype,
                    callback);           
            // After the schema itself is checked, a walker for the XML Schema vocabulary is built
            // with its own collector, whose errors never reach the markers. It becomes fWalker if
            // the schema validator returned none; otherwise it is added under the XML Schema
            // namespace, unless it is null or an EmptyWalker.
            XMLSchemaReaderShell xsrs = new XMLSchemaReaderShell();
            IWalker w = xsrs.getXsdSchemaWalker(new ErrorCollector(), callback);
            if (fWalker == null)
                fWalker = w;
            else if (w != null && !(w instanceof EmptyWalker))
                fWalker.addWalker("http://www.w3.org/2001/XMLSchema", w);
            break;
                  }
        case XSE_DOC:
        case DTD_DOC:
        case DTD_SCH:
        case NON_DOC:
            // xercesValidate only treats DTD_SCH specially; DTD_DOC and NON_DOC take the same
            // document path there.
            xercesValidate(useKind, 
                    params, 
                    url, 
                    text, 
                    encoding, 
                    outlines,               
                    doctype,
                    callback);
            break;
        case RNG_DOC:
        case RNC_DOC:
        case RNG_SCH:
        case RNC_SCH:
        case XSL_DOC:
            // The Jing path needs no outline tree or doctype, only the text, url, encoding and
            // parameters.
            jingValidate(useKind, 
                    params, 
                    url, 
                    text, 
                    encoding, 
                    callback);
        }       
    }
    
    /**
     * @param docKind The kind of document
     * @param params DTD validation parameters
     * @param url Url of file
     * @param text Contents of the editor
     * @param encoding Encoding of contents
     * @param callback ResourceWatcher callback
     */
    private void jingValidate(
            int docKind, 
            DTDParams params, 
            String url, 
            String text,
            String encoding,
            ResourceWatcherCallback callback) {
        // The factory supplies readers used to load an external schema in the document branch.
        IDocumentReaderFactory f = PluginFactoryExtension.getFactory();                 
        // Default Jing kind for this document kind; the RNC schema and bundled-schema branches
        // below override it.
        int kind = jingKinds[docKind]; 
        JingValidator validator;
        String schemaUrl;
        String schemaEncoding;
        Reader schemaReader, docReader;
        String docUrl, docEncoding;
        // An RNC schema is compiled as the schema with no instance document; unless params.prim is
        // set, the kind becomes 4 instead of the table value.
        if (docKind == RNC_SCH) {
            if (!params.prim) {
                kind = 4;
            }
            schemaUrl = url;
            schemaEncoding = encoding;
            schemaReader = new StringReader(text);
            docUrl = null;
            docReader = null;
            docEncoding = null;                   
        } else if (docKind == RNG_SCH || docKind == XSD_SCH || docKind == XSL_DOC) {
            // XSL documents, and RNG or XSD schemas when params.prim is off, are checked as
            // instance documents against a schema bundled next to this class: relaxng.rng,
            // xslt.rnc or xsd.rng depending on the kind. The bundled schema is read as UTF-8, and
            // the kind becomes 1 for XSL and 0 otherwise.
            if (docKind == XSL_DOC || !params.prim) {               
                URL rngUrl = 
                    getClass().getResource(docKind == RNG_SCH ? "relaxng.rng" :
                        docKind == XSL_DOC ? "xslt.rnc" : "xsd.rng");
                schemaUrl = rngUrl.toExternalForm(); 
                try {
                    schemaReader = new java.io.InputStreamReader(rngUrl.openStream());
                } catch (IOException e) {
                    cantReadSchemaError(url, e);
                    return;                   
                }
                schemaEncoding = "UTF-8";
                docUrl = url;
                docReader = new StringReader(text);
                docEncoding = encoding;
                kind = docKind == XSL_DOC ? 1 : 0;
            }
            else {
                // With params.prim set, an RNG or XSD schema is passed only as the schema, like
                // the RNC branch but keeping the table kind.
                schemaUrl = url;
                schemaEncoding = encoding;
                schemaReader = new StringReader(text);
                docUrl = null;
                docReader = null;
                docEncoding = null;     
            }
                       
        } else {
            // document - get schema and validate it
            String schemaUrlWithPossibleX[] = Util.xmlListToArray(params.url);
            String useSchemaUrl;
            // params.url may hold a list: a single item is used as is, with two or more items the
            // second is taken, and an empty list falls back to the raw params.url string.
            if (schemaUrlWithPossibleX.length == 1) {
                useSchemaUrl = schemaUrlWithPossibleX[0];
            } else if (schemaUrlWithPossibleX.length > 1) {
                useSchemaUrl = schemaUrlWithPossibleX[1]; // possible path 
            } else {
                useSchemaUrl = params.url;               
            }
            
            IExternalEntity entity = new ExternalEntity(null, null, url, f);
            IExternalEntity loadedEntity = entity.getEntity(null, useSchemaUrl);
            char[] contents;
            try {
                contents = loadedEntity.getContents();
            } catch (IOException e) {
                cantReadSchemaError(url, e);
                return;
            } 
            // The schema url passed on is made absolute against the document url, and its encoding
            // is null because the contents are already characters.
            schemaUrl = Misc.getAbsUrl(url, useSchemaUrl);
            schemaEncoding = null;
            schemaReader = new java.io.CharArrayReader(contents);
            docUrl = url;
            docReader = new StringReader(text);
            docEncoding = encoding;           
        }           
        validator =
            (JingValidator)XMLPlugin
                .getDefault()
                .getValidator(JING_VALIDATOR_CLASS);
        // restore is in a finally block, so it runs even when validate throws.
        ParserContext parserContext = new ParserContext();
        try {           
            validator.validate(schemaUrl, schemaReader, 
                schemaEncoding, kind, docUrl, docReader, docEncoding,  
                fCleanErrors, callback); 
        
        } finally {
            parserContext.restore();
        }
    }
    private void cantReadSchemaError(String url, IOException e) {
        DefaultLocatorInfo errorLocator = new DefaultLocatorInfo (null, 
                url, 1, 0);
        fCleanErrors.error(3, 
                Local.format("Can''t read schema: {0} - {1}", 
                        url, e.toString()), errorLocator );
    }
    /**
     * @param kind Document of schema kind
     * @param params DTD validation parameters
     * @param url Url of file
     * @param text Contents of the editor
     * @param encoding Encoding of contents
     * @param outlines Outline tree root
     * @param doctype Contents of DOCTYPE or empty string
     * @param callback ResourceWatcher callback
     */
    private void xercesParseAndValidate(
        int kind,
        DTDParams params,
        String url,
        String text,
        String encoding,
        IOutlineTree outlines,              
        String doctype,
        ResourceWatcherCallback callback) {
        StringReader reader = new StringReader(text);
        
        // Create namespace map for attributes 
        // and possible nonamespace schema  
        String[] nmap = getNsMap();
        String nxsd = params.nxsd ? params.url : null;
        SchemaValidator validator = 
            (SchemaValidator)XMLPlugin
                .getDefault()
                .loadInternalClass(XERCES_SCHEMA_VALIDATOR_CLASS);
        // The last flag is true when any of exsd, nxsd or txsd is set; the returned walker
        // replaces fWalker.
        fWalker = validator.validate(
                url,
                reader,
                nmap,
                nxsd,
                fCleanErrors, params.exsd | params.nxsd | params.txsd,
                callback);        
    }
    /**
     * @param kind Document of schema kind
     * @param params DTD validation parameters
     * @param url Url of file
     * @param text Contents of the editor
     * @param encoding Encoding of contents
     * @param outlines Outline tree root
     * @param doctype Contents of DOCTYPE or empty string
     * @param callback ResourceWatcher callback
     */
    private void xercesParseAndValidateSchema(
        int kind,
        DTDParams params,
        String url,
        String text,
        String encoding,
        IOutlineTree outlines,                  
        String doctype,
        ResourceWatcherCallback callback) {
        StringReader reader = new StringReader(text);
        
        // Create namespace map for attributes
        // and possible nonamespace xsd 
        String[] nmap = getNsMap();
        String nxsd = params.nxsd ? params.url : null;
        SchemaValidator validator =
            (SchemaValidator)XMLPlugin
                .getDefault()
                .loadInternalClass(XERCES_SCHEMA_VALIDATOR_CLASS);
        // Same inputs as document validation, but the text is checked as a schema; the returned
        // walker replaces fWalker before backgroundValidate may merge the XSD walker into it.
        fWalker = validator.validateSchema(
                url,
                reader,
                nmap,
                nxsd,
                fCleanErrors,
                callback);        
    }
    /**
     * Builds a flat array of triples from the settings rows, each read as three strings. A row is
     * used only when its first cell is empty or starts with "$" and its second and third cells are
     * non-empty. The triple is the second cell, the third cell, and the first cell without its "$"
     * (or "" when it was empty). For example, {"$urn:a","p","s"} gives "p","s","urn:a", while
     * {"x","p","s"} is skipped.
     */
    private String[] getNsMap() {
        XMLSchemaSettings settings = 
            new XMLSchemaSettings("com.ralnonor.xmleditor.xsd");
        ArrayList matchRows = settings.getMatchRows();
        // Sized for the case where every row is kept; the copy below trims it to the triples
        // actually written.
        String rows[] = new String[matchRows.size() * 3];
        int i = 0;        
        for(Iterator it = matchRows.iterator(); it.hasNext(); ) {           
            String row[] = (String[])it.next();
            boolean actualURI = row[0].startsWith("$");
            if (row[0].length() != 0 && !actualURI)
                continue;
            if (row[1].length() != 0 && row[2].length() != 0) {
                rows[i++] = row[1];
                rows[i++] = row[2];
                if (actualURI)
                    rows[i++] = row[0].substring(1);
                else
                    rows[i++] = "";
            }
        }
        String nmap[] = new String[i];
        System.arraycopy(rows, 0, nmap, 0, i);
        return nmap;
    }
    /**
     * @param kind Document kind DTD or none
     * @param params DTD validation parameters
     * @param url Url of file
     * @param text Contents of the editor
     * @param encoding Encoding of contents
     * @param outlines Outline tree root
     * @param doctype Contents of DOCTYPE or empty string
     * @param callback ResourceWatcher callback
     */
    private void xercesValidate(
        int kind,
        DTDParams params,
        String url,
        String text,   
        String encoding,
        IOutlineTree outlines,
        String doctype,
        ResourceWatcherCallback callback) {

        XercesValidator validator;
        StringReader reader;
        String pub, sys;
        // A DTD being edited is validated through a wrapper document. The wrapper's DOCTYPE names
        // the DTD url as its system id with an empty public id and declares the wrapper's empty
        // root element in the internal subset, so the parser loads and checks the DTD.
        if (kind == DTD_SCH) {
            StringBuffer rootDTDDoc = new StringBuffer();
            rootDTDDoc.append("<!DOCTYPE z-x_k-v PUBLIC \"\" \"");
            rootDTDDoc.append(url);
            rootDTDDoc.append("\" [<!ELEMENT z-x_k-v EMPTY>]><z-x_k-v/>");
            pub = "";
            sys = url;
            reader = new StringReader(rootDTDDoc.toString());
        }
        else {
            // Recreate input (replace PUBLIC "x" "y") in out with declared
            // doctype
            sys = null;
            pub = null;	        
            // A one-element array lets replacePubSys hand back the rewritten text alongside its
            // success flag.
            String textv[] = {text};
            if (params.tdtd) {
                // The ids from params are used only when the rewrite succeeds; otherwise pub and
                // sys stay null and the text is validated as written.
                if (replacePubSys(params, doctype, textv)) {
                    text = textv[0];
                    pub = params.pub;
                    sys = params.sys;
                }
            }
            else {
                // Use the explicit public and system ids
                pub = params.epub;
                sys = params.esys;
                
            }
            reader = new StringReader(text);
        }
        validator =
            (XercesValidator)XMLPlugin
                .getDefault()
                .getValidator(XERCES_VALIDATOR_CLASS);
        ParserContext parserContext = new ParserContext();
        try {
            // The doctype contents are passed unchanged even when the text was rewritten.
            validator.validate(
                reader, 
                fCleanErrors, 
                pub, 
                sys, 
                url, 
                encoding, 
                doctype, 
                params.exsd, 
                callback); 
        
        } finally {
            parserContext.restore();
        }
    }
    /**
     * Show validate errors after they have been generated by the validator
     * @param editor The editor
     */
    public void showValidateErrors(final BaseEditor editor) {

        try {
            // Running inside a workspace runnable batches the marker deletions and creations into
            // one workspace operation, so resource change listeners see a single change.
            IWorkspaceRunnable r = new IWorkspaceRunnable() {
                public void run(IProgressMonitor monitor) throws CoreException {
                    doShowValidateErrors(editor);
                }};

            ResourcesPlugin.getWorkspace().run(r, null);
        } catch (CoreException e) {
            // Failures are only logged; the caller is not told that the markers were not updated.
            XMLPlugin.log(e);
        }
    }
    /**
     * Null until an XML Schema path has run on this instance.
     */
    public IWalker getWalker() {
        return fWalker;
    }
    /**
     * Replace the markers of the editor's file with the collected errors
     */
    private void doShowValidateErrors(BaseEditor editor) {
        // The editor given here replaces fEditor, so a background instance gains its editor at
        // this point and later clear calls use it.
        fEditor = editor;
        fFile = getFile(fEditor);
        // Editors not backed by a workspace file get no markers, and their old markers are not
        // cleared.
        if (fFile == null)
            return;
        
        // Both marker types are removed, not only the type this instance creates.
        doClear(false);
        // Editor kind 3 selects the RNC editor and column-based marking; every other kind is cast
        // to XMLEditor, which addXmlError needs for its tree.
        boolean rnc = editor.getEditorKind() == 3;
        if (rnc)
            fRNCEditor = (RNCEditor) fEditor;
        else
            fXMLEditor = (XMLEditor) fEditor;

        int count = 0;
        // The collector's errors are read as a LinkedList of ErrorTuple, each with a level, a
        // message and a locator.
        for (ErrorTuple e : (LinkedList<ErrorTuple>) fCleanErrors.getErrors()) {
            if (rnc)
                addRncError(e.level, e.message, e.info);
            else
                addXmlError(e.level, e.message, e.info);
            // count is tested before it is incremented, so 502 errors are added before the summary
            // marker. The summary marker goes through the same add method as the errors and uses
            // the 502nd error's location.
            if (count++ > 500) {
                if (rnc)
                    addRncError(
                        IMarker.SEVERITY_ERROR,
                        Local.getString("More than 500 errors"),
                        e.info);
                else
                    addXmlError(
                        IMarker.SEVERITY_ERROR,
                        Local.getString("More than 500 errors"),
                        e.info);
                break;
            }
        }
        // Redraws the text and turns annotations on so the new markers appear.
        ISourceViewer viewer = editor.getViewer();
        viewer.invalidateTextPresentation();
        viewer.showAnnotations(true);
    }

    /**
     * Returns null for inputs that are not file editor inputs.
     */
    private IFile getFile(BaseEditor editor) {
        IEditorInput editorInput = editor.getEditorInput();
        IFile file = null;
        if (editorInput instanceof IFileEditorInput) {
            file = ((IFileEditorInput) editorInput).getFile();
        }
        return file;
    }
    /**
     * Rewrites text[0] so that its DOCTYPE carries PUBLIC params.pub params.sys; the pub argument
     * holds the doctype contents, not a public id. It returns false, leaving the text as is, when
     * those contents are not found in the text or cannot be parsed. Contents that do not start
     * with "<!DOCTYPE" also leave the text unchanged but return true.
     */
    private boolean replacePubSys(
        DTDParams params,
        String pub,
        String[] text) {
        // Recreate input (replace PUBLIC "x" "y") in out with declared
        // doctype
        int lineStart, lineEnd, declaredLineStart;
        if (pub != null && pub.length() > 0) {
            // The doctype must occur verbatim in the text; its first occurrence is the one
            // rewritten, and the offsets below, relative to the doctype string, are shifted by
            // this index.
            declaredLineStart = text[0].indexOf(pub);
            if (declaredLineStart < 0)
                return false;
            lineStart = 0;
            lineEnd = pub.length();
            // Worked case: for `<!DOCTYPE a SYSTEM "x.dtd">` at text offset 0, the name ends at
            // 11, the external id starts at 12 and ends after the closing quote at 26. The text
            // therefore becomes `<!DOCTYPE a ` + ` PUBLIC "p" "s" ` + `>` followed by the rest.
            if (pub.startsWith("<!DOCTYPE")) {
                lineStart += "<!DOCTYPE".length();
                lineStart = skipWS(pub, lineStart, lineEnd);
                if (lineStart == lineEnd)
                    return false;
                // Skips the root element name; a doctype that ends here, or right after the
                // following whitespace, is rejected.
                while (lineStart < lineEnd
                    && XMLCharacter.isIDPart(pub.charAt(lineStart)))
                    ++lineStart;
                lineStart = skipWS(pub, lineStart, lineEnd);
                if (lineStart == lineEnd)
                    return false;
                char ch = pub.charAt(lineStart);
                // Start of any existing external id, which gets replaced
                int externalIdStart = lineStart;
                // Without PUBLIC or SYSTEM there is no external id to remove, so the new one is
                // inserted right before whatever follows the name, such as an internal subset.
                if (ch == 'P' || ch == 'S') {
                    String name = collectId(pub, lineStart, lineEnd);
                    lineStart += name.length();
                    // PUBLIC is followed by two quoted literals and SYSTEM by one, and any other
                    // word starting with P or S rejects the doctype. Each literal must close
                    // before the doctype's last character, since skipString reaching the end
                    // counts as failure.
                    if ("PUBLIC".equals(name)) {
                        lineStart = skipWS(pub, lineStart, lineEnd);
                        if (lineStart == lineEnd)
                            return false;
                        lineStart = skipString(pub, lineStart, lineEnd);
                        if (lineStart == lineEnd)
                            return false;
                    } else if (!"SYSTEM".equals(name))
                        return false;
                    lineStart = skipWS(pub, lineStart, lineEnd);
                    if (lineStart == lineEnd)
                        return false;
                    lineStart = skipString(pub, lineStart, lineEnd);
                    if (lineStart == lineEnd)
                        return false;

                }

                // The spaces around the inserted id keep it apart from the name and from what
                // follows.
                text[0] =
                    text[0].substring(0, declaredLineStart + externalIdStart)
                        + " PUBLIC \""
                        + params.pub
                        + "\" \""
                        + params.sys
                        + "\" "
                        + text[0].substring(declaredLineStart + lineStart);

            }
        } else {
            // No doctype in input - try to recreate PUBLIC "x" "y"
            lineStart = findRootNoDoctype(text[0]);
            if (lineStart < 0)
                return false;
            // Find root element name
            StringBuffer rootName = new StringBuffer();
            lineEnd = text[0].length();
            // The root name is read from just after '<' for as long as the characters are ID
            // characters.
            int i = lineStart + 1;
            while (i < lineEnd && XMLCharacter.isIDPart(text[0].charAt(i)))
                rootName.append(text[0].charAt(i++));
            text[0] = 
                text[0].substring(0, lineStart)
                    + "<!DOCTYPE "
                    + rootName.toString()
                    + " PUBLIC \""
                    + params.pub
                    + "\" \""
                    + params.sys
                    + "\">"
                    + text[0].substring(lineStart);

        }
        return true;
    }
    /**
     * Returns the index of the first '<' followed by a name-start character, skipping processing
     * instructions and comments. It returns -1 when the text ends first, when a comment is
     * unterminated or contains "--" not followed by '>', and for any "<!" that does not open a
     * comment, such as an existing DOCTYPE. A '<' followed by any other character is passed over.
     */
    private int findRootNoDoctype(String text) {
        int pos = 0;
        int limit = text.length();
        char ch;
        while (pos < limit) {
            if (text.charAt(pos) != '<')
                ++pos;
            else {
                if (++pos >= limit)
                    return -1;
                ch = text.charAt(pos);
                if (XMLCharacter.isIDStart(ch))
                    return pos - 1;
                else if (ch == '?') {
                    // Scans to the closing "?>"; if it is missing, the outer loop ends and -1 is
                    // returned.
                    for (;;) {
                        if (++pos >= limit)
                            break;
                        if (text.charAt(pos) == '?' &&
                            pos + 1 < limit &&
                            text.charAt(pos + 1) == '>') {
                            pos += 2;
                            break;
                        }
                    }
                } else if (ch == '!') {
                    // Only "<!--" is accepted here.
                    if (++pos >= limit || text.charAt(pos) != '-')
                        return -1;
                    if (++pos >= limit || text.charAt(pos) != '-')
                        return -1;
                    for (;;) {
                        if (++pos >= limit)
                            break;
                        if (text.charAt(pos) == '-') {
                            if (++pos >= limit)
                                return -1;
                            if (text.charAt(pos) == '-') {
                                if (++pos >= limit || text.charAt(pos) != '>')
                                    return -1;
                                ++pos;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return -1;

    }
    private boolean replacePubSys(DTDParams params, XMLTree tree) {       
        return true;
    }
    /**
     * Returns the index just past a quoted literal starting at i, with either quote character
     * accepted. It returns length when i is at the end, when the character there is not a quote,
     * or when the literal is unclosed, and callers treat length as failure; for "\"a\"x" from 0 it
     * returns 3.
     */
    private int skipString(String line, int i, int length) {
        if (i == length)
            return length;
        char ch = line.charAt(i++);
        if (ch != '"' && ch != '\'')
            return length;
        while (i < length && line.charAt(i) != ch)
            ++i;
        if (i < length)
            ++i;
        return i;
    }
    /**
     * Collects ID characters from i; an empty result means no name starts there.
     */
    private String collectId(String line, int i, int length) {
        StringBuffer name = new StringBuffer();
        char ch;
        while (i < length && XMLCharacter.isIDPart(ch = line.charAt(i))) {
            name.append(ch);
            ++i;
        }
        return name.toString();
    }
    /**
     * Returns the first non-whitespace index at or after i, or length if there is none.
     */
    private int skipWS(String line, int i, int length) {
        while (i < length && XMLCharacter.isWhitespace(line.charAt(i)))
            ++i;
        return i;
    }
    /**
     * Clear markers on file
     * @param checksOnly Only clear lightweight markers
     */
    public void clear(final boolean checksOnly) {

        // clear works on fEditor, so the instance must already have an editor, either from its
        // constructor or from an earlier showValidateErrors.
        try {
            IWorkspaceRunnable r = new IWorkspaceRunnable() {
                public void run(IProgressMonitor monitor) throws CoreException {
                    doClear(checksOnly);
                }
            };

            ResourcesPlugin.getWorkspace().run(r, null);
               
        } catch (CoreException e) {
            XMLPlugin.log(e);
        }
    }

    /**
     * Do the clear
     * @param editor The editor
     * @param checksOnly Only clear lightweight markers
     */
    private void doCleanClear(BaseEditor editor, boolean checksOnly) {
        // Non-file inputs are left alone. Passing false and DEPTH_ZERO removes only markers of
        // exactly these types on the file itself, not subtypes or children.
        IEditorInput editorInput = editor.getEditorInput();
        if (editorInput instanceof IFileEditorInput) {
            IFile file = ((IFileEditorInput) editorInput).getFile();
            try {
                // Problem markers from explicit validation are kept when only the lightweight
                // check markers are cleared.
                if (!checksOnly)
                    file.deleteMarkers(
                        "com.ralnonor.xmleditor.xmlproblem",
                        false,
                        IResource.DEPTH_ZERO);

                file.deleteMarkers( 
                    "com.ralnonor.xmleditor.xmlcheck", 
                    false, 
                    IResource.DEPTH_ZERO);
            } catch (CoreException e) {
                XMLPlugin.log(e);
            }
        }

    }
    /**
     * Do the clear
     * @param checksOnly Only clear lightweight markers
     */
    private void doClear(boolean checksOnly) {
        doCleanClear(fEditor, checksOnly);
    }
    /**
     * Add schema error marker
     * @param severity Eclipse severity
     * @param message Error message from validator
     * @param info Locator info (line number and file)
     */
    private void addRncError(int severity, String message, LocatorInfo info) {
        // Locator lines are 1-based and the column is the begin offset minus one; both are clamped
        // to 0, and the marker line is stored 1-based again.
        int lineno = Math.max(info.getLineNo() - 1, 0);
        int col = Math.max(info.getBegOffset() - 1, 0);
        try {
            HashMap map = new HashMap(5);
            map.put(IMarker.MESSAGE, message);
            map.put(IMarker.LINE_NUMBER, new Integer(lineno + 1));
            setSeverity(severity, map);

            IDocument document = fEditor.getDocument();
            try {
                IRegion info2 = document.getLineInformation(lineno);
                int offset = info2.getOffset();
                int length = info2.getLength();
                // Fallback range of one character at the column, clamped to the line's last
                // character, used if the scan below never reaches the column. On an empty line
                // leftPos falls just before the line start, and the clamps below keep the stored
                // positions non-negative.
                int leftPos = Math.min(offset + col, offset + length - 1);
                int rightPos = leftPos + 1;

                String text = document.get(offset, info2.getLength());
                // Mark from the column (tabs expanded) to the next whitespace
                int i = 0;
                int column = 0;
                // Tabs advance to the next multiple of 8. With "\tfoo bar" and col 9, the tab
                // gives column 8, 'f' gives 9 and the first 'o' gives 10 > 9, so the marker spans
                // line offsets 2 to 4, the rest of "foo".
                while (i < length) {
                    if (text.charAt(i) == '\t') {
                        column = (column / 8 + 1) * 8;
                    } else {
                        ++column;
                    }
                    if (column > col) {
                        leftPos = i + offset;
                        while (i < length
                            && !XMLCharacter.isWhitespace(text.charAt(i)))
                            ++i;
                        rightPos = i + offset;
                        break;
                    }
                    ++i;
                }               
                map.put(IMarker.CHAR_START, new Integer(Math.max(leftPos, 0)));
                map.put(IMarker.CHAR_END, new Integer(Math.max(rightPos, 0)));

                // Background runs create check markers and explicit runs create problem markers,
                // matching what clear(true) and clear(false) remove.
                MarkerUtilities.createMarker(
                    fFile,
                    map,
                    (fBackground
                        ? "com.ralnonor.xmleditor.xmlcheck"
                        : "com.ralnonor.xmleditor.xmlproblem"));
            } catch (BadLocationException e) {
                // A bad line number is logged and no marker is created for that error.
                XMLPlugin.log(e);
            }
        } catch (CoreException e) {
            XMLPlugin.log(e);
        }
    }
    // Background markers are only info when the platform tag does not start with e3
    private void setSeverity(int severity, HashMap map) {
        int id = -1;
        // The tag literal starts with "e3", so this first branch is never taken and the severity
        // is always mapped by the switch.
        if (fBackground && !"e3.1.0".startsWith("e3")) {
            map.put(IMarker.SEVERITY, new Integer(IMarker.SEVERITY_INFO));
        }
        else {
	        switch (severity) {
			// Level 3, used by cantReadSchemaError, maps to an error just like SEVERITY_ERROR; any
			// other level becomes info.
			case IMarker.SEVERITY_WARNING:
		        id = IMarker.SEVERITY_WARNING;
		        break;
			case IMarker.SEVERITY_ERROR:
			case 3:
		        id = IMarker.SEVERITY_ERROR;
		        break;
			default:
			    id = IMarker.SEVERITY_INFO;
	        }
            map.put(IMarker.SEVERITY, new Integer(id));
        }
    }
    /**
     * Add XML error marker
     * @param severity Eclipse severity
     * @param message Error message from validator
     * @param info Locator info (line number and file)
     */

    public void addXmlError(int severity, String message, LocatorInfo info) {
        // The line is clamped to at least 1 and the begin offset made zero-based.
        int lineno = Math.max(info.getLineNo(), 1);
        int leftPos = info.getBegOffset()-1;
        int rightPos;
        // fFile must already be set, which doShowValidateErrors does before calling this.
        String fname = fFile.getName();
        String systemId = info.getSystemId();
        if (systemId == null)
            systemId = fFile.getName();
        String fileName = systemId;
        // Remove path if any
        int pos = systemId.lastIndexOf('/');
        if (pos >= 0)
            fileName = systemId.substring(pos + 1);
        if (!fname.equals(fileName)) {
            message = Local.format("{0} in file {1}", message, systemId);
            lineno = 1;
            leftPos = 0;
        }
        try {
            HashMap map = new HashMap(5);
            map.put(IMarker.MESSAGE, message);
            map.put(IMarker.LINE_NUMBER, new Integer(lineno));

            setSeverity(severity, map);
            /*
             * Get start and end position, either extracted directly from the
             * message and the node at the error position, or by searching
             * the node contents for whitespace to the left of the position.
             * leftPos and rightPos are absolute chars from beginning of the
             * document.
             */
            try {
                IDocument document = fEditor.getDocument();

                IRegion info2 = document.getLineInformation(lineno - 1);
                int lineStart = Math.min(info2.getOffset() + leftPos-1,  
                    info2.getOffset() + info2.getLength() - 1);

                rightPos = lineStart + 1;
                leftPos = lineStart;
                if (leftPos >= 0) {
                    // Needs the XML tree of fXMLEditor, so this method only works after
                    // doShowValidateErrors has set it for an XML editor.
                    XMLNode node = fXMLEditor.getXMLTree().findExactNode(leftPos);
                    boolean findLoosely = false;
                    // For this group of node types, the marker runs from the node start to the
                    // first whitespace in the node's contents.
                    switch(XMLConstants.getIntType(node.getType())) {
                    case 1:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        leftPos = node.getOffset();
                        String xx = node.getContents();
                        int i = 0;
                        int lli = xx.length();
                        while (i < lli && !XMLCharacter.isWhitespace(xx.charAt(i)))
                            ++i;
                        rightPos = leftPos + i;
                        break;
                    case 2:
                    case 3: 
                    // For these node types the marker first covers the whole node and is then
                    // narrowed using the first double-quoted token in the message. If the token
                    // equals the node's qualified name, the range is the name length plus one from
                    // the node start. If it names an attribute, the range moves to that
                    // attribute's offset within the node and covers its name.
                    case 6:  {
                        leftPos = node.getOffset();
                        rightPos = leftPos + node.getLength();
                        // Narrow in on name or attr
                        int col = message.indexOf('"');
                        if (col >= 0) {
                            int col2 = message.indexOf('"', col+1);
                            if (col2 > col+1) {
                                String id = message.substring(col + 1, col2);                                
                                String qName = node.getQName();
                                if (qName.equals(id)) {
                                    rightPos = leftPos + qName.length()+1;
                                    // Leaves the switch, so the attribute search below is skipped.
                                    break;
                                }
                                // The attribute list alternates names and values while the offsets
                                // list has one entry per attribute, so each pass reads two items
                                // from the first and one from the second.
                                List attrs = node.getAttributeList();
                                List offs = node.getAttributeOffsets();
                                Iterator it1 = attrs.iterator();
                                Iterator it2 = offs.iterator();
                                while(it1.hasNext()) {
                                    String name = (String)it1.next();
                                    String value = (String)it1.next();
                                    Integer loc = (Integer)it2.next();
                                    if (name.equals(id)) {
                                        leftPos += loc.intValue();
                                        rightPos = leftPos + name.length();
                                        // This break only ends the attribute loop; the switch is
                                        // left by the break after it.
                                        break;
                                    }
                                }
                            }
                        }                                               
                        break;                            
                    }
                    // These node types are marked in full.
                    case 4:
                    case 20:
                    case 21:
                        leftPos = node.getOffset();
                        rightPos = leftPos + node.getLength();
                        break;
                    default:
                        findLoosely = true;
                    }
                    // If no whitespace precedes the error position in the node's contents, tdx
                    // reaches -1 and the range starts at the node offset.
                    if (findLoosely) {
                        // Mark from the preceding whitespace up to the error position
                        String contents = node.getContents();
                        int tdx = leftPos-node.getOffset(); 
                        while (tdx >= 0 && !XMLCharacter.isWhitespace(contents.charAt(tdx)))
                            --tdx;
                        leftPos = node.getOffset() + tdx+1;
                        rightPos = lineStart + 1;
                    }
                }
                // Negative positions are clamped to 0.
                map.put(IMarker.CHAR_START, new Integer(Math.max(leftPos, 0)));
                map.put(IMarker.CHAR_END, new Integer(Math.max(rightPos, 0)));
            } catch (BadLocationException e) {
                // The exception skips CHAR_START and CHAR_END, so the marker is still created
                // below but is located by line number only.
                XMLPlugin.log(e);
            }
            MarkerUtilities.createMarker(
                fFile,
                map,
                (fBackground
                    ? "com.ralnonor.xmleditor.xmlcheck"
                    : "com.ralnonor.xmleditor.xmlproblem"));
        } catch (CoreException e) {
            XMLPlugin.log(e);
        }
    }

}
