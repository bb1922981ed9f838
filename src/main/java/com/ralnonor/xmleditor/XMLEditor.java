/*
 * Extends a base text editor with XML behaviour. It keeps an XMLTree of the document and picks a
 * grammar for it from the editor kind, the doctype, xsi attributes on the root, and per-file rng,
 * rnc, xsd and DTD settings. That grammar is loaded on a background thread into the walker that
 * formatting and assistance read. Edits arrive through documentChanged, which notifies cursor
 * listeners, may queue a reflow of long lines, and schedules a delayed reparse when the grammar
 * choice could have changed. Menu actions comment, uncomment, split and join elements, add a
 * schema location, and open the schema or a referenced URI. A key listener completes, fills or
 * removes end tags, with each edit deferred through the display's async queue and checked again
 * against the tree before it runs. A static set of live editors lets invalidatePresentations
 * repaint all of them at once.
 */
package com.ralnonor.xmleditor;

import com.ralnonor.util.Local;
import com.ralnonor.util.TabCalculator;
import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.Util;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.parsers.NSParser;
import com.ralnonor.xml.parsers.TagParser;
import com.ralnonor.xml.schema.QName;
import com.ralnonor.xmleditor.actions.Formatter;
import com.ralnonor.xmleditor.actions.ShiftEditor;
import com.ralnonor.xmleditor.actions.TransformAction;
import com.ralnonor.xmleditor.actions.XMLGenerateDTD;
import com.ralnonor.xmleditor.extensions.XMLDocumentSetupParticipant;
import com.ralnonor.xmleditor.format.XMLSourceViewerConfiguration;
import com.ralnonor.xmleditor.partition.PartitionUtils;
import com.ralnonor.xmleditor.partition.XMLPartitioner;
import com.ralnonor.xmleditor.preferences.XMLDTDSettings;
import com.ralnonor.xmleditor.preferences.XMLGeneralSettings;
import com.ralnonor.xmleditor.preferences.XMLSchemaSettings;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.validate.XMLSchemaReaderShell;
import com.ralnonor.xmleditor.xmltree.XMLNode;
import com.ralnonor.xmleditor.xmltree.XMLTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.texteditor.ContentAssistAction;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.TextOperationAction;

public class XMLEditor extends BaseEditor implements ShiftEditor {

    private XMLNode fEndTagToFix;
    /**
     * Empty tag whose matching end tag removeEndTag has queued for deletion; doRemoveEndTag checks
     * that the tree still holds this same node at its offset before deleting anything.
     */
    private XMLNode fDanglingParent;
    private TransformAction fTransformAction;
    private UncommentAction fUncommentAction;
    private CommentAction fCommentAction;
    private JoinElementsAction fJoinElementsAction;
    private SplitElementAction fSplitElementAction;
    private AddSchemaLocAction fAddSchemaLocationAction;
    /**
     * True from the moment doAutoFlow queues a reflow until that runnable finishes, so further
     * edits, including the reflow's own, do not queue another one.
     */
    private boolean fInAutoFlow;
    /**
     * General settings; getDTDParams asks it whether the schema is primary for the edited file.
     */
    private XMLGeneralSettings fXMLPrimary;
    /**
     * Per-file and match-table settings for each schema language, each keyed by its own preference
     * id; getDTDParams tries rng, then rnc, then xsd.
     */
    private XMLSchemaSettings fXMLXsdSettings;
    private XMLSchemaSettings fXMLRncSettings;
    private XMLSchemaSettings fXMLRngSettings;
    /**
     * Cached copies of three preference booleans, read by updateAutoEndTag at construction and
     * again whenever one of their keys changes in propertyChange.
     */
    private boolean fAutoFillEndTag;
    private boolean fAutoRemoveEndTag;
    private boolean fAutoInsertEndTag;
    /**
     * Every constructed XMLEditor; entries are removed in dispose, and invalidatePresentations
     * walks the whole set.
     */
    protected static HashSet fEditors = new HashSet();
    protected static final String VALIDATE = "com.ralnonor.xmleditor.topLevelMenu.validate";
    protected static final String CLEAR_VALIDATE = "com.ralnonor.xmleditor.topLevelMenu.clearvalidate";
    protected static final String FORMAT = "com.ralnonor.xmleditor.topLevelMenu.tempformat";
    protected static final String SELECT_TAG = "com.ralnonor.xmleditor.topLevelMenu.SelectTag";
    protected static final String GENERATE_DTD = "com.ralnonor.xmleditor.topLevelMenu.GenerateDTD";
    public static final int WFONLY = 0;
    public static final int USEDTD = 0;
    /**
     * Static scratch array shared by all editors; getDTDParams fills it through Util.parseDoctype
     * and reads index 1 as the public id and index 2 as the system id.
     */
    private static String[] fDoctypeResults = new String[3];
    /**
     * Tree of the current document; every structural query in this class goes through getXMLTree
     * to reach it.
     */
    protected XMLTree fTree;
    /**
     * Reused targets that getRootRange and getDoctRange overwrite, so documentChanged can test
     * edit overlap without creating new Position objects.
     */
    protected Position rootRange;
    protected Position doctRange;
    protected BaseEditor.DL fDocListener;
    /**
     * Quiet period in milliseconds; parse pushes the wake-up deadline 500 ms past the latest call.
     */
    protected static final int DELAY = 500;
    /**
     * Background thread that performs the delayed grammar load; it is null whenever no thread is
     * running or queued.
     */
    protected Thread fParseThread;
    /**
     * Monitor guarding fParseThread, fWakeup, fAgain and the pending parse arguments; the parse
     * thread also waits on it.
     */
    protected Object fParseLock;
    /**
     * Time in milliseconds at which the parse thread may stop waiting; each new parse call moves
     * it further out.
     */
    protected long fWakeup;
    /**
     * Set by parse when a request arrives while the thread is alive; the thread clears it when it
     * takes the arguments and runs another round if it finds it set again afterwards.
     */
    protected boolean fAgain;
    /**
     * Latest arguments for reallyParse, overwritten by each parse call so that only the newest
     * request is used.
     */
    protected String fDoctype;
    protected String fRoot;
    protected String fUrl;
    protected IEditorInput fParseInput;
    protected boolean fIgnoreSelectionChange;
    /**
     * Characters that end a backward word scan in posLeft, checked through isStopChar together
     * with whitespace and identifier characters.
     */
    protected char fStopSet[];
    /**
     * Characters that end a forward token scan in posRight, checked through inStart together with
     * whitespace and identifier characters.
     */
    protected char fStartSet[];
    protected static final int MOUSE_UP = 0;
    protected static final int KEY_UP = 1;
    /**
     * Single listener attached to the text widget in createPartControl; it forwards mouse releases
     * and triggers end-tag handling on key releases.
     */
    protected CursorListener fCursorListener;
    /**
     * External cursor listeners without duplicates; they get modified() on each document change
     * and mouseUp() on each mouse release.
     */
    protected LinkedList fCursorListeners;
    /**
     * Grammar parameters handed to the parse thread; fOldParams holds the last computed choice,
     * and null means it has to be computed again.
     */
    protected DTDParams fParseParams;
    protected DTDParams fOldParams;
    /**
     * Node and flag state for deferred end-tag edits: the end tag queued for removal, the nameless
     * end tag queued for filling, and whether an insertion is already queued.
     */
    protected XMLNode fDanglingEndTag;
    protected XMLNode fFillEndTag;
    protected boolean fEndTagScheduled;
    /**
     * True only while checkPartitioner installs the partitioner, so that documentChanged ignores
     * the changes that setup causes.
     */
    private boolean fInitializing;

    /**
     * Sets up parse locking, the word-movement character sets and listeners, then reads
     * preferences. initPreferenceSettings reads the store through fEnv, so fEnv has to be set by
     * the time it runs.
     */
    public XMLEditor(boolean pro)
    {
        super(pro);
        rootRange = new Position(0);
        doctRange = new Position(0);
        fDocListener = new DL();
        fParseLock = new Object();
        fAgain = false;
        fStopSet = (new char[] {
            '<', '>', '\'', '"', '[', '\r', '\n'
        });
        fStartSet = (new char[] {
            '<', '>', '\'', '"', '=', ']', '\r', '\n'
        });
        fCursorListener = new CursorListener(this);
        fCursorListeners = new LinkedList();
        fDanglingEndTag = null;
        fFillEndTag = null;
        fEndTagScheduled = false;
        initPreferenceSettings();
        // Starts from an EmptyWalker so walker users have an object before any grammar loads;
        // reallyParse treats an EmptyWalker result as not loaded.
        setWalker(new EmptyWalker());
        fTree = new XMLTree();
        // Registers this editor for invalidatePresentations; dispose removes it again.
        fEditors.add(this);
    }

    /**
     * Returns this editor when asked for the XMLEditor class and defers every other adapter
     * request to the base editor.
     */
    public Object getAdaptable(Class adapter)
    {
        if(adapter == com.ralnonor.xmleditor.XMLEditor.class)
            return this;
        else
            return super.getAdaptable(adapter);
    }

    /**
     * Kind 0 is what this class reports; getDTDParams, parse, noSchemaLocation and canOpenSchema
     * branch on kind numbers, and other kinds skip the xsi and settings lookups.
     */
    public int getEditorKind()
    {
        return 0;
    }

    public String getEditorId()
    {
        return "com.ralnonor.xmleditor.XMLEditor";
    }

    public XMLEditor()
    {
        this(false);
    }

    /**
     * Creates one settings object per schema language, keyed by its preference id, plus the
     * general settings, and then loads the three end-tag flags.
     */
    private void initPreferenceSettings()
    {
        fXMLRngSettings = new XMLSchemaSettings("com.ralnonor.xmleditor.rng");
        fXMLRncSettings = new XMLSchemaSettings("com.ralnonor.xmleditor.rnc");
        fXMLXsdSettings = new XMLSchemaSettings("com.ralnonor.xmleditor.xsd");
        fXMLPrimary = new XMLGeneralSettings();
        updateAutoEndTag();
    }

    /**
     * Reloads the fill, remove and insert end-tag switches from the environment's preference
     * store; the key listener and removeEndTag read only these cached values.
     */
    private void updateAutoEndTag()
    {
        IPreferenceStore store = fEnv.getStore();
        fAutoFillEndTag = store.getBoolean("com.ralnonor.xmleditor.fillendtag");
        fAutoRemoveEndTag = store.getBoolean("com.ralnonor.xmleditor.removeendtag");
        fAutoInsertEndTag = store.getBoolean("com.ralnonor.xmleditor.insertendtag");
    }

    protected void setEditorEnvironment()
    {
        fEnv = XMLPlugin.getDefault().getEnvironment();
    }

    protected FileDocumentProvider createDocumentProvider()
    {
        return new XMLDocumentProvider();
    }

    protected BaseSourceViewerConfiguration createSourceViewerConfiguration(IEditorEnvironment env, TabCalculator tabber)
    {
        return new XMLSourceViewerConfiguration(env, tabber);
    }

    /**
     * The loop's update clause invalidates the presentation of the editor fetched in its body, so
     * every registered editor's viewer is repainted.
     */
    public static void invalidatePresentations()
    {
        XMLEditor editor;
        for(Iterator it = fEditors.iterator(); it.hasNext(); editor.getSourceViewer().invalidateTextPresentation())
            editor = (XMLEditor)it.next();

    }

    /**
     * Registers the content-assist proposal and context-tip actions under fixed keys and binds
     * them to the standard command ids.
     */
    protected void createActions()
    {
        super.createActions();
        ResourceBundle bundle = Local.getBundle();
        Object action = new ContentAssistAction(bundle, "ContentAssistProposal.", this);
        ((IAction) (action)).setActionDefinitionId("org.eclipse.ui.edit.text.contentAssist.proposals");
        setAction("ContentAssistProposal", ((IAction) (action)));
        // Registering a second action under the same "ContentAssistProposal" key replaces the
        // ContentAssistAction created just above.
        action = new TextOperationAction(Local.getBundle(), "ContentAssistProposal.", this, 13);
        ((IAction) (action)).setActionDefinitionId("org.eclipse.ui.edit.text.contentAssist.proposals");
        setAction("ContentAssistProposal", ((IAction) (action)));
        action = new TextOperationAction(Local.getBundle(), "ContentAssistTip.", this, 14);
        ((IAction) (action)).setActionDefinitionId("org.eclipse.ui.edit.text.contentAssist.contextInformation");
        setAction("ContentAssistTip", ((IAction) (action)));
    }

    /**
     * Stores the freshly computed parameters in fOldParams and generates a grammar from the
     * document only when those parameters ask for automatic handling.
     */
    protected void checkAuto(IDocument document)
    {
        fOldParams = getDTDParams();
        if(fOldParams.auto)
            doAuto(document);
    }

    /**
     * Builds an inferred grammar. It takes the doctype's internal subset, if there is one,
     * together with a DTD generated from the document, reads both in the background, and installs
     * the result as the walker.
     */
    protected void doAuto(IDocument document)
    {
        String internalSubset = null;
        XMLNode doctype = getXMLTree().getDoctype();
        if(doctype != null && doctype.getType() == "com.ralnonor.xmldoctypestart")
        {
            // The internal subset runs from the end of the doctype start node to the start of the
            // doctype end node, or to the end of the last child when no end node was parsed.
            // Example: start node at 10 with length 20 and end node at 80 gives the subset 30 to
            // 80, which is 50 characters.
            int subsetStart = doctype.getOffset() + doctype.getLength();
            int subsetEnd = subsetStart;
            XMLNode lastChild = doctype.lastChild;
            if(lastChild != null)
            {
                if(lastChild.getType() == "com.ralnonor.xmldoctypeend")
                    subsetEnd = lastChild.getOffset();
                else
                    subsetEnd = lastChild.getOffset() + lastChild.getLength();
            }
            if(subsetStart < subsetEnd)
                try
                {
                    // Reads from the viewer's document rather than the document argument, so both
                    // are expected to be the same text.
                    internalSubset = getSourceViewer().getDocument().get(subsetStart, subsetEnd - subsetStart);
                }
                catch(BadLocationException badlocationexception)
                {
                    XMLPlugin.log(badlocationexception);
                }
        }
        XMLSchemaReaderShell reader = new XMLSchemaReaderShell();
        char subsetChars[] = internalSubset != null ? internalSubset.toCharArray() : null;
        char generated[] = XMLGenerateDTD.generate(this, document);
        // The same "#generated" id is passed as both identifiers of the generated grammar.
        String generatedId = "#generated";
        IWalker walker = reader.backgroundReadSchema(subsetChars, getUrl(), generated, generatedId, generatedId, getResourceWatcherCallback());
        // A null result keeps the previous walker rather than clearing it.
        if(walker != null)
            setWalker(walker);
    }

    /**
     * Finds the editor that owns the document and returns its walker, or null when no editor is
     * found.
     */
    public static IWalker getWalkerForDocument(IDocument document)
    {
        XMLEditor editor = (XMLEditor)getEditorForDocument(document);
        if(editor != null)
            return editor.getWalker();
        else
            return null;
    }

    /**
     * Every path returns 0: a null pub and sys with a doctype scan that finds no element or
     * attlist declarations falls through to i, which is still 0.
     */
    public int getValidationType(DTDParams dtdparams)
    {
        int i = 0;
        if(dtdparams.pub == null && dtdparams.sys == null)
        {
            XMLNode doctype = getXMLTree().getDoctype();
            if(doctype == null || doctype.getType() != "com.ralnonor.xmldoctypestart")
                return 0;
            for(XMLNode child = doctype.firstChild; child != null; child = child.nextSibling)
            {
                String type = child.getType();
                if(type == "com.ralnonor.xmlelement" || type == "com.ralnonor.xmlattlist")
                    return 0;
            }

        } else
        {
            return 0;
        }
        return i;
    }

    /**
     * Decides which grammar applies and returns it as flags plus locators. Precedence: editor
     * kind, then xsi schemaLocation or noNamespaceSchemaLocation on the root, then per-file rng,
     * rnc and xsd settings (each tried as "this" and then "pref"), then DTD handling for a bare
     * doctype, and finally the global auto default.
     */
    public DTDParams getDTDParams()
    {
        DTDParams dtdparams = new DTDParams();
        XMLTree tree = getXMLTree();
        XMLNode doctype = tree.getDoctype();
        if(doctype != null)
        {
            int beg = 0;
            int end = 0;
            if(doctype.getType() == "com.ralnonor.xmldoctypestart")
            {
                // beg and end are offsets relative to the doctype start, bounding the internal
                // subset. Example: doctype at 10 with length 20 and its end node at 80 gives beg
                // 20 and end 70; with no subset they are equal.
                beg = doctype.getLength();
                end = beg;
                XMLNode lastChild = doctype.getLastChild();
                if(lastChild != null)
                {
                    int subsetEnd;
                    if(lastChild.getType() == "com.ralnonor.xmldoctypeend")
                        subsetEnd = lastChild.getOffset();
                    else
                        subsetEnd = lastChild.getOffset() + lastChild.getLength();
                    end = subsetEnd - doctype.getOffset();
                }
            }
            dtdparams.beg = beg;
            dtdparams.end = end;
            // The doctype's external public and system ids go into epub and esys regardless of
            // which grammar is chosen later.
            Util.parseDoctype(doctype.getContents(), fDoctypeResults);
            dtdparams.epub = fDoctypeResults[1];
            dtdparams.esys = fDoctypeResults[2];
        }
        // A bare doctype has no external ids and no internal subset. No doctype at all also counts
        // as bare, because every value then keeps its DTDParams default.
        boolean bareDoctype = dtdparams.epub == null && dtdparams.esys == null && dtdparams.beg == dtdparams.end;
        IEditorInput input = getEditorInput();
        if(input instanceof IFileEditorInput)
        {
            IFile file = ((IFileEditorInput)input).getFile();
            // prim is set before the kind checks, so it is filled in even when an early kind
            // return follows.
            dtdparams.prim = fXMLPrimary.isSchemaPrimary(file);
        }
        int kind = getEditorKind();
        // Kinds 2, 4 and 6 select rng with an empty url, and kind 1 selects a DTD whose system id
        // is the editor's own URL; each returns before the document is inspected.
        if(kind == 2)
        {
            dtdparams.trng = true;
            dtdparams.url = "";
            return dtdparams;
        }
        if(kind == 4)
        {
            dtdparams.trng = true;
            dtdparams.url = "";
            return dtdparams;
        }
        if(kind == 1)
        {
            dtdparams.tdtd = true;
            dtdparams.pub = null;
            dtdparams.sys = getUrl();
            return dtdparams;
        }
        if(kind == 6)
        {
            dtdparams.trng = true;
            dtdparams.url = "";
            return dtdparams;
        }
        XMLNode root = tree.getRoot();
        if(root != null)
        {
            // getPrefix gives the prefix bound to the XML Schema instance namespace, an empty
            // string when it is the default namespace, or null when it is not declared.
            String xsiPrefix = root.getPrefix("http://www.w3.org/2001/XMLSchema-instance");
            if(xsiPrefix != null)
            {
                // Builds the qualified attribute names to look for. Example: prefix "xsi" gives
                // "xsi:schemaLocation" and "xsi:noNamespaceSchemaLocation", and an empty prefix
                // gives the bare local names.
                String schemaLocName = new StringBuffer(String.valueOf(xsiPrefix != "" ? (new StringBuffer(String.valueOf(xsiPrefix))).append(':').toString() : "")).append("schemaLocation").toString();
                String noNsSchemaLocName = new StringBuffer(String.valueOf(xsiPrefix != "" ? (new StringBuffer(String.valueOf(xsiPrefix))).append(':').toString() : "")).append("noNamespaceSchemaLocation").toString();
                // The attribute list alternates name and value; a trailing name with no value ends
                // the scan.
                for(Iterator attrs = root.getAttributeList().iterator(); attrs.hasNext();)
                {
                    String attrName = (String)attrs.next();
                    if(attrs.hasNext())
                    {
                        String attrValue = (String)attrs.next();
                        if(schemaLocName.equals(attrName) || noNsSchemaLocName.equals(attrName))
                        {
                            dtdparams.exsd = true;
                            dtdparams.txsd = true;
                            // url keeps the raw attribute value, so for schemaLocation it is the
                            // whole namespace-and-location list that openSchema splits later.
                            dtdparams.url = attrValue;
                            return dtdparams;
                        }
                    } else
                    {
                        break;
                    }
                }

            }
        }
        if(input instanceof IFileEditorInput)
        {
            IFile file = ((IFileEditorInput)input).getFile();
            String rngUse = fXMLRngSettings.getCurrentUse(file);
            // "this" means the file has its own system id; "pref" means the preference match table
            // is searched using the root element.
            if(rngUse.equals("this"))
            {
                dtdparams.trng = true;
                dtdparams.url = fXMLRngSettings.getCurrentSystemId(file);
                return dtdparams;
            }
            if(rngUse.equals("pref"))
            {
                // intern() makes the identity comparisons with the literals "no", "root", "ns" and
                // "rootandns" below work, because string literals are interned.
                String rngMatch = fXMLRngSettings.getMatch().intern();
                if(rngMatch != "no")
                {
                    dtdparams.matc = true;
                    XMLNode rngRoot = tree.getRoot();
                    if(rngRoot != null)
                    {
                        QName rngRootName = rngRoot.getQName(new QName());
                        ArrayList rngRows = fXMLRngSettings.getMatchRows();
                        for(int i = 0; i < rngRows.size(); i++)
                        {
                            String row[] = (String[])rngRows.get(i);
                            // Rows are {local name, namespace, url}. Example: mode "root", root
                            // <book xmlns="urn:x"> and row {"book", "urn:y", "b.rng"} match
                            // because only the local name is compared; mode "rootandns" would
                            // reject that row.
                            if(rngMatch == "root" && rngRootName.localname.equals(row[0]) || rngMatch == "ns" && rngRootName.namespace.equals(row[1]) || rngMatch == "rootandns" && rngRootName.localname.equals(row[0]) && rngRootName.namespace.equals(row[1]))
                            {
                                dtdparams.url = row[2];
                                dtdparams.trng = true;
                                return dtdparams;
                            }
                        }

                    }
                }
            }
            String rncUse = fXMLRncSettings.getCurrentUse(file);
            if(rncUse.equals("this"))
            {
                dtdparams.trnc = true;
                dtdparams.url = fXMLRncSettings.getCurrentSystemId(file);
                return dtdparams;
            }
            if(rncUse.equals("pref"))
            {
                String rncMatch = fXMLRncSettings.getMatch().intern();
                if(rncMatch != "no")
                {
                    dtdparams.matc = true;
                    XMLNode rncRoot = tree.getRoot();
                    if(rncRoot != null)
                    {
                        QName rncRootName = rncRoot.getQName(new QName());
                        ArrayList rncRows = fXMLRncSettings.getMatchRows();
                        for(int i = 0; i < rncRows.size(); i++)
                        {
                            String row[] = (String[])rncRows.get(i);
                            if(rncMatch == "root" && rncRootName.localname.equals(row[0]) || rncMatch == "ns" && rncRootName.namespace.equals(row[1]) || rncMatch == "rootandns" && rncRootName.localname.equals(row[0]) && rncRootName.namespace.equals(row[1]))
                            {
                                dtdparams.url = row[2];
                                dtdparams.trnc = true;
                                return dtdparams;
                            }
                        }

                    }
                }
            }
            String xsdUse = fXMLXsdSettings.getCurrentUse(file);
            if(xsdUse.equals("this"))
            {
                dtdparams.txsd = true;
                dtdparams.url = fXMLXsdSettings.getCurrentSystemId(file);
                dtdparams.nxsd = true;
                return dtdparams;
            }
            if(xsdUse.equals("pref"))
            {
                String xsdMatch = fXMLXsdSettings.getMatch().intern();
                if(xsdMatch != "no")
                {
                    dtdparams.matc = true;
                    XMLNode xsdRoot = tree.getRoot();
                    if(xsdRoot != null)
                    {
                        QName xsdRootName = xsdRoot.getQName(new QName());
                        ArrayList xsdRows = fXMLXsdSettings.getMatchRows();
                        for(int i = 0; i < xsdRows.size(); i++)
                        {
                            String row[] = (String[])xsdRows.get(i);
                            // The xsd table ignores the match mode. A root with no namespace
                            // matches on local name and also sets nxsd; a root with a namespace
                            // matches on namespace alone.
                            if(xsdRootName.localname.equals(row[0]) && xsdRootName.namespace.length() == 0)
                            {
                                dtdparams.url = row[2];
                                dtdparams.txsd = true;
                                dtdparams.nxsd = true;
                                return dtdparams;
                            }
                            if(xsdRootName.namespace.length() > 0 && xsdRootName.namespace.equals(row[1]))
                            {
                                dtdparams.txsd = true;
                                dtdparams.url = row[2];
                                return dtdparams;
                            }
                        }

                    }
                }
            }
            // DTD settings are consulted only when the document names no DTD of its own and has no
            // internal subset.
            if(bareDoctype)
            {
                String dtdHandling = XMLDTDSettings.getCurrentHandling(file);
                if(dtdHandling.equals("auto"))
                {
                    dtdparams.auto = true;
                    return dtdparams;
                }
                if(dtdHandling.equals("none"))
                {
                    dtdparams.none = true;
                    return dtdparams;
                }
                if(dtdHandling.equals("this"))
                {
                    dtdparams.tdtd = true;
                    dtdparams.pub = XMLDTDSettings.getCurrentPublicId(file);
                    dtdparams.sys = XMLDTDSettings.getCurrentSystemId(file);
                    return dtdparams;
                }
                // The DTD match table is keyed by the root's full qualified name in row[0] and
                // supplies the public id in row[1] and the system id in row[2].
                if(XMLDTDSettings.isMatch())
                {
                    dtdparams.matc = true;
                    XMLNode dtdRoot = tree.getRoot();
                    if(dtdRoot != null)
                    {
                        String rootName = dtdRoot.getQName();
                        ArrayList dtdRows = XMLDTDSettings.getMatchRows();
                        for(int i = 0; i < dtdRows.size(); i++)
                        {
                            String row[] = (String[])dtdRows.get(i);
                            if(rootName.equals(row[0]))
                            {
                                dtdparams.pub = row[1];
                                dtdparams.sys = row[2];
                                dtdparams.tdtd = true;
                                return dtdparams;
                            }
                        }

                    }
                }
            }
        }
        // Fallback for every input that reached here without a choice, including non-file inputs:
        // a bare doctype takes the global auto setting.
        if(bareDoctype)
            dtdparams.auto = XMLDTDSettings.isAuto();
        return dtdparams;
    }

    /**
     * After saving, recomputes the grammar choice so that automatic handling regenerates its
     * grammar from the saved text.
     */
    public void doSave(IProgressMonitor monitor)
    {
        super.doSave(monitor);
        IDocument document = getDocument();
        checkAuto(document);
    }

    public boolean isSaveAsAllowed()
    {
        return true;
    }

    public XMLTree getXMLTree()
    {
        return fTree;
    }

    /**
     * Lazily creates the action once per editor; the other action getters follow the same pattern.
     */
    private SplitElementAction getSplitElementAction()
    {
        if(fSplitElementAction == null)
            fSplitElementAction = new SplitElementAction(this);
        return fSplitElementAction;
    }

    /**
     * Splits the comment, CDATA section or element at the caret into two adjacent ones inside one
     * compound change. For an element it inserts an end tag and a copy of the whole start tag,
     * then formats the copy. Example: <p class="x">ab|cd</p> becomes <p class="x">ab</p><p
     * class="x">cd</p>.
     */
    public void splitElement()
    {
        XMLNode element = splittableElement();
        if(element == null)
            return;
        String name = splittableElementName(element);
        ISourceViewer viewer = getViewer();
        if(viewer == null)
            return;
        StyledText text = viewer.getTextWidget();
        Point point = text.getSelectionRange();
        IDocument document = getDocument();
        beginCompoundChange();
        try
        {
            String type = element.getType();
            if(type == "com.ralnonor.xmlcomment")
            {
                // Inserting "--><!--" turns <!--ab--> with the caret after a into
                // <!--a--><!--b-->, and the caret lands between the new "-->" and "<!--".
                document.replace(point.x, 0, "--><!--");
                viewer.setSelectedRange(point.x + "-->".length(), 0);
            } else
            if(type == "com.ralnonor.xmlcdata")
            {
                document.replace(point.x, 0, "]]><![CDATA[");
                viewer.setSelectedRange(point.x + "]]>".length(), 0);
            } else
            {
                // getContents gives the start tag text, attributes included, and the copy is
                // selected so the formatter only touches that range.
                String startTag = element.getContents();
                String endTag = new StringBuffer("</").append(name).append(">").toString();
                document.replace(point.x, 0, (new StringBuffer(String.valueOf(endTag))).append(startTag).toString());
                Point startTagRange = new Point(point.x + endTag.length(), startTag.length());
                viewer.setSelectedRange(point.x + endTag.length(), startTag.length());
                Formatter formatter = new Formatter();
                if(formatter.backgroundFormat(document, getXMLTree(), getWalker(), startTagRange, getTabWidth(), getSpacesForTabs(), getWrapMargin()))
                    formatter.applyFormat(document, viewer);
                // After formatting, the caret moves to the end of the range the formatter left
                // selected.
                Point formatted = text.getSelectionRange();
                viewer.setSelectedRange(formatted.x + formatted.y, 0);
            }
        }
        catch(BadLocationException badlocationexception)
        {
            XMLPlugin.log(badlocationexception);
        }
        finally
        {
            endCompoundChange();
        }
    }

    /**
     * Finds what a split at the caret would apply to. It needs an empty selection. A comment or
     * CDATA node qualifies only when the caret is between its delimiters; for type codes 4 and 11
     * the enclosing parent is returned.
     */
    private XMLNode splittableElement()
    {
        ISourceViewer viewer = getViewer();
        if(viewer == null)
            return null;
        Point point = viewer.getTextWidget().getSelectionRange();
        if(point.y != 0)
            return null;
        XMLTree tree = getXMLTree();
        XMLNode node = tree.findExactNode(point.x);
        // When the caret is exactly at the start of a node other than text or an end tag, the node
        // just before the caret is used instead, so a caret on a boundary looks at what it
        // follows.
        if(point.x == node.getOffset() && point.x > 0 && node.getType() != "com.ralnonor.xmltext" && node.getType() != "com.ralnonor.xmlendtag")
            node = tree.findExactNode(point.x - 1);
        switch(XMLConstants.getIntType(node.getType()))
        {
        case 0: // '\0'
            // Bounds are inclusive. Example: a comment at 10 with length 12 accepts caret offsets
            // 14 through 19.
            int commentStart = node.getOffset() + "<!--".length();
            int commentEnd = (node.getOffset() + node.getLength()) - "-->".length();
            if(point.x >= commentStart && point.x <= commentEnd)
                return node;
            else
                return null;

        case 5: // '\005'
            int cdataStart = node.getOffset() + "<![CDATA[".length();
            int cdataEnd = (node.getOffset() + node.getLength()) - "]]>".length();
            if(point.x >= cdataStart && point.x <= cdataEnd)
                return node;
            else
                break;

        case 4: // '\004'
        case 11: // '\013'
            return node.getParent();

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        default:
            return null;
        }
        return null;
    }

    public String splittableElementName()
    {
        return splittableElementName(splittableElement());
    }

    /**
     * Produces the label used by the context menu: "<!--" for comments, "<![CDATA[" for CDATA and
     * the qualified name otherwise, or null when there is nothing to act on.
     */
    public String splittableElementName(XMLNode node)
    {
        String name = null;
        if(node != null)
        {
            String type = node.getType();
            if(type == "com.ralnonor.xmlcomment")
                name = "<!--";
            else
            if(type == "com.ralnonor.xmlcdata")
                name = "<![CDATA[";
            else
                name = node.getQName();
        }
        return name;
    }

    public String joinableElementName()
    {
        return joinableElementName(joinableElement());
    }

    private String joinableElementName(XMLNode node)
    {
        return splittableElementName(node);
    }

    /**
     * Finds the later of two nodes to join. It needs an empty selection. For codes 0, 2, 3 and 5
     * the node at the caret is tested against the node before it; for codes 4 and 11 the node's
     * parent is tested instead.
     */
    private XMLNode joinableElement()
    {
        ISourceViewer viewer = getViewer();
        if(viewer == null)
            return null;
        Point point = viewer.getTextWidget().getSelectionRange();
        if(point.y != 0)
            return null;
        XMLTree tree = getXMLTree();
        XMLNode node = tree.findExactNode(point.x);
        switch(XMLConstants.getIntType(node.getType()))
        {
        case 0: // '\0'
        case 2: // '\002'
        case 3: // '\003'
        case 5: // '\005'
            XMLNode joinable = previousNodeSame(node);
            if(joinable != null)
                return joinable;
            else
                return null;

        case 4: // '\004'
        case 11: // '\013'
            XMLNode joinableParent = previousNodeSame(node.getParent());
            if(joinableParent != null)
                return joinableParent;
            else
                return null;

        case 1: // '\001'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        default:
            return null;
        }
    }

    /**
     * Returns node itself, not its predecessor, when the nearest non-whitespace node before it
     * is the same kind: a comment, CDATA, or an element with the same local name and namespace.
     */
    private XMLNode previousNodeSame(XMLNode node)
    {
        XMLNode previous = getPreviousNode(node);
        if(previous == null)
            return null;
        if(node.getType() == "com.ralnonor.xmlcomment")
        {
            if(previous.getType() == "com.ralnonor.xmlcomment")
                return node;
            else
                return null;
        }
        if(node.getType() == "com.ralnonor.xmlcdata")
        {
            if(previous.getType() == "com.ralnonor.xmlcdata")
                return node;
            else
                return null;
        }
        // When the previous node is an end tag, its parent start tag stands for the whole earlier
        // element, so it is compared by name against node.
        if(previous.getType() == "com.ralnonor.xmlendtag")
            previous = previous.getParent();
        if(previous == null || previous.getType() != "com.ralnonor.xmlstarttag" && previous.getType() != "com.ralnonor.xmlemptytag")
            return null;
        String localname = node.getLocalname();
        String namespace = node.getNamespace();
        String previousLocalname = previous.getLocalname();
        String previousNamespace = previous.getNamespace();
        if(!localname.equals(previousLocalname))
            return null;
        // A null namespace matches only another null namespace.
        if(namespace == null ? previousNamespace != null : !namespace.equals(previousNamespace))
            return null;
        else
            return node;
    }

    /**
     * Walks backwards over whitespace-only text nodes to the nearest meaningful node. It returns
     * null for a null node or one at offset 0, and stops at offset 0 even when that node is
     * whitespace.
     */
    private XMLNode getPreviousNode(XMLNode node)
    {
        if(node != null && node.getOffset() > 0)
        {
            XMLTree tree = getXMLTree();
            XMLNode previous;
            for(previous = tree.findExactNode(node.getOffset() - 1); previous.getType() == "com.ralnonor.xmltext" && previous.getOffset() > 0 && XMLCharacter.isWhitespace(previous.getContents()); previous = tree.findExactNode(previous.getOffset() - 1));
            return previous;
        } else
        {
            return null;
        }
    }

    private JoinElementsAction getJoinElementsAction()
    {
        if(fJoinElementsAction == null)
            fJoinElementsAction = new JoinElementsAction(this);
        return fJoinElementsAction;
    }

    /**
     * Joins the joinable node at the caret with its predecessor. The predecessor is found again
     * with getPreviousNode, and an end tag is replaced by its parent start tag before elements are
     * joined.
     */
    public void joinElements()
    {
        XMLNode later = joinableElement();
        if(later == null)
            return;
        XMLNode earlier = getPreviousNode(later);
        if(later.getType() == "com.ralnonor.xmlcomment")
            joinComments(earlier, later);
        else
        if(later.getType() == "com.ralnonor.xmlcdata")
        {
            joinCData(earlier, later);
        } else
        {
            if(earlier.getType() == "com.ralnonor.xmlendtag")
                earlier = earlier.getParent();
            joinElements(earlier, later);
        }
    }

    /**
     * Removes everything from the first comment's "-->" through the second comment's "<!--".
     * Example: "<!--a--> <!--b-->" with the first at 0 and the second at 9 removes 5 to 13, giving
     * "<!--ab-->".
     */
    private void joinComments(XMLNode first, XMLNode second)
    {
        int removeEnd = second.getOffset();
        removeEnd += "<!--".length();
        joinRemove((first.getOffset() + first.getLength()) - "-->".length(), removeEnd);
    }

    /**
     * Deletes the range from i up to j and keeps the caret on the same text. A caret after the
     * range moves left by j minus i, one inside it snaps to i, and one before it stays. Example:
     * removing 5 to 13 moves a caret at 15 to 7 and one at 10 to 5.
     */
    private void joinRemove(int i, int j)
    {
        IDocument document = getDocument();
        try
        {
            ISourceViewer viewer = getViewer();
            Point point = viewer.getTextWidget().getSelectionRange();
            document.replace(i, j - i, "");
            int caret = point.x;
            if(caret > j)
                caret -= j - i;
            else
            if(caret > i)
                caret = i;
            viewer.setSelectedRange(caret, 0);
        }
        catch(BadLocationException badlocationexception)
        {
            XMLPlugin.log(badlocationexception);
        }
    }

    /**
     * Same as joinComments but with CDATA delimiters: removes from the first section's "]]>"
     * through the second's "<![CDATA[".
     */
    private void joinCData(XMLNode first, XMLNode second)
    {
        int removeEnd = second.getOffset();
        removeEnd += "<![CDATA[".length();
        joinRemove((first.getOffset() + first.getLength()) - "]]>".length(), removeEnd);
    }

    /**
     * earlier is the earlier element and later the later one, with the same name. Joining only
     * goes ahead when the earlier element ends in its own matching end tag.
     */
    private void joinElements(XMLNode earlier, XMLNode later)
    {
        boolean earlierEmpty = earlier.getType() == "com.ralnonor.xmlemptytag";
        boolean laterEmpty = later.getType() == "com.ralnonor.xmlemptytag";
        int i;
        int j;
        if(!earlierEmpty)
        {
            XMLNode earlierEnd = earlier.getLastChild();
            if(earlierEnd == null || earlierEnd.getType() != "com.ralnonor.xmlendtag")
                return;
            if(!earlierEnd.getQName().equals(earlier.getQName()))
                return;
            if(!laterEmpty)
            {
                i = earlierEnd.getOffset();
            } else
            {
                i = earlierEnd.getOffset();
                i += earlierEnd.getLength();
            }
            j = later.getOffset();
            j += later.getLength();
        } else
        {
            // When the earlier element is an empty tag, that tag and the text up to the later
            // element are removed, so "<p/> <p>b</p>" becomes "<p>b</p>".
            i = earlier.getOffset();
            j = later.getOffset();
        }
        // Removal and reformatting around the caret share one compound change, and the finally
        // block closes it even when formatting throws.
        beginCompoundChange();
        try
        {
            joinRemove(i, j);
            ISourceViewer viewer = getViewer();
            IDocument document = getDocument();
            Point point = viewer.getTextWidget().getSelectionRange();
            Formatter formatter = new Formatter();
            if(formatter.backgroundFormat(document, getXMLTree(), getWalker(), point, getTabWidth(), getSpacesForTabs(), getWrapMargin()))
                formatter.applyFormat(document, viewer);
        }
        finally
        {
            endCompoundChange();
        }
    }

    private UncommentAction getUncommentAction()
    {
        if(fUncommentAction == null)
            fUncommentAction = new UncommentAction(this);
        return fUncommentAction;
    }

    private CommentAction getCommentAction()
    {
        if(fCommentAction == null)
            fCommentAction = new CommentAction(this);
        return fCommentAction;
    }

    /**
     * Allows commenting when both ends of the selection are inside text nodes, or when the
     * selection starts exactly at one node's start and ends exactly at another node's start.
     */
    public boolean canComment()
    {
        ISourceViewer viewer = getViewer();
        if(viewer == null)
        {
            return false;
        } else
        {
            Point point = viewer.getTextWidget().getSelectionRange();
            XMLTree tree = getXMLTree();
            XMLNode startNode = tree.findExactNode(point.x);
            XMLNode endNode = tree.findExactNode(point.x + point.y);
            if(startNode != null && endNode != null && (startNode.getType() == "com.ralnonor.xmltext" && endNode.getType() == "com.ralnonor.xmltext" || point.x == startNode.getOffset() && point.x + point.y == endNode.getOffset()))
                return true;
            else
                return false;
        }
    }

    /**
     * With an empty selection it inserts an empty comment and puts the caret inside it. Otherwise
     * it wraps the selection and selects the whole new comment.
     */
    public void comment()
    {
        if(!canComment())
            return;
        ISourceViewer viewer = getViewer();
        if(viewer == null)
            return;
        Point point = viewer.getTextWidget().getSelectionRange();
        IDocument document = getDocument();
        try
        {
            if(point.y == 0)
            {
                document.replace(point.x, 0, "<!---->");
                viewer.setSelectedRange(point.x + "<!--".length(), 0);
            } else
            {
                String selected = document.get(point.x, point.y);
                String commented = (new StringBuffer("<!--")).append(hideNestedComments(selected)).append("-->").toString();
                document.replace(point.x, point.y, commented);
                viewer.setSelectedRange(point.x, commented.length());
            }
        }
        catch(BadLocationException badlocationexception)
        {
            XMLPlugin.log(badlocationexception);
        }
    }

    /**
     * Escapes each "--" as "-#-" so the wrapped text cannot close the new comment. Example: "a--b"
     * becomes "a-#-b", and "a---b" becomes "a-#-#-b" because the search restarts on the second
     * dash of each pair.
     */
    private String hideNestedComments(String text)
    {
        int i = 0;
        int j = text.indexOf("--");
        int length = text.length();
        if(j < 0)
            return text;
        char chars[] = text.toCharArray();
        StringBuffer buffer = new StringBuffer();
        for(; j >= 0; j = text.indexOf("--", j))
        {
            buffer.append(chars, i, j - i);
            buffer.append("-#");
            i = j + 1;
            j = i;
        }

        if(i < length)
            buffer.append(text.substring(i));
        return buffer.toString();
    }

    /**
     * Replaces the comment under the caret with its inner text, restores escaped inner comments,
     * and selects the result. An unterminated comment keeps everything after "<!--".
     */
    public void uncomment()
    {
        ISourceViewer viewer = getViewer();
        if(viewer == null)
            return;
        Point point = viewer.getTextWidget().getSelectionRange();
        XMLTree tree = getXMLTree();
        XMLNode commentNode = tree.findExactNode(point.x);
        if(commentNode.getType() != "com.ralnonor.xmlcomment")
            return;
        String text = commentNode.getContents();
        text = exposeNestedComments(text, "<!--".length(), text.endsWith("-->") ? text.length() - "-->".length() : text.length());
        IDocument document = getDocument();
        try
        {
            document.replace(commentNode.getOffset(), commentNode.getLength(), text);
        }
        catch(BadLocationException badlocationexception)
        {
            XMLPlugin.log(badlocationexception);
        }
        // Runs even when the replace failed and was logged, so the selection then uses the
        // unchanged offset and the computed length.
        viewer.setSelectedRange(commentNode.getOffset(), text.length());
    }

    /**
     * Returns the slice from i to j with escapes undone. Example: the body "a<!-#-b-#->c" becomes
     * "a<!--b-->c", and a stray "-#-" at depth 0 becomes "--".
     */
    private String exposeNestedComments(String text, int i, int j)
    {
        // The fast path searches for "-#-" from i to the end of the whole text, not only up to j.
        if(text.indexOf("-#-", i) < 0)
        {
            text = text.substring(i, j);
        } else
        {
            StringBuffer buffer = new StringBuffer();
            char chars[] = text.toCharArray();
            int depth = 0;
            int openLength = "!-*-".length();
            int closeLength = "*-".length();
            // depth counts the nesting depth of escaped comments. Only the outermost level (depth becomes
            // 0 or 1) is restored to real "<!--" or "-->", and deeper levels stay escaped.
            for(int pos = i; pos < j; pos++)
            {
                char c = chars[pos];
                if(c == '<')
                {
                    // The guard pos + openLength <= j keeps the four look-ahead reads chars[pos+1..pos+4] inside
                    // the slice.
                    if(pos + openLength <= j && chars[pos + 1] == '!' && chars[pos + 2] == '-' && chars[pos + 3] == '#' && chars[pos + 4] == '-')
                    {
                        // openLength plus the loop's own increment steps over all five characters
                        // of "<!-#-".
                        pos += openLength;
                        if(depth == 0)
                            buffer.append("<!--");
                        else
                            buffer.append("<!-#-");
                        depth++;
                    } else
                    {
                        buffer.append('<');
                    }
                } else
                if(c == '-')
                {
                    if(pos + closeLength <= j && chars[pos + 1] == '#' && chars[pos + 2] == '-')
                    {
                        // An escaped end "-#->" is only recognised inside an open escaped comment
                        // (depth > 0). Otherwise "-#-" is read as an escaped "--".
                        if(depth > 0 && pos + closeLength < j && chars[pos + 3] == '>')
                        {
                            // Steps over "-#->" (three characters here plus the loop increment).
                            pos += closeLength + 1;
                            if(depth == 1)
                                buffer.append("-->");
                            else
                                buffer.append("-#->");
                            depth--;
                        } else
                        {
                            // Skips only the "#"; the third character "-" is read again in the
                            // next iteration, so "-#-" at depth 0 comes out as "--".
                            pos++;
                            if(depth > 0)
                                buffer.append("-#");
                            else
                                buffer.append('-');
                        }
                    } else
                    {
                        buffer.append('-');
                    }
                } else
                {
                    buffer.append(c);
                }
            }

            text = buffer.toString();
        }
        return text;
    }

    /**
     * The outline page shares this editor's document provider.
     */
    protected BaseContentOutlinePage createContentOutlinePage()
    {
        return new XMLNewContentOutlinePage(getDocumentProvider(), this);
    }

    /**
     * Clearing the cache makes getOldParams and documentChanged compute the grammar choice again.
     */
    protected void resetParseParams()
    {
        fOldParams = null;
    }

    /**
     * reparse marks a structural change. Without one, a reparse is still forced for DTD-kind editors,
     * for edits in the doctype range, or for edits in the root range when the schema choice
     * depends on the root.
     */
    protected void documentChanged(Position positions[], IDocument document, int modStart, int addedCharCount, int removedCharCount, boolean reparse)
    {
        // Changes made while the partitioner is being installed are ignored completely.
        if(fInitializing)
            return;
        // Listeners, auto-flow and the tag-name hook run before any reparse decision, for every
        // change.
        notifyCursorListeners();
        checkAutoFlow(document, modStart, addedCharCount, removedCharCount);
        checkTagNameChanged(document, modStart, addedCharCount, removedCharCount);
        // On a structural change checkAuto has just stored fresh parameters, so initializing tells
        // the code below not to compute them a second time.
        if(reparse)
            checkAuto(document);
        boolean initializing = reparse;
        if(!reparse)
        {
            // Kind 1 always reparses. Otherwise an edit in the doctype range reparses, and an edit
            // in the root start tag reparses when the choice came from matching or xsi attributes.
            // Only the added length is tested for overlap.
            int kind = getEditorKind();
            if(kind == 1)
                reparse = true;
            else
            if(fOldParams != null && getDoctRange(doctRange).overlapsWith(modStart, addedCharCount))
                reparse = true;
            else
            if(fOldParams != null && (fOldParams.pref || fOldParams.txsd) && (fOldParams.matc || fOldParams.exsd) && getRootRange(rootRange).overlapsWith(modStart, addedCharCount))
                reparse = true;
        }
        if(reparse)
        {
            if(!initializing || fOldParams == null)
                fOldParams = getDTDParams();
            // Automatic and "none" handling never start the parse thread, and neither does a
            // missing URL.
            if(!fOldParams.auto && !fOldParams.none)
            {
                String url = getUrl();
                if(url != null)
                    parse(getXMLTree().getDoctypeContents(true), getRootContents(), url, getEditorInput(), fOldParams);
            }
        }
    }

    private void checkTagNameChanged(IDocument document, int modStart, int addedCharCount, int removedCharCount)
    {
    }

    /**
     * Tests whether the half-open ranges i to j and k to l intersect. Example: 2 to 5 and 5 to 8
     * do not, while 2 to 6 and 5 to 8 do.
     */
    private boolean overlaps(int i, int j, int k, int l)
    {
        if(l <= i || j <= k)
            return false;
        return true;
    }

    /**
     * Skips reflow while a reflow is pending, during undo or redo, and for changes at offset 0.
     * Otherwise it queues one when the edited line is wider than the wrap margin.
     */
    private void checkAutoFlow(IDocument document, int modStart, int addedCharCount, int removedCharCount)
    {
        if(fInAutoFlow)
            return;
        if(isInUndoRedo())
            return;
        if(modStart <= 0)
            return;
        if(shouldFlowLong(document, modStart))
            doAutoFlow(document, modStart);
    }

    /**
     * Line width is measured with tabs expanded by the tabber; a line is too long only when its
     * width exceeds the wrap margin. A bad offset is logged and counts as not too long.
     */
    private boolean shouldFlowLong(IDocument document, int offset)
    {
        if(!getAutoFlowLong())
            return false;
        try
        {
            IRegion line = document.getLineInformationOfOffset(offset);
            String lineText = document.get(line.getOffset(), line.getLength());
            TabCalculator tabber = getTabber();
            if(tabber.countWholeLine(lineText) > getWrapMargin())
                return true;
        }
        catch(BadLocationException badlocationexception)
        {
            XMLPlugin.log(badlocationexception);
        }
        return false;
    }

    /**
     * Defers the reflow to the display thread. At that point it checks again at the current caret,
     * because the document or caret may have moved, and formats around the caret.
     */
    private void doAutoFlow(final IDocument document, int offset)
    {
        if(fInAutoFlow)
            return;
        final ISourceViewer viewer = getViewer();
        if(viewer == null)
            return;
        final StyledText widget = viewer.getTextWidget();
        if(widget == null)
            return;
        fInAutoFlow = true;
        getDisplay().asyncExec(new Runnable() {

            public void run()
            {
                try
                {
                    // The widget may have been disposed between queuing and running, so the
                    // runnable gives up in that case.
                    if(widget.isDisposed())
                        return;
                    Point point = widget.getSelectionRange();
                    if(!shouldFlowLong(document, point.x))
                        return;
                    Formatter formatter = new Formatter();
                    if(formatter.backgroundFormat(document, getXMLTree(), getWalker(), point, getTabWidth(), getSpacesForTabs(), getWrapMargin()))
                    {
                        // The format is applied between convertToCompoundChange and
                        // endCompoundChange, with endCompoundChange in a finally block.
                        convertToCompoundChange();
                        try
                        {
                            formatter.applyFormat(document, viewer);
                        }
                        finally
                        {
                            endCompoundChange();
                        }
                    }
                }
                finally
                {
                    // Cleared in finally so a failed or skipped reflow does not block future ones.
                    fInAutoFlow = false;
                }
            }

        });
    }

    /**
     * Recomputes the grammar choice, caches it in fOldParams and requests a parse; parse's own
     * guards still apply.
     */
    protected void updateContentAssist()
    {
        parse(getXMLTree().getDoctypeContents(true), getRootContents(), getUrl(), getEditorInput(), fOldParams = getDTDParams());
    }

    private DTDParams getOldParams()
    {
        if(fOldParams == null)
            fOldParams = getDTDParams();
        return fOldParams;
    }

    /**
     * Reports validation as needed only when XML Schema was chosen; parse skips that case, so XSD
     * loading does not go through the parse thread.
     */
    protected boolean needValidate()
    {
        return getOldParams().txsd;
    }

    /**
     * Fills position with the root node's offset and length, or with 0 and 0 when there is no
     * root.
     */
    Position getRootRange(Position position)
    {
        return copyPos(getXMLTree().getRoot(), position);
    }

    /**
     * Extends the doctype range to cover the internal subset, up to the start of the doctype end
     * node or the end of the last child.
     */
    protected Position getDoctRange(Position position)
    {
        XMLNode doctype = getXMLTree().getDoctype();
        copyPos(doctype, position);
        if(doctype != null && doctype.getType() == "com.ralnonor.xmldoctypestart")
        {
            XMLNode lastChild = doctype.lastChild;
            if(lastChild != null)
                if(lastChild.getType() == "com.ralnonor.xmldoctypeend")
                    position.setLength(lastChild.getOffset() - position.getOffset());
                else
                    position.setLength((lastChild.getOffset() + lastChild.getLength()) - position.getOffset());
        }
        return position;
    }

    /**
     * Copies offset and length into target and returns it; a null source resets target to offset 0
     * and length 0.
     */
    protected Position copyPos(Position source, Position target)
    {
        if(source == null)
        {
            target.setOffset(0);
            target.setLength(0);
        } else
        {
            target.setOffset(source.getOffset());
            target.setLength(source.getLength());
        }
        return target;
    }

    protected String getRootContents()
    {
        String contents = null;
        XMLNode root = getXMLTree().getRoot();
        if(root != null)
            contents = root.getContents();
        return contents;
    }

    protected void notifyCursorListeners()
    {
        ICursorListener listener;
        for(Iterator it = fCursorListeners.iterator(); it.hasNext(); listener.modified())
            listener = (ICursorListener)it.next();

    }

    /**
     * Returns false on the first non-whitespace character. It returns true for an all-whitespace
     * or empty region, and also when the region cannot be read.
     */
    protected boolean notAllWS(IDocument document, ITypedRegion region)
    {
        try
        {
            String text = document.get(region.getOffset(), region.getLength());
            int length = text.length();
            for(int j = 0; j < length; j++)
                if(!XMLCharacter.isWhitespace(text.charAt(j)))
                    return false;

            return true;
        }
        catch(BadLocationException badlocationexception)
        {
            XMLPlugin.log(badlocationexception);
        }
        return true;
    }

    /**
     * Requests a delayed grammar load. Each call stores the latest arguments and pushes the
     * deadline to 500 ms from now, so a burst of calls at 0 ms and 300 ms ends in a single load
     * near 800 ms using the second call's arguments.
     */
    public void parse(String s, String s1, String s2, IEditorInput ieditorinput, DTDParams dtdparams)
    {
        // Only file inputs are parsed; without the pro configuration only kinds 0 and 1 are; XML
        // Schema choices and kind 4 return before the state changes.
        if(!(ieditorinput instanceof IFileEditorInput))
            return;
        if(!Config.pro() && getEditorKind() != 0 && getEditorKind() != 1)
            return;
        if(dtdparams.txsd || getEditorKind() == 4)
            return;
        // Shows the parsing state at once, on the calling thread, before the delay starts.
        setXmlParseState(dtdparams, true, false);
        synchronized(fParseLock)
        {
            fWakeup = System.currentTimeMillis() + 500L;
            fDoctype = s;
            fRoot = s1;
            fUrl = s2;
            fParseInput = ieditorinput;
            fParseParams = dtdparams;
            // A running thread is asked for another round. The interrupt wakes its wait early, but
            // the wait loop then waits again until the new deadline.
            if(fParseThread != null && fParseThread.isAlive())
            {
                fAgain = true;
                fParseThread.interrupt();
            } else
            {
                fParseThread = new Thread() {

                    public void run()
                    {
                        while(true)
                        {
                            String doctype;
                            String root;
                            String url;
                            IEditorInput input;
                            DTDParams params;
                            synchronized(fParseLock)
                            {
                                // wait until the edits have been quiet for the delay
                                long delay;
                                // Waits until the deadline passes; interrupts are swallowed and
                                // the remaining delay is computed again from fWakeup.
                                while((delay = fWakeup - System.currentTimeMillis()) > 0L)
                                    try
                                    {
                                        fParseLock.wait(delay);
                                    }
                                    catch(InterruptedException interruptedexception) { }
                                // Copies the arguments under the lock and clears fAgain, so a
                                // request arriving during reallyParse sets it again and gets its
                                // own round.
                                doctype = fDoctype;
                                root = fRoot;
                                url = fUrl;
                                input = fParseInput;
                                params = fParseParams;
                                fAgain = false;
                            }
                            reallyParse(doctype, root, url, input, params);
                            synchronized(fParseLock)
                            {
                                // The thread clears fParseThread and exits only under the lock and
                                // only when no new request came in, so parse either sees a live
                                // thread or starts a new one.
                                if(!fAgain)
                                {
                                    fParseThread = null;
                                    return;
                                }
                            }
                        }
                    }

                };
                fParseThread.setName("XMLParseThread");
                // Runs below the caller's priority: a caller at 5 gives (5 + 1) / 2 = 3.
                fParseThread.setPriority((Thread.currentThread().getPriority() + 1) / 2);
                fParseThread.start();
            }
        }
    }

    /**
     * Maps schema kind (XSD, RNC/RNG, auto, other) by outcome (parsing, then parsed, then neither) to
     * a state code from 1 to 12.
     */
    final void setXmlParseState(DTDParams dtdparams, boolean parsing, boolean parsed)
    {
        // XML Schema is checked first, then rnc or rng, then auto. Example: an rnc choice still
        // parsing gives 3, and one that loaded gives 6.
        byte state = 0;
        if(dtdparams.txsd)
            if(parsing)
                state = 2;
            else
            if(parsed)
                state = 5;
            else
                state = 8;
        else
        if(dtdparams.trnc || dtdparams.trng)
            if(parsing)
                state = 3;
            else
            if(parsed)
                state = 6;
            else
                state = 9;
        else
        if(dtdparams.auto)
            if(parsing)
                state = 10;
            else
            if(parsed)
                state = 11;
            else
                state = 12;
        else
        if(parsing)
            state = 1;
        else
        if(parsed)
            state = 4;
        else
            state = 7;
        setParseState(state);
    }

    /**
     * Runs on the parse thread. It loads the grammar for the chosen kind and parameters, installs
     * a non-null walker, and posts the final state update through asyncExec.
     */
    protected boolean reallyParse(String doctype, String root, String url, IEditorInput input, final DTDParams dtdparams)
    {
        XMLSchemaReaderShell reader = new XMLSchemaReaderShell();
        IWalker walker = reader.backgroundReadSchema(getEditorKind(), dtdparams, url, null, doctype, getResourceWatcherCallback());
        if(walker != null)
            setWalker(walker);
        // A null or EmptyWalker result counts as not loaded, which selects the "neither" state
        // code.
        final boolean loaded = walker != null && !(walker instanceof EmptyWalker);
        asyncExec(new Runnable() {
            public void run()
            {
                setXmlParseState(dtdparams, false, loaded);
            }
        });
        return loaded;
    }

    /**
     * Lists the grammar locations a start tag refers to. It adds the XSD schema's own location for
     * an xs:schema root and the locations from xsi schemaLocation or noNamespaceSchemaLocation
     * attributes. Example: xsi:schemaLocation="urn:a a.xsd urn:b b.xsd" yields a.xsd and b.xsd.
     */
    protected String[] parseSchemaLocations(String startTag)
    {
        LinkedList locations = new LinkedList();
        char chars[] = startTag.toCharArray();
        StringBuffer elementName = new StringBuffer();
        // The element name is read from index 1, just after "<", for as long as identifier
        // characters continue.
        for(int i = 1; i < chars.length && XMLCharacter.isIDPart(chars[i]); i++)
            elementName.append(chars[i]);

        List attributes = TagParser.getAttributeList(chars, 0, chars.length);
        HashMap namespaces = new HashMap();
        // The map is seeded with a null default namespace; if it still holds only that seed after
        // the declarations are parsed, the tag declares no namespaces and the result is empty.
        namespaces.put("", null);
        NSParser.parseNS(attributes, namespaces);
        if(namespaces.size() == 1 && namespaces.get("") == null)
            return new String[0];
        String localname = elementName.toString();
        String prefix = "";
        int colon = localname.lastIndexOf(':');
        if(colon >= 0)
        {
            prefix = localname.substring(0, colon);
            localname = localname.substring(colon + 1);
        }
        if("http://www.w3.org/2001/XMLSchema".equals((String)namespaces.get(prefix)) && localname.equals("schema"))
            locations.add("http://www.w3.org/2001/XMLSchema.xsd");
        for(Iterator it = attributes.iterator(); it.hasNext();)
        {
            String attrName = (String)it.next();
            String attrValue = (String)it.next();
            prefix = "";
            colon = attrName.lastIndexOf(':');
            if(colon >= 0)
                prefix = attrName.substring(0, colon);
            // An attribute without a prefix is looked up under "", that is, the default namespace
            // in this map.
            String namespace = (String)namespaces.get(prefix);
            if(namespace != null && namespace.equals("http://www.w3.org/2001/XMLSchema-instance"))
            {
                localname = attrName.substring(colon + 1);
                boolean isSchemaLocation = localname.equals("schemaLocation");
                if(!isSchemaLocation && !localname.equals("noNamespaceSchemaLocation"))
                    continue;
                Iterator values = listValueToList(attrValue).iterator();
                while(values.hasNext()) 
                {
                    // In schemaLocation only every second token is a location; a namespace with no
                    // location after it ends the loop.
                    if(isSchemaLocation)
                    {
                        values.next();
                        if(!values.hasNext())
                            break;
                    }
                    locations.add(values.next());
                }
            }
        }

        return (String[])locations.toArray(new String[locations.size()]);
    }

    /**
     * Splits a list value on XML whitespace. Example: "  a b " gives ["a", "b"] and an empty
     * string gives an empty list.
     */
    public static List listValueToList(String value)
    {
        LinkedList tokens = new LinkedList();
        boolean inToken = false;
        int i = -1;
        int j = value.length();
        for(int k = 0; k < j; k++)
        {
            char c = value.charAt(k);
            if(XMLCharacter.isWhitespace(c))
            {
                if(inToken)
                {
                    tokens.add(value.substring(i, k));
                    inToken = false;
                    // Setting i to the length after each token makes the trailing check add
                    // nothing when the value ends in whitespace.
                    i = j;
                }
            } else
            if(!inToken)
            {
                inToken = true;
                i = k;
            }
        }

        if(i >= 0 && i < j)
            tokens.add(value.substring(i));
        return tokens;
    }

    /**
     * Asks the XML partitioner for the typed region at offset; a null document fails the
     * assertion.
     */
    public static ITypedRegion getPartition(IDocument document, int offset)
    {
        Assert.isTrue(document != null, "null document");
        return PartitionUtils.getPartition(document, "com.ralnonor.xmlpartitioner", offset, false);
    }

    public ITypedRegion getPartition(int offset)
    {
        return getPartition(getDocument(), offset);
    }

    protected boolean isSelectionChanging()
    {
        return fIgnoreSelectionChange;
    }

    protected void setSelectionChanging(boolean changing)
    {
        fIgnoreSelectionChange = changing;
    }

    /**
     * The cursor listener can only be attached after the base class has created the text widget.
     */
    public void createPartControl(Composite parent)
    {
        super.createPartControl(parent);
        StyledText text = getSourceViewer().getTextWidget();
        text.addMouseListener(fCursorListener);
        text.addKeyListener(fCursorListener);
    }

    /**
     * Leaves the static registry before the base class disposes the widgets, so
     * invalidatePresentations no longer reaches this editor.
     */
    public void dispose()
    {
        fEditors.remove(this);
        super.dispose();
    }

    protected void verifyKey(VerifyEvent event)
    {
    }

    /**
     * Returns the offset a word-left move lands on. It skips spaces and tabs, then jumps over a
     * whole markup token. Example: with the caret after "</foo>" it lands on the "<", and after "x
     * <foo" it also lands on the "<".
     */
    protected int posLeft(IDocument document, int i)
    {
        if(i > 0)
        {
            i--;
            char c;
            // Reads c and then decrements, so after the loop i points one character before c.
            for(c = get(document, i--); (c == ' ' || c == '\t') && i >= 0; c = get(document, i--));
            // When c is the first character of the document, no token skip happens and the result
            // is 0.
            if(i >= 0)
            {
                switch(c)
                {
                case 13: // '\r'
                case 59: // ';'
                    break;

                // A line feed preceded by a carriage return is treated as one line break.
                case 10: // '\n'
                    if(i >= 0 && get(document, i) == '\r')
                        i--;
                    break;

                // A quote directly after "=" moves back over both, so the move stops before the
                // "=".
                case 34: // '"'
                case 39: // '\''
                    if(i >= 0 && get(document, i) == '=')
                        i--;
                    break;

                case 62: // '>'
                    if(i >= 0 && (c = get(document, i)) == '/')
                    {
                        i--;
                        break;
                    }
                    // For "name>" the scan walks back over the name and jumps before a preceding
                    // "</", "<!" or "<?"; a plain "<name>" only moves before the ">".
                    if(XMLCharacter.isIDPart(c))
                    {
                        int j;
                        for(j = i - 1; j >= 0 && XMLCharacter.isIDPart(c = get(document, j)); j--);
                        if(j - 1 >= 0 && (c == '/' || c == '!' || c == '?') && get(document, j - 1) == '<')
                            i = j - 2;
                    }
                    break;

                case 91: // '['
                    if(i - 2 >= 0)
                    {
                        String before = get(document, i - 2, 3);
                        if(before.equals("<[["))
                        {
                            i -= 3;
                        } else
                        if(before.equals("TA[") && i - 4 >= 0 && get(document, i - 4, 5).equals("<!CDAT"))
                            i -= 5;
                    }
                    break;

                // An identifier moves back to its start and also over a preceding "/" and "<";
                // other characters move back until a stop character.
                default:
                    if(XMLCharacter.isIDPart(c))
                    {
                        for(; i >= 0 && XMLCharacter.isIDPart(get(document, i)); i--);
                        if(i >= 0 && get(document, i) == '/')
                            i--;
                        if(i >= 0 && get(document, i) == '<')
                            i--;
                    } else
                    {
                        for(; i >= 0 && !isStopChar(get(document, i)); i--);
                    }
                    break;
                }
            }
            // The loops leave i one character before the landing spot, so this increment turns it
            // into the offset of the first character of the token.
            i++;
        }
        return i;
    }

    /**
     * Whitespace, identifier characters and fStopSet end a backward scan of non-identifier text.
     */
    protected boolean isStopChar(char c)
    {
        if(XMLCharacter.isWhitespace(c) || XMLCharacter.isIDPart(c))
            return true;
        return in(c, fStopSet);
    }

    /**
     * Forward counterpart of posLeft: it skips one markup token and then any spaces or tabs.
     * Example: at "</foo> x" it ends on "x", and at "<foo a" it ends on "a", because ">" is
     * consumed only after an end tag name.
     */
    protected int posRight(IDocument document, int i)
    {
        int j = document.getLength();
        if(i < j)
        {
            char c = get(document, i++);
            switch(c)
            {
            case 60: // '<'
                // "<!--" is taken as a unit; after it no name scan follows.
                if(i < j && (c = get(document, i)) == '!')
                {
                    char firstDash;
                    if(++i < j && (firstDash = get(document, i)) == '-')
                    {
                        char secondDash;
                        if(++i < j && (secondDash = get(document, i)) == '-')
                            i++;
                    } else
                    if(i < j && get(document, i) == '[')
                    {
                        if(++i < j && get(document, i) == '[')
                        {
                            i++;
                            if(j - i >= 6 && get(document, i, 6).equals("CDATA["))
                                i += "CDATA[".length();
                        }
                    }
                    break;
                }
                boolean endTag = false;
                if(i < j)
                {
                    if((c = get(document, i)) == '/')
                    {
                        endTag = true;
                        i++;
                    } else
                    if(c == '!' || c == '?')
                        i++;
                }
                for(; i < j && XMLCharacter.isIDPart(c = get(document, i)); i++);
                if(i < j && endTag && c == '>')
                    i++;
                break;

            case 62: // '>'
            case 9: // '\t'
            case 32: // ' '
            case 59: // ';'
            case 34: // '"'
            case 39: // '\''
                break;

            // A carriage return followed by a line feed is stepped over as one break.
            case 13: // '\r'
                char lineFeed;
                if(i < j && (lineFeed = get(document, i)) == '\n')
                    i++;
                break;

            // "=" takes an opening quote with it.
            case 61: // '='
                char quote;
                if(i < j && ((quote = get(document, i)) == '"' || quote == '\''))
                    i++;
                break;

            case 47: // '/'
                char nameChar;
                for(; i < j && XMLCharacter.isIDPart(nameChar = get(document, i)); i++);
                char closer;
                if(i < j && (closer = get(document, i)) == '>')
                    i++;
                break;

            // "-->" and "]]>" are consumed whole when the dash or bracket starts one.
            case 45: // '-'
                if(i + 1 < j && get(document, i, 2).equals("->"))
                    i += 2;
                break;

            case 93: // ']'
                if(i + 1 < j && get(document, i, 2).equals("]>"))
                    i += 2;
                break;

            default:
                if(XMLCharacter.isIDPart(c))
                {
                    char idChar;
                    for(; i < j && XMLCharacter.isIDPart(idChar = get(document, i)); i++);
                } else
                {
                    char tokenChar;
                    for(; i < j && !inStart(tokenChar = get(document, i)); i++);
                }
                break;
            }
            char blank;
            for(; i < j && ((blank = get(document, i)) == ' ' || blank == '\t'); i++);
        }
        return i;
    }

    /**
     * Whitespace, identifier characters and fStartSet end a forward scan of non-identifier text.
     */
    protected boolean inStart(char c)
    {
        if(XMLCharacter.isIDPart(c) || XMLCharacter.isWhitespace(c))
            return true;
        return in(c, fStartSet);
    }

    protected boolean in(char c, char set[])
    {
        for(int i = 0; i < set.length; i++)
            if(c == set[i])
                return true;

        return false;
    }

    /**
     * Single-character read that logs a bad offset and returns '\0', so scans treat positions
     * outside the document as a character that is neither whitespace nor an identifier.
     */
    protected char get(IDocument document, int offset)
    {
        try
        {
            return document.get(offset, 1).charAt(0);
        }
        catch(BadLocationException badlocationexception)
        {
            XMLPlugin.log(badlocationexception);
        }
        return '\0';
    }

    /**
     * Range read that logs failures and returns "", which matches no literal it is compared with.
     */
    protected String get(IDocument document, int offset, int length)
    {
        try
        {
            return document.get(offset, length);
        }
        catch(BadLocationException badlocationexception)
        {
            XMLPlugin.log(badlocationexception);
        }
        return "";
    }

    /**
     * Adds a listener only if it is not already registered, so each listener is notified once per
     * event.
     */
    public void addCursorListener(ICursorListener listener)
    {
        if(!fCursorListeners.contains(listener))
            fCursorListeners.add(listener);
    }

    public void removeCursorListener(ICursorListener listener)
    {
        fCursorListeners.remove(listener);
    }

    /**
     * Runs when "/" is released. If the caret follows an empty tag, a matching end tag after it
     * (with only whitespace between) is queued for removal; if it follows an end tag with no name,
     * a fill is queued. Only one removal is pending at a time.
     */
    private void removeEndTag()
    {
        if(fDanglingEndTag != null)
            return;
        ISourceViewer viewer = getSourceViewer();
        if(viewer == null)
            return;
        Point point = viewer.getSelectedRange();
        if(point.y != 0)
            return;
        if(point.x <= 0)
            return;
        viewer.getDocument();
        // The node just before the caret is the tag that the "/" just changed.
        XMLNode emptyTag = getXMLTree().findExactNode(point.x - 1);
        if(emptyTag.getType() == "com.ralnonor.xmlemptytag")
        {
            QName name = emptyTag.getQName((QName)null);
            QName endName = new QName();
            for(XMLNode sibling = emptyTag.getNextSibling(); sibling != null; sibling = sibling.getNextSibling())
            {
                // With removal switched off, a following end tag falls into the else branch and
                // stops the scan.
                if(sibling.getType() == "com.ralnonor.xmlendtag" && fAutoRemoveEndTag)
                {
                    sibling.getQName(endName);
                    if(name.namespace.equals(endName.namespace) && name.localname.equals(endName.localname))
                    {
                        String tagName = emptyTag.getQName();
                        XMLNode ancestor = emptyTag.getParent();
                        XMLNode endTag = sibling;
                        // The parser may have given the end tag to a same-named ancestor. If that
                        // ancestor's last child is this end tag, it needs another end tag among
                        // its own siblings, or the method returns without removing anything.
                        for(; ancestor != null; ancestor = ancestor.getParent())
                        {
                            if(!ancestor.getQName().equals(tagName))
                                continue;
                            if(ancestor.getLastChild() != endTag)
                                break;
                            endTag = null;
                            for(XMLNode candidate = ancestor.getNextSibling(); candidate != null; candidate = candidate.getNextSibling())
                                if(candidate.getType() == "com.ralnonor.xmlendtag" && candidate.getQName().equals(tagName))
                                {
                                    endTag = candidate;
                                    break;
                                }

                            if(endTag == null)
                                return;
                        }

                        fDanglingParent = emptyTag;
                        fDanglingEndTag = sibling;
                        // The removal runs later on the display thread; doRemoveEndTag checks
                        // again that both nodes are still in the tree.
                        Display.getCurrent().asyncExec(new Runnable() {

                            public void run()
                            {
                                doRemoveEndTag();
                            }

                        });
                        return;
                    }
                } else
                if(sibling.getType() != "com.ralnonor.xmltext" || !XMLCharacter.isWhitespace(sibling.getContents()))
                {
                    return;
                }
            }

        } else
        if(shouldFillEndTag(emptyTag))
        {
            fFillEndTag = emptyTag;
            Display.getCurrent().asyncExec(new Runnable() {

                public void run()
                {
                    doFillEndTag();
                }

            });
        }
    }

    /**
     * Inserts the parent's name and ">" after "</" and puts the caret after the inserted ">".
     * Example: "</" at 40 under an item element inserts "item>" at 42, and the caret goes to 42 +
     * 4 - 1 + 2 = 47.
     */
    private void doFillEndTag()
    {
        if(fFillEndTag == null)
            return;
        // The check is repeated because the tree may have changed since the fill was queued.
        if(!shouldFillEndTag(fFillEndTag))
            return;
        ISourceViewer viewer = getSourceViewer();
        if(viewer == null)
            return;
        IDocument document = viewer.getDocument();
        String parentName = fFillEndTag.getParent().getQName();
        try
        {
            int insertAt = fFillEndTag.getOffset() + 2;
            document.replace(insertAt, 0, (new StringBuffer(String.valueOf(parentName))).append(">").toString());
            viewer.setSelectedRange((insertAt + parentName.length()) - 1 + 2, 0);
        }
        catch(BadLocationException badlocationexception)
        {
            XMLPlugin.log(badlocationexception);
        }
        finally
        {
            // Cleared in finally so a failed fill is not retried.
            fFillEndTag = null;
        }
    }

    private boolean shouldRemoveEndTag()
    {
        return fAutoRemoveEndTag;
    }

    /**
     * True only for an end tag with no name yet (fewer than three characters, or no name-start
     * character after "</"). The parent must not be closed already: either this tag is its last
     * child, or its last child is not an end tag or has a different name.
     */
    private boolean shouldFillEndTag(XMLNode endTag)
    {
        if(!fAutoFillEndTag)
            return false;
        boolean fill = false;
        if(endTag.getType() == "com.ralnonor.xmlendtag")
        {
            String contents = endTag.getContents();
            if(contents.length() < 3 || !XMLCharacter.isIDStart(contents.charAt(2)))
            {
                XMLNode parent = endTag.getParent();
                if(parent != null)
                {
                    XMLNode lastChild = parent.getLastChild();
                    fill = lastChild == endTag || lastChild.getType() != "com.ralnonor.xmlendtag";
                    if(!fill)
                        fill = !lastChild.getQName().equals(parent.getQName());
                }
            }
        }
        return fill;
    }

    /**
     * Removes a queued end tag only if the tree still holds both saved nodes at their offsets with
     * the same types and only whitespace lies between them. Example: "<a/>  </a>" becomes "<a/>".
     */
    private void doRemoveEndTag()
    {
        if(fDanglingEndTag == null)
            return;
        ISourceViewer viewer = getSourceViewer();
        if(viewer == null)
            return;
        int offset = fDanglingEndTag.getOffset();
        XMLTree tree = getXMLTree();
        XMLNode endTag = tree.findExactNode(offset);
        if(endTag == fDanglingEndTag && endTag.getType() == "com.ralnonor.xmlendtag")
        {
            XMLNode emptyTag = tree.findExactNode(fDanglingParent.getOffset());
            if(emptyTag == fDanglingParent && emptyTag.getType() == "com.ralnonor.xmlemptytag")
            {
                IDocument document = viewer.getDocument();
                int emptyEnd = emptyTag.getOffset() + emptyTag.getLength();
                try
                {
                    String between = document.get(emptyEnd, endTag.getOffset() - emptyEnd);
                    if(between.length() == 0 || XMLCharacter.isWhitespace(between))
                        document.replace(emptyEnd, (endTag.getOffset() + endTag.getLength()) - emptyEnd, "");
                }
                catch(BadLocationException badlocationexception)
                {
                    XMLPlugin.log(badlocationexception);
                }
            }
        }
        // The pending state is cleared whether or not anything was removed, so the next "/" can
        // queue again.
        fDanglingEndTag = null;
    }

    /**
     * Coalesces repeated ">" key releases into one queued insertion; the flag is reset in finally
     * after it runs.
     */
    protected void scheduleEndTag()
    {
        if(fEndTagScheduled)
            return;
        fEndTagScheduled = true;
        Display.getCurrent().asyncExec(new Runnable() {

            public void run()
            {
                try
                {
                    doAddEndTag();
                }
                finally
                {
                    fEndTagScheduled = false;
                }
            }

        });
    }

    /**
     * Inserts a matching end tag right after a start tag that the caret ends on, leaving the caret
     * between the two tags. Example: "<p>|" becomes "<p>|</p>".
     */
    protected void doAddEndTag()
    {
        ISourceViewer viewer = getSourceViewer();
        if(viewer == null)
            return;
        Point point = viewer.getSelectedRange();
        if(point.y != 0)
            return;
        if(point.x <= 0)
            return;
        IDocument document = viewer.getDocument();
        XMLNode startTag = getXMLTree().findExactNode(point.x - 1);
        String name = startTag.getQName();
        try
        {
            // The start tag must end exactly at the caret with a ">" and still be unclosed
            // according to noEndTag.
            if(startTag.getType() == "com.ralnonor.xmlstarttag" && (startTag.getOffset() + startTag.getLength()) - 0 == point.x && document.get(point.x - 1, 1).equals(">") && noEndTag(startTag))
            {
                document.replace(point.x, 0, (new StringBuffer("</")).append(name).append(">").toString());
                viewer.setSelectedRange(point.x, 0);
            }
        }
        catch(BadLocationException badlocationexception)
        {
            XMLPlugin.log(badlocationexception);
        }
    }

    /**
     * A start tag counts as closed when its last child is its own end tag and the first one.
     * Otherwise the same-named parent is checked, since that parent'name end tag may belong to this
     * element.
     */
    private boolean noEndTag(XMLNode startTag)
    {
        String name = startTag.getQName();
        // A start tag counts as closed only when its last child is an end tag with the same name
        // and no earlier end tag exists among its children.
        boolean unclosed = startTag.lastChild != null && startTag.lastChild.getType() == "com.ralnonor.xmlendtag" && startTag.lastChild.getQName().equals(name) && getFirstEndTag(startTag) == startTag.lastChild ? false : true;
        if(unclosed)
            return true;
        XMLNode parent = startTag.getParent();
        // Example: in <a><a>|</a>, the one end tag belongs to the inner a, but the outer a has
        // none, so the recursion reports unclosed and an end tag is inserted.
        if(parent != null && parent.getQName().equals(name))
            return noEndTag(parent);
        else
            return false;
    }

    /**
     * Returns the first child whose type is an end tag, or null when there is none.
     */
    private XMLNode getFirstEndTag(XMLNode node)
    {
        for(XMLNode child = node.firstChild; child != null; child = child.nextSibling)
            if("com.ralnonor.xmlendtag".equals(child.getType()))
                return child;

        return null;
    }

    /**
     * Refreshes the cached end-tag switches when one of their three preference keys changes.
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);
        String property = event.getProperty();
        XMLPlugin.getDefault().getPreferenceStore();
        if(property.equals("com.ralnonor.xmleditor.insertendtag") || property.equals("com.ralnonor.xmleditor.removeendtag") || property.equals("com.ralnonor.xmleditor.fillendtag"))
            updateAutoEndTag();
    }

    /**
     * Treats the document as XML unless the tree has neither a root nor a doctype.
     */
    public boolean isXml()
    {
        XMLTree tree = getXMLTree();
        boolean xml = true;
        if(tree.getRoot() == null && tree.getDoctype() == null)
            xml = false;
        return xml;
    }

    public IOutlineTree getOutlineTree()
    {
        return getXMLTree();
    }

    protected void backgroundHandleDependencies(long modStamp)
    {
    }

    /**
     * For kind 0 with a root element, reports true when neither xsi schemaLocation nor
     * noNamespaceSchemaLocation is present, including when the xsi namespace is not declared at
     * all.
     */
    public boolean noSchemaLocation()
    {
        boolean missing = false;
        if(getEditorKind() == 0)
        {
            XMLNode root = getXMLTree().getRoot();
            if(root != null)
            {
                missing = true;
                String xsiPrefix = root.getPrefix("http://www.w3.org/2001/XMLSchema-instance");
                if(xsiPrefix != null)
                {
                    String prefix = xsiPrefix.length() > 0 ? (new StringBuffer(String.valueOf(xsiPrefix))).append(":").toString() : "";
                    String schemaLocName = new StringBuffer(String.valueOf(prefix)).append("schemaLocation").toString();
                    String noNsSchemaLocName = new StringBuffer(String.valueOf(prefix)).append("noNamespaceSchemaLocation").toString();
                    for(Iterator attrs = root.getAttributeList().iterator(); attrs.hasNext();)
                    {
                        String attrName = (String)attrs.next();
                        String attrValue = (String)attrs.next();
                        if(attrName.equals(schemaLocName) || attrName.equals(noNsSchemaLocName))
                        {
                            missing = false;
                            break;
                        }
                    }

                }
            }
        }
        return missing;
    }

    /**
     * Entries that depend on the caret (uncomment, comment, join, split) are added only when
     * applicable, with labels built from the same names the actions use. Generate entries need the
     * pro configuration.
     */
    protected void editorContextMenuAboutToShow(IMenuManager imenumanager)
    {
        super.editorContextMenuAboutToShow(imenumanager);
        if(Config.pro() && noSchemaLocation())
            imenumanager.appendToGroup("group.generate", getAddSchemaLocationAction());
        addAction(imenumanager, "ContentAssistProposal");
        if(canUncomment())
        {
            UncommentAction uncommentaction = getUncommentAction();
            uncommentaction.setText(Local.getString("Uncomment"));
            imenumanager.appendToGroup("group.edit", uncommentaction);
        }
        if(canComment())
        {
            CommentAction commentaction = getCommentAction();
            commentaction.setText(Local.getString("Comment"));
            imenumanager.appendToGroup("group.edit", commentaction);
        }
        String joinName;
        if((joinName = joinableElementName()) != null)
        {
            JoinElementsAction joinelementsaction = getJoinElementsAction();
            // Comment and CDATA labels already carry their delimiter, so only element names get
            // angle brackets, as in "Join <item>".
            if("<!--".equals(joinName) || "<![CDATA[".equals(joinName))
                joinelementsaction.setText(Local.format("Join {0}", joinName));
            else
                joinelementsaction.setText(Local.format("Join <{0}>", joinName));
            imenumanager.appendToGroup("group.edit", joinelementsaction);
        }
        String splitName;
        if((splitName = splittableElementName()) != null)
        {
            SplitElementAction splitelementaction = getSplitElementAction();
            if("<!--".equals(splitName) || "<![CDATA[".equals(splitName))
                splitelementaction.setText(Local.format("Split {0}", splitName));
            else
                splitelementaction.setText(Local.format("Split <{0}>", splitName));
            imenumanager.appendToGroup("group.edit", splitelementaction);
        }
        if(Config.pro() && getFile() != null)
            imenumanager.appendToGroup("group.generate", getTransformAction());
    }

    private IAction getTransformAction()
    {
        if(fTransformAction == null)
            fTransformAction = new TransformAction(this);
        return fTransformAction;
    }

    /**
     * Allows uncommenting when the caret starts in a comment node and the selection does not end
     * past that comment.
     */
    public boolean canUncomment()
    {
        ISourceViewer viewer = getViewer();
        if(viewer == null)
        {
            return false;
        } else
        {
            Point point = viewer.getTextWidget().getSelectionRange();
            XMLNode node = getXMLTree().findExactNode(point.x);
            if(node != null && node.getType() == "com.ralnonor.xmlcomment" && point.x + point.y <= node.getOffset() + node.getLength())
                return true;
            else
                return false;
        }
    }

    public Action getAddSchemaLocationAction()
    {
        if(fAddSchemaLocationAction == null)
            fAddSchemaLocationAction = new AddSchemaLocAction(this);
        return fAddSchemaLocationAction;
    }

    /**
     * Only kind 0 with a cached grammar choice qualifies; it returns true if any locator is known,
     * such as an xsi attribute, a DTD id, an rnc, rng or xsd url, or an id in the doctype.
     */
    protected boolean canOpenSchema()
    {
        if(getEditorKind() != 0)
            return false;
        if(fOldParams != null)
        {
            if(!fOldParams.exsd && (!fOldParams.tdtd || fOldParams.pub == null && fOldParams.sys == null) && (!fOldParams.trnc || fOldParams.url == null) && (!fOldParams.trng || fOldParams.url == null) && (!fOldParams.txsd || fOldParams.url == null) && fOldParams.epub == null && fOldParams.esys == null)
                return false;
            else
                return true;
        } else
        {
            return false;
        }
    }

    /**
     * Reads fOldParams directly, so it must already be computed; it is true for an internal
     * subset, a configured DTD id or an id in the doctype.
     */
    protected boolean hasDtd()
    {
        if(fOldParams.beg == fOldParams.end && (!fOldParams.tdtd || fOldParams.pub == null && fOldParams.sys == null) && fOldParams.epub == null && fOldParams.esys == null)
            return false;
        else
            return true;
    }

    /**
     * Opens the grammar in the matching editor. The order is rnc, rng, configured xsd, configured
     * DTD, doctype system id, and then an xsi attribute.
     */
    protected void openSchema()
    {
        Object location = null;
        String editorId = null;
        if(fOldParams.trnc && fOldParams.url != null)
        {
            location = fOldParams.url;
            editorId = "com.ralnonor.rnceditor.RNCEditor";
        } else
        if(fOldParams.trng && fOldParams.url != null)
        {
            location = fOldParams.url;
            editorId = "com.ralnonor.xmleditor.XMLEditor.rng";
        } else
        // an xsi schema location on the root sets exsd with txsd; its location is taken below
        if(fOldParams.txsd && !fOldParams.exsd && fOldParams.url != null)
        {
            location = fOldParams.url;
            editorId = "com.ralnonor.xmleditor.XMLEditor.xsd";
        } else
        if(fOldParams.tdtd && fOldParams.sys != null)
        {
            location = fOldParams.sys;
            editorId = "com.ralnonor.xmleditor.XMLEditor.dtd";
        } else
        if(fOldParams.esys != null)
        {
            location = fOldParams.esys;
            editorId = "com.ralnonor.xmleditor.XMLEditor.dtd";
        } else
        if(fOldParams.exsd && fOldParams.url != null)
        {
            editorId = "com.ralnonor.xmleditor.XMLEditor.xsd";
            // For an xsi value, one token is taken as a noNamespaceSchemaLocation. With more
            // tokens, item 1 is the first location, so "urn:a a.xsd" opens a.xsd.
            String items[] = Util.xmlListToArray(fOldParams.url);
            if(items.length == 1)
                location = items[0];
            else
            if(items.length > 1)
                location = items[1];
        }
        if(location != null)
            showEditor(((String) (location)), editorId, 0, 0);
    }

    /**
     * Decides whether the caret is on a name that has a definition. The selection must fit inside
     * one node, ending before the node's last character, and the node type chooses which name test
     * applies.
     */
    public boolean canOpenDefinition()
    {
        if(!hasDtd() && !canOpenSchema())
            return false;
        ISourceViewer viewer = getViewer();
        if(viewer == null)
            return false;
        StyledText text = viewer.getTextWidget();
        if(text == null)
            return false;
        Point point = text.getSelection();
        XMLTree tree = getXMLTree();
        XMLNode node = tree.findExactNode(point.x);
        // As in splittableElement, a caret at the very start of a node is treated as belonging to
        // the node before it.
        if(node != null && point.x == node.getOffset() && point.x > 0)
            node = tree.findExactNode(point.x - 1);
        if(node == null)
            return false;
        if(point.x < node.getOffset() || point.x + point.y >= node.getOffset() + node.getLength())
            return false;
        switch(XMLConstants.getIntType(node.getType()))
        {
        default:
            break;

        case 20: // '\024'
        case 21: // '\025'
            return true;

        case 12: // '\f'
        case 13: // '\r'
        case 15: // '\017'
            return inEntityRef(node, point);

        case 2: // '\002'
        case 3: // '\003'
            return inGERefOrFreeId(node, point);

        case 4: // '\004'
            return inId(node, point);

        case 14: // '\016'
            return inPERefOrElement(node, point);
        }
        return false;
    }

    /**
     * Accepts a general entity reference, an identifier at contents offset 1 (the name right after
     * "<"), or an attribute name whose start matches one of the node's attribute offsets.
     */
    private boolean inGERefOrFreeId(XMLNode node, Point point)
    {
        String contents = node.getContents();
        int i = point.x - node.getOffset();
        contents.length();
        if(!inString(contents, i))
            return false;
        int idRange[] = new int[2];
        if(bracketId(contents, i, idRange))
        {
            if(inGERef(contents, idRange, i, point))
                return true;
            if(idRange[0] == 1)
                return true;
            if(inSelection(idRange, i, point) && isAttrNameStart(idRange[0], node))
                return true;
        }
        return false;
    }

    /**
     * Walks the node's attribute start offsets and reports whether offset is one of them.
     */
    private boolean isAttrNameStart(int offset, XMLNode node)
    {
        Iterator offsets = node.getAttributeOffsets().iterator();
        Integer attrOffset;
        do
        {
            if(!offsets.hasNext())
                return false;
            attrOffset = (Integer)offsets.next();
        } while(attrOffset.intValue() != offset);
        return true;
    }

    /**
     * True when the identifier has "&" before it and ";" after it and the selection ends no later
     * than one past the identifier. Example: in "a &amp; b" a caret at 4 gives the range 3 to 6,
     * with "&" at 2 and ";" at 6, so the result is true.
     */
    private boolean inGERef(String contents, int idRange[], int i, Point point)
    {
        if(idRange[0] > 0 && contents.charAt(idRange[0] - 1) == '&' && idRange[1] < contents.length() && contents.charAt(idRange[1]) == ';' && i + point.y <= idRange[1] + 1)
            return true;
        else
            return false;
    }

    private boolean inId(XMLNode node, Point point)
    {
        String contents = node.getContents();
        int i = point.x - node.getOffset();
        contents.length();
        if(!inString(contents, i))
            return false;
        int idRange[] = new int[2];
        if(bracketId(contents, i, idRange) && inSelection(idRange, i, point))
            return true;
        else
            return false;
    }

    /**
     * The selection may end at most one character past the identifier's end.
     */
    private boolean inSelection(int idRange[], int i, Point point)
    {
        if(i + point.y <= idRange[1] + 1)
            return true;
        else
            return false;
    }

    /**
     * Accepts a parameter entity reference "%name;", or, inside an element declaration, any
     * identifier after the declared element name. Example: in "<!ELEMENT a (b)>" a caret on b
     * qualifies and a caret on a does not.
     */
    private boolean inPERefOrElement(XMLNode node, Point point)
    {
        String contents = node.getContents();
        int i = point.x - node.getOffset();
        int length = contents.length();
        if(!inString(contents, i))
            return false;
        int idRange[] = new int[2];
        if(bracketId(contents, i, idRange) && idRange[0] > 0)
        {
            char c = contents.charAt(idRange[0] - 1);
            if(i + point.y <= idRange[1] + 1 && c == '%' && idRange[1] < length && contents.charAt(idRange[1]) == ';')
                return true;
            // Skips "<!ELEMENT ", then whitespace, the declared name and more whitespace; an
            // identifier that starts beyond that point is part of the content model.
            int k = "<!ELEMENT ".length();
            for(; k < length && XMLCharacter.isWhitespace(contents.charAt(k)); k++);
            for(; k < idRange[0] && XMLCharacter.isIDPart(contents.charAt(k)); k++);
            for(; k < idRange[0] && XMLCharacter.isWhitespace(contents.charAt(k)); k++);
            if(k < idRange[0])
                return true;
        } else
        {
            return false;
        }
        return false;
    }

    /**
     * Widens offset i to the surrounding identifier. idRange holds [start, end), and the result is
     * false when i is not on an identifier.
     */
    private boolean bracketId(String text, int i, int idRange[])
    {
        // A caret just after an identifier also counts: in "ab cd", i = 2 gives 0 to 2 and i = 4
        // gives 3 to 5.
        int j = i;
        int k = j;
        int length = text.length();
        for(; j > 0 && XMLCharacter.isIDPart(text.charAt(j - 1)); j--);
        for(; k < length && XMLCharacter.isIDPart(text.charAt(k)); k++);
        idRange[0] = j;
        idRange[1] = k;
        if(j < k)
            return true;
        else
            return false;
    }

    /**
     * True for "&name;" or "%name;" around the caret, with the selection ending no later than one
     * past the name.
     */
    private boolean inEntityRef(XMLNode node, Point point)
    {
        String contents = node.getContents();
        int i = point.x - node.getOffset();
        if(!inString(contents, i))
            return false;
        int idRange[] = new int[2];
        if(bracketId(contents, i, idRange))
        {
            if(i + point.y > idRange[1] + 1 || idRange[0] <= 0)
                return false;
            char c = contents.charAt(idRange[0] - 1);
            if((c == '&' || c == '%') && idRange[1] < contents.length() && contents.charAt(idRange[1]) == ';')
                return true;
        } else
        {
            return false;
        }
        return false;
    }

    /**
     * True when i is a valid index into text.
     */
    private boolean inString(String text, int i)
    {
        if(i < 0 || i >= text.length())
            return false;
        else
            return true;
    }

    /**
     * Returns a copy of the whole document text, or an empty array when no document is attached.
     */
    public char[] getContents()
    {
        IDocument document = getDocument();
        if(document != null)
            return document.get().toCharArray();
        else
            return new char[0];
    }

    public boolean canOpenUri()
    {
        String uri = getUri();
        if(uri != null && uri.length() > 0)
            return true;
        else
            return false;
    }

    /**
     * Extracts a URI at the caret. From a start tag it takes the whitespace-delimited token of an
     * attribute value around the selection. From a doctype it takes the system id, and from an
     * entity declaration its SYSTEM literal. The selection must lie strictly inside the node.
     */
    private String getUri()
    {
        String uri = null;
        ISourceViewer viewer = getViewer();
        if(viewer == null)
            return null;
        Point point = viewer.getSelectedRange();
        XMLTree tree = getXMLTree();
        XMLNode node = tree.findNode(point.x);
        int i = node.getOffset();
        if(point.x <= i || point.x + point.y >= i + node.getLength())
            return null;
        String type = node.getType();
        if(type == "com.ralnonor.xmlstarttag" || type == "com.ralnonor.xmlemptytag")
        {
            point.x -= i;
            XMLNode.AttributeData attributes[] = node.getAttributeData();
            for(int k = 0; k < attributes.length; k++)
            {
                XMLNode.AttributeData attribute = attributes[k];
                // quoteBeg and quoteEnd are compared with the caret made relative to the tag, and
                // the selection has to sit strictly between the quotes.
                if(point.x > attribute.quoteBeg && point.x + point.y < attribute.quoteEnd)
                {
                    // Example: in <x href="a b.xml"> the opening quote is at 8; a caret at 12
                    // gives index 3 in the value, the scan back stops at 2 after the space, the
                    // scan forward reaches 7, and "b.xml" is returned.
                    i = point.x - attribute.quoteBeg - 1;
                    int l = i + point.y;
                    int valueLength = attribute.value.length();
                    for(; i > 0 && i <= valueLength; i--)
                    {
                        char startChar = attribute.value.charAt(i - 1);
                        if(startChar == '\'' || startChar == '"' || XMLCharacter.isWhitespace(startChar))
                            break;
                    }

                    for(; l < valueLength; l++)
                    {
                        char endChar = attribute.value.charAt(l);
                        if(endChar == '\'' || endChar == '"' || XMLCharacter.isWhitespace(endChar))
                            break;
                    }

                    return attribute.value.substring(i, l);
                }
            }

        } else
        if(type == "com.ralnonor.xmldoctype" || type == "com.ralnonor.xmldoctypestart")
        {
            String doctypeIds[] = new String[3];
            // Index 2 of the parsed doctype ids is the system id.
            Util.parseDoctype(node.getContents(), doctypeIds);
            return doctypeIds[2];
        }
        if(type == "com.ralnonor.xmlpentity" || type == "com.ralnonor.xmlgentity")
        {
            String decl = node.getContents();
            // Parses "<!ENTITY", an optional "%", the name, then a keyword. For PUBLIC the public
            // literal is read first and the keyword is treated as SYSTEM, so the second literal
            // becomes the result.
            int j = "<!ENTITY".length();
            int declLength = decl.length();
            j = Util.skipWhitespace(decl, j, declLength);
            if(j < declLength)
            {
                char ch = decl.charAt(j);
                if(ch == '%')
                {
                    j = Util.skipWhitespace(decl, j + 1, declLength);
                    if(j < declLength)
                        ch = decl.charAt(j);
                }
                if(XMLCharacter.isIDStart(ch))
                {
                    j = Util.skipId(decl, j, declLength);
                    j = Util.skipWhitespace(decl, j, declLength);
                    if(j < declLength)
                    {
                        ch = decl.charAt(j);
                        if(ch == 'S' || ch == 'P')
                        {
                            int keywordStart = j;
                            int keywordEnd = Util.skipId(decl, j, declLength);
                            String keyword = decl.substring(keywordStart, keywordEnd);
                            String literals[] = new String[2];
                            j = keywordEnd;
                            j = Util.skipWhitespace(decl, j, declLength);
                            if("PUBLIC".equals(keyword))
                            {
                                j = Util.parseLiteral(decl, j, declLength, literals, 0);
                                j = Util.skipWhitespace(decl, j, declLength);
                                keyword = "SYSTEM";
                            }
                            if("SYSTEM".equals(keyword))
                            {
                                Util.parseLiteral(decl, j, declLength, literals, 1);
                                uri = literals[1];
                            }
                        }
                    }
                }
            }
        }
        return uri;
    }

    public void openUri()
    {
        String uri = getUri();
        if(uri != null && uri.length() > 0)
            openUri(uri);
    }

    /**
     * Scans top-level nodes before the first element for an xml-stylesheet instruction whose type
     * is text/xsl or text/xslt and whose href is not empty. The first match wins, and null is
     * returned when there is none.
     */
    public String getTransformUri()
    {
        XMLNode node = getXMLTree().getHead();
        String uri = null;
        for(; node != null; node = node.getNextSibling())
        {
            String type = node.getType();
            if(type == "com.ralnonor.xmlstarttag" || type == "com.ralnonor.xmlemptytag")
                break;
            if(type == "com.ralnonor.xmlpi" && "xml-stylesheet".equals(node.getQName()))
            {
                String href = node.getAttributeValue("href");
                String mimeType = node.getAttributeValue("type");
                if(mimeType != null && href != null && ("text/xsl".equals(mimeType) || "text/xslt".equals(mimeType)) && href.length() > 0)
                    return href;
            }
        }

        return uri;
    }

    /**
     * Returns the node exactly at offset in the current tree.
     */
    protected XMLNode findNode(int offset)
    {
        return getXMLTree().findExactNode(offset);
    }

    /**
     * Installs the XML partitioner only when the document lacks one; fInitializing hides the
     * resulting changes from documentChanged and is reset in finally.
     */
    protected void checkPartitioner(IDocument document)
    {
        if(!(PartitionUtils.getPartitioner(document, "com.ralnonor.xmlpartitioner") instanceof XMLPartitioner))
        {
            fInitializing = true;
            try
            {
                XMLDocumentSetupParticipant.setupPartitioner(document);
            }
            finally
            {
                fInitializing = false;
            }
        }
    }

    /**
     * Only documents from an XMLDocumentProvider are accepted as this editor's own.
     */
    protected boolean isMyProvider(IDocumentProvider provider)
    {
        return provider instanceof XMLDocumentProvider;
    }

    /**
     * Menu action that forwards to splitElement on the editor it was created for; the comment,
     * uncomment and join actions below forward the same way.
     */
    private static class SplitElementAction extends Action
    {

        final XMLEditor editor;

        SplitElementAction(XMLEditor xmleditor)
        {
            editor = xmleditor;
        }

        public void run()
        {
            editor.splitElement();
        }
    }

    private static class JoinElementsAction extends Action
    {

        final XMLEditor editor;

        JoinElementsAction(XMLEditor xmleditor)
        {
            editor = xmleditor;
        }

        public void run()
        {
            editor.joinElements();
        }
    }

    private static class UncommentAction extends Action
    {

        final XMLEditor editor;

        UncommentAction(XMLEditor xmleditor)
        {
            editor = xmleditor;
        }

        public void run()
        {
            editor.uncomment();
        }
    }

    private static class CommentAction extends Action
    {

        final XMLEditor editor;

        CommentAction(XMLEditor xmleditor)
        {
            editor = xmleditor;
        }

        public void run()
        {
            editor.comment();
        }
    }

    /**
     * Connects widget events to the editor. Mouse releases notify its cursor listeners, and key
     * releases drive end-tag insertion, filling and removal.
     */
    protected static class CursorListener extends KeyAdapter
        implements MouseListener
    {

        final XMLEditor editor;

        protected CursorListener(XMLEditor xmleditor)
        {
            editor = xmleditor;
        }

        public void mouseDoubleClick(MouseEvent event)
        {
        }

        public void mouseDown(MouseEvent event)
        {
        }

        public void mouseUp(MouseEvent event)
        {
            notifyCursorListeners();
        }

        /**
         * Sends mouseUp to every registered cursor listener; key releases do not notify them.
         */
        protected void notifyCursorListeners()
        {
            ICursorListener listener;
            for(Iterator it = editor.fCursorListeners.iterator(); it.hasNext(); listener.mouseUp())
                listener = (ICursorListener)it.next();

        }

        public void keyReleased(KeyEvent event)
        {
            // Insertion is queued only when ">" arrives with a state mask of exactly 0x20000 and
            // the insert switch is on; a "/" always goes to removeEndTag, which checks its own
            // switches.
            if(event.character == '>' && event.stateMask == 0x20000 && editor.fAutoInsertEndTag)
                editor.scheduleEndTag();
            if(event.character == '/')
                editor.removeEndTag();
        }
    }

    /**
     * Adds xsi declarations and a placeholder schema location to the root start tag and selects
     * the placeholder for editing.
     */
    private static class AddSchemaLocAction extends Action
    {

        final XMLEditor editor;

        public AddSchemaLocAction(XMLEditor xmleditor)
        {
            editor = xmleditor;
            setText(Local.getString("Add schema location"));
        }

        /**
         * Declares the xsi namespace if needed, adds schemaLocation (namespaced root) or
         * noNamespaceSchemaLocation (root without a namespace) unless one exists, inserts before
         * the tag's closing ">" or "/>", selects "schema.xsd" and formats, all inside one compound
         * change.
         */
        public void run()
        {
            boolean hasLocation = false;
            XMLNode root = editor.getXMLTree().getRoot();
            if(root == null)
                return;
            String insertion = "";
            String namespace = root.getNamespace();
            String beforeLocation = "";
            String xsiPrefix = root.getPrefix("http://www.w3.org/2001/XMLSchema-instance");
            if(xsiPrefix == null)
            {
                xsiPrefix = "xsi";
                int i = 1;
                // Picks the first free prefix: "xsi", then "xsi1", "xsi2" and so on while the root
                // already binds the candidate to a namespace.
                for(; root.getNamespace(xsiPrefix).length() > 0; xsiPrefix = (new StringBuffer("xsi")).append(i++).toString());
                insertion = (new StringBuffer(String.valueOf(insertion))).append(" xmlns:").append(xsiPrefix).append("=\"").append("http://www.w3.org/2001/XMLSchema-instance").append("\"").toString();
            }
            // An empty prefix (xsi as the default namespace) gives unprefixed attribute names.
            if(xsiPrefix.length() > 0)
                xsiPrefix = (new StringBuffer(String.valueOf(xsiPrefix))).append(":").toString();
            String schemaLocName = new StringBuffer(String.valueOf(xsiPrefix)).append("schemaLocation").toString();
            String noNsSchemaLocName = new StringBuffer(String.valueOf(xsiPrefix)).append("noNamespaceSchemaLocation").toString();
            for(Iterator attrs = root.getAttributeList().iterator(); attrs.hasNext();)
            {
                String attrName = (String)attrs.next();
                String attrValue = (String)attrs.next();
                if(attrName.equals(schemaLocName) || attrName.equals(noNsSchemaLocName))
                {
                    hasLocation = true;
                    break;
                }
            }

            int locationStart = 0;
            if(!hasLocation)
            {
                if(namespace != null && namespace.length() > 0)
                    beforeLocation = (new StringBuffer(String.valueOf(insertion))).append(" ").append(xsiPrefix).append("schemaLocation=\"").append(namespace).append(" ").toString();
                else
                    beforeLocation = (new StringBuffer(String.valueOf(insertion))).append(" ").append(xsiPrefix).append("noNamespaceSchemaLocation=\"").toString();
                // locationStart records where the location text begins so that "schema.xsd" can be selected
                // for editing.
                locationStart = beforeLocation.length();
                insertion = (new StringBuffer(String.valueOf(beforeLocation))).append("schema.xsd").append("\"").toString();
            }
            if(insertion.length() > 0)
            {
                String startTag = root.getContents();
                // Nothing is inserted unless the start tag text ends with ">".
                if(startTag.charAt(startTag.length() - 1) == '>')
                {
                    int k;
                    // Backs up over whitespace before the closing ">". Example: "<a >" inserts at
                    // 2, before the space, and "<a  />" inserts at 4, before the "/".
                    for(k = startTag.length() - 2; k > 0 && XMLCharacter.isWhitespace(startTag.charAt(k)); k--);
                    if(startTag.charAt(k) != '/')
                        k++;
                    int insertAt = root.getOffset() + k;
                    IDocument document = editor.getDocument();
                    try
                    {
                        editor.beginCompoundChange();
                        document.replace(insertAt, 0, insertion);
                        ISourceViewer viewer = editor.getViewer();
                        // With no location added, the caret only moves to the insertion point.
                        if(locationStart > 0)
                            viewer.setSelectedRange(insertAt + locationStart, "schema.xsd".length());
                        else
                            viewer.setSelectedRange(insertAt + locationStart, 0);
                        Point point = viewer.getTextWidget().getSelectionRange();
                        Formatter formatter = new Formatter();
                        if(formatter.backgroundFormat(document, editor.getXMLTree(), editor.getWalker(), point, editor.getTabWidth(), editor.getSpacesForTabs(), editor.getWrapMargin()))
                            formatter.applyFormat(document, viewer);
                    }
                    catch(BadLocationException badlocationexception)
                    {
                        XMLPlugin.log(badlocationexception);
                    }
                    finally
                    {
                        editor.endCompoundChange();
                    }
                    return;
                }
            }
        }
    }

}
