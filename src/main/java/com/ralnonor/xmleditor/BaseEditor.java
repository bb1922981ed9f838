package com.ralnonor.xmleditor;

import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.util.TabCalculator;
import com.ralnonor.walker.EmptyWalker;
import com.ralnonor.walker.IWalker;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xml.io.DefaultDocumentReaderFactory;
import com.ralnonor.xml.io.Encoding;
import com.ralnonor.xml.schema.IExternalEntity;
import com.ralnonor.xml.schema.UnknownPublicIdentifierException;
import com.ralnonor.xml.schema.impl.ExternalEntity;
import com.ralnonor.xmleditor.actions.ActionUtils;
import com.ralnonor.xmleditor.actions.DefinitionTarget;
import com.ralnonor.xmleditor.actions.DependencyManager;
import com.ralnonor.xmleditor.actions.EditorActionDelegate;
import com.ralnonor.xmleditor.actions.GenerateXMLAction;
import com.ralnonor.xmleditor.actions.OkDialog;
import com.ralnonor.xmleditor.actions.Storage;
import com.ralnonor.xmleditor.actions.VersionAction;
import com.ralnonor.xmleditor.properties.IFilePropertyChangeListener;
import com.ralnonor.xmleditor.properties.PropertyChangeManager;
import com.ralnonor.xmleditor.resources.AbstractEditor;
import com.ralnonor.xmleditor.resources.ResourceWatcher;
import com.ralnonor.xmleditor.resources.ResourceWatcherCallback;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.resources.XMLResourceManager;
import com.ralnonor.xmleditor.validate.XMLValidationShell;
import com.ralnonor.xmleditor.wizards.WizardUtils;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IDocumentPartitioningListener;
import org.eclipse.jface.text.IDocumentPartitioningListenerExtension;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IEditorStatusLine;
import org.eclipse.ui.texteditor.IStatusField;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * BaseEditor - common base of the XML family of text editors
 *
 */
public abstract class BaseEditor extends TextEditor implements IPropertyChangeListener, ResourceWatcher,
        IFilePropertyChangeListener, IUndoManagerListener, IAdaptable, AbstractEditor {
    private boolean fPro; // pro or light version
    private static LinkedList fSelectListeners; // static editor select
                                                // listeners
    private boolean fNotifyingSelectListeners; // working on select event
    private OpenUriAction fOpenUriAction; // action to open selected URI
    private boolean fInitializingDocument; // set while initializing the document
    private GenerateXMLAction fGenerateXMLAction; // generate XML document
    private boolean fInUndoRedo; // in undo or redo opertion
    private OpenSchemaAction fOpenSchemaAction; // open schema
    private GotoDefinitionAction fGotoDefinitionAction; // open definition
    private static boolean fTextOutline; // default text in
    // outline (preference)
    private boolean fFlowShort; // format short paragraphs
    private boolean fFlowLong; // format long paragraphs
    private boolean fFormatPaste; // format XML fragment on paste
    protected int fWrapMax; // wrap margin
    private Object fPropertyListener; // property listener
    private int fDeferredUpdate = 0; // batch deferred updates
    private int fValidateDelay; // delay before preference validate (millis)
    private long fValidateTime; // time to start validating (millis)
    private long fValidateModStamp; // file mod stamp at start of last validation
                                    // check
    private Object fValidateObject = new Object(); // lock object
    private int fValidatingChange; // number of current change
    private volatile boolean fValidateInProgress; // true if background thread is
                                                  // running
    private int fChange; // number changes
    private boolean fValidateOnChange; // validate on change preference
    private int fWatchPos; // offset to watch in document
    protected IEditorEnvironment fEnv; // editor's environment
    protected BaseContentOutlinePage fOutlinePage; // current outline page
    protected static boolean fAttrOutline; // default attribute in outline
                                           // (preference)
    protected final ResourceWatcherCallback fResourceCallback = new ResourceWatcherCallback(
            this); // check for DTD/Schema change
    protected TabCalculator fTabber; // tab calculator
    private static final LinkedList fEditors = new LinkedList(); // list of open
                                                                 // editors
    protected IWalker fWalker = new EmptyWalker(); // tree walker for background
                                                   // validation result
    private volatile boolean fCancelValidate; // set when being disposed to stop
                                              // background thread
    private DTDParams fValidateDTDParams; // DTD parameters for validation
    private int fValidateEditorKind; // editor kind for validation object
    private String fValidateUrl; // editor URL for validation object
    private String fValidateText; // editor text for validation object
    private String fValidateEncoding; // editor encoding for validation object
    private IOutlineTree fValidateTree; // editor outline tree for validation
                                        // object
    private String fDoctypeContents; // current doctype contents
    protected PartListener fPartListener = new PartListener(); // editor part
                                                               // listener
    protected static final int MOUSE_UP = 0; // mouse up
    protected static final int KEY_UP = 1; // key up
    protected PositionListener fPositionListener = new PositionListener(this); // position
                                                                               // listener
    protected static Key fMatchKey = new Key(0, 0, 0); // key match object
    protected HashSet fCursorKeys = new HashSet(); // set of keys meaning cursor
                                                   // may be moved

    // update management fields
    protected boolean fUpdating = false; // true while processing an outline update
                                 // request
    protected ContentOutlineDelay fUpdateDelay = new ContentOutlineDelay(); // runnable to delay outline
                                                // update request
    protected long fUpdateWakeup; // time to wake up and update the outline
    protected Display fDisplay; // Eclipse display object
    protected static final long UPDATE_DELAY = 500; // millisecond delay before
                                                    // updating outline
    protected int fTreeOffset; // offset of dirty node to repair on outline
                               // update
    // instrumentation
    protected long begUpdate = 0; // beginning update time
    protected long endUpdate = 0; // ending update time
    protected long cntUpdate = 0; // number of updates
    protected long aveUpdate = 0; // average time of each update
    protected long cumUpdate = 0; // cumulative update time

    protected ContentOutlineUpdater fUpdater = new ContentOutlineUpdater(); // runnable that updates the
                                              // outline page

    protected boolean fReset; // turn off outline selection by setting rather
                              // than resetting highlight range
    protected DPL fPartitionListener = new DPL(); // listens for document partition events
    protected DL fDocListener = new DL(); // listens for document changed events
    protected long cntChange = 0; // count changes for instrumentation

    protected IEditorInput fInput; // editor input

    protected static HashMap fDocumentEditors = new HashMap(); // map
                                                               // document/editor
    // parse state values
    public static final int PARSE_NONE = 0;
    public static final int PARSING_DTD = 1;
    public static final int PARSING_SCHEMA = 2;
    public static final int PARSING_RNG_SCHEMA = 3;
    public static final int PARSED_DTD = 4;
    public static final int PARSED_SCHEMA = 5;
    public static final int PARSED_RNG_SCHEMA = 6;
    public static final int PARSE_DTD_FAILED = 7;
    public static final int PARSE_XSD_FAILED = 8;
    public static final int PARSE_RNG_FAILED = 9;
    public static final int PARSING_AUTO = 10;
    public static final int PARSED_AUTO = 11;
    public static final int PARSE_AUTO_FAILED = 12;

    private int fParseState = 0; // parse state

    private XMLVerifyListener fVerifyListener = new XMLVerifyListener(); // verify key listener

    /**
     * XMLVerifyListener
     *
     */
    protected class XMLVerifyListener implements VerifyKeyListener {
        /**
         * @see org.eclipse.swt.custom.VerifyKeyListener#verifyKey(VerifyEvent)
         */
        public void verifyKey(VerifyEvent event) {
            BaseEditor.this.verifyKey(event);
            if (!event.doit)
                return;
            // move/select left/right
            if (event.stateMask == SWT.CTRL && event.keyCode == SWT.ARROW_LEFT) {
                moveLeft();
                event.doit = false;
            } else if (event.stateMask == SWT.CTRL
                    && event.keyCode == SWT.ARROW_RIGHT) {
                moveRight();
                event.doit = false;
            } else if (event.stateMask == (SWT.SHIFT | SWT.CTRL)
                    && event.keyCode == SWT.ARROW_LEFT) {
                selectLeft(); // select on opposite side of position
                event.doit = false;
            } else if (event.stateMask == (SWT.SHIFT | SWT.CTRL)
                    && event.keyCode == SWT.ARROW_RIGHT) {
                selectRight(); // select on opposite side of position
                event.doit = false;
            }
        }

    }

    /**
     * BaseEditor - explicitly set the pro flag
     * 
     * @param pro
     *            true if the editor requires a PRO license
     */
    public BaseEditor(boolean pro) {
        // initialize special keys (non character)
        fCursorKeys.add(new Key(0, SWT.ARROW_DOWN, 0));
        fCursorKeys.add(new Key(0, SWT.ARROW_UP, 0));
        fCursorKeys.add(new Key(0, SWT.ARROW_LEFT, 0));
        fCursorKeys.add(new Key(0, SWT.ARROW_RIGHT, 0));
        fCursorKeys.add(new Key(0, SWT.PAGE_DOWN, 0));
        fCursorKeys.add(new Key(0, SWT.PAGE_UP, 0));

        fPro = pro; // set pro or light distribution
        // setup the environment. Doing this in a separate virtual method
        // allows it to be customized per editor
        setEditorEnvironment();
        // for tracking dependencies
        fEnv.connect(this);
        synchronized (fEditors) {
            fEditors.add(this);
        }
        getPreferenceStore().addPropertyChangeListener(this);
        // also listen to the plugin preference store if it is a different one
        IPreferenceStore pref = XMLPlugin.getDefault().getPreferenceStore();
        // When the editor's store and the plugin's store are the same object, the listener is
        // registered once to avoid duplicate events.
        if (pref != getPreferenceStore()) {
            pref.addPropertyChangeListener(this);
        }

        // tab, indentation, auto flow and wrap margin
        fTabber = new TabCalculator(
                pref.getInt("com.ralnonor.xmleditor.tabwidth"), pref
                        .getBoolean("com.ralnonor.xmleditor.spaces"));
        // Called before the viewer exists, so setTabPreferences inside it only replaces fTabber
        // and skips the viewer update.
        initializePreferenceVariables(pref);

        setSourceViewerConfiguration(createSourceViewerConfiguration(fEnv,
                fTabber));
        setAttrOutline(pref);
        setTextOutline(pref);
        // listen for file property changes
        PropertyChangeManager.getSingletonManager().addPropertyChangeListener(
                this, this);
    }

    /**
     * getAdaptable - adapts only to BaseEditor
     * 
     * @see IAdaptable#getAdaptable(Class)
     */
    public Object getAdaptable(Class anInterface) {
        Object result = null;
        if (anInterface == BaseEditor.class)
            result = this;
        return result;
    }

    /**
     * createSourceViewer - set undo manager listener. This must be done after
     * the viewer is created so it's delegate is installed before registering
     * the listener
     * 
     * @see AbstractTextEditor#createSourceViewer(Composite, IVerticalRuler, int)
     */
    protected ISourceViewer createSourceViewer(Composite parent,
            IVerticalRuler ruler, int styles) {
        ISourceViewer viewer = super.createSourceViewer(parent, ruler, styles);
        IUndoManager undoManager = getUndoManager(viewer);
        if (undoManager instanceof NotifyingUndoManager) {
            ((NotifyingUndoManager) undoManager).addUndoManagerListener(this);
        }

        // add selection listener
        StyledText stext = viewer.getTextWidget();
        if (stext != null) {
            stext.addSelectionListener(fSelectionListener);
        }
        return viewer;
    }

    /**
     * undoManagerChanged - listen to undo/redo operations so we can suppress
     * events being generated. Otherwise, each character undone will also
     * refresh the validation, outline, etc. Only needed for the
     * NotifyingUndoManager
     * 
     * @see IUndoManagerListener#undoManagerChanged(int)
     */
    public void undoManagerChanged(int kind) {
        // Codes 0 and 1 begin an undo or redo and codes 2 and 3 end one; any other code leaves the
        // flag unchanged.
        if (kind == 1 || kind == 0)
            fInUndoRedo = true;
        else if (kind == 3 || kind == 2)
            fInUndoRedo = false;
    }

    /**
     * isInUndoRedo
     * 
     * @return true if doing an undo or redo
     */
    protected boolean isInUndoRedo() {
        return fInUndoRedo;
    }

    /**
     * initializeKeyBindingScopes - use the XML editor scope in addition to the
     * text editor scope
     */
    protected void initializeKeyBindingScopes() {
        super.initializeKeyBindingScopes();
        setKeyBindingScopes(new String[] { "com.ralnonor.xmleditor.scope",
                "org.eclipse.ui.textEditorScope" });
    }

    /**
     * getUndoManager - return the undo manager for the current viewer
     */
    private IUndoManager getUndoManager() {
        return this.getUndoManager(getViewer());
    }

    /**
     * getUndoManager - return the undo manager for the viewer
     */
    private IUndoManager getUndoManager(ISourceViewer viewer) {
        IUndoManager undoManager = null;
        SourceViewerConfiguration svc = this.getSourceViewerConfiguration();
        if (viewer != null && svc instanceof BaseSourceViewerConfiguration) {
            undoManager = ((BaseSourceViewerConfiguration) svc)
                    .getUndoManager(viewer);
        }
        return undoManager;
    }

    /**
     * beginCompoundChange - tell the undo manager to start a compound edit
     * 
     * @see IUndoManager#beginCompoundChange()
     */
    public void beginCompoundChange() {
        IUndoManager undoManager = getUndoManager();
        if (undoManager != null)
            undoManager.beginCompoundChange();
    }

    /**
     * convertToCompoundChange - tell the undo manager to start a compound edit
     * 
     * @see IUndoManager#beginCompoundChange()
     */

    public void convertToCompoundChange() {
        IUndoManager undoManager = getUndoManager();
        // Unlike begin/endCompoundChange, this does not check for null and throws when no
        // BaseSourceViewerConfiguration supplies an undo manager.
        undoManager.beginCompoundChange();
    }

    /**
     * endCompoundChange - tell the undo manager to finish a compound edit
     * 
     * @see IUndoManager#endCompoundChange()
     */
    public void endCompoundChange() {
        IUndoManager undoManager = getUndoManager();
        if (undoManager != null)
            undoManager.endCompoundChange();
    }

    /**
     * setTabPreferences
     * 
     * @param pref
     *            new tab store
     */
    private void setTabPreferences(IPreferenceStore pref) {
        fTabber = new TabCalculator(
                pref.getInt("com.ralnonor.xmleditor.tabwidth"), pref
                        .getBoolean("com.ralnonor.xmleditor.spaces"));
        ISourceViewer viewer = this.getSourceViewer();
        if (viewer != null) {
            // Only a viewer that already exists needs updating; while construction is in progress
            // the new calculator is passed to createSourceViewerConfiguration instead.
            viewer.getTextWidget().setTabs(fTabber.getTabWidth());
            // The cast assumes every subclass configuration is a BaseSourceViewerConfiguration,
            // which createSourceViewerConfiguration guarantees.
            BaseSourceViewerConfiguration svc = (BaseSourceViewerConfiguration) this
                    .getSourceViewerConfiguration();
            // configure tab calculator
            svc.setTabCalculator(fTabber);
            // configure indent prefixes
            String types[] = svc.getConfiguredContentTypes(viewer);
            String[] prefixes = fTabber.calculateIndentPrefixes();
            for (int i = 0; i < types.length; i++)
                viewer.setIndentPrefixes(prefixes, types[i]);
        }
    }

    /**
     * getTabWidth
     * 
     * @return tab width used by this editor and it's viewer
     */
    public int getTabWidth() {
        return fTabber.getTabWidth();
    }

    /**
     * getSpacesForTabs
     * 
     * @return true if spaces are generated for tabs
     */

    public boolean getSpacesForTabs() {
        return fTabber.getSpacesForTabs();
    }

    /**
     * getTabber
     * 
     * @return the tab calculator
     */
    protected TabCalculator getTabber() {
        return fTabber;
    }

    /**
     * initializePreferenceVariables
     * 
     * @param store
     *            new preference store
     */
    protected void initializePreferenceVariables(IPreferenceStore store) {
        fValidateOnChange = store
                .getBoolean("com.ralnonor.xmleditor.validateonchange");
        fValidateDelay = store
                .getInt(XMLConstants.ID_VALIDATE_DELAY);
        fWrapMax = store.getInt("com.ralnonor.xmleditor.wrapmax");
        setTabPreferences(store);
        fFlowLong = store.getBoolean("com.ralnonor.xmleditor.flowlong");
        fFlowShort = store.getBoolean("com.ralnonor.xmleditor.flowshort");
        fFormatPaste = store.getBoolean("com.ralnonor.xmleditor.formatpaste");
    }

    /**
     * Setup editor's environment strategy.
     */
    protected abstract void setEditorEnvironment();

    /**
     * createDocumentProvider, hook for customized editors
     */
    protected abstract FileDocumentProvider createDocumentProvider();

    /**
     * createSourceViewerConfiguration - hook for customized editors
     * 
     * @param environment
     *            editor environment to use
     * @param tabber
     *            tab calculator
     */

    protected abstract BaseSourceViewerConfiguration createSourceViewerConfiguration(
            IEditorEnvironment environment, TabCalculator tabber);

    /**
     * createContentOutlinePage - hook for customized editors
     */
    protected abstract BaseContentOutlinePage createContentOutlinePage();

    /**
     * getOutlineTree - answer the IOutlineTree for this editor.
     */
    public abstract IOutlineTree getOutlineTree();

    /**
     * checkValidate - called on file save and revertToSaved. If preference on
     * bring up validation view
     * 
     * @param clear
     *            - clear the view if true
     */
    protected void checkValidate(boolean clear) {
        if (fEnv.getStore().getBoolean("com.ralnonor.xmleditor.validateonsave")) {
            XMLValidationShell shell = new XMLValidationShell(this);
            if (clear)
                shell.clear(false);
            else {
                shell.validate();
                // record this file's dependencies
                backgroundHandleDependencies(getModStamp());
            }
        }
    }

    /**
     * backgroundHandleDependencies - hook for customizing per editor.
     * 
     * @param modStamp
     *            modification stamp of the validated document
     */
    protected abstract void backgroundHandleDependencies(long modStamp);

    /**
     * updateContentAssist - refresh content assist after a deferred update
     */
    protected abstract void updateContentAssist();

    /**
     * posRight - generate a valid document position to the right of the given
     * positionfor this editor type.
     * 
     * @param doc
     *            - the document
     * @param pos
     *            - starting pos
     * @return new postion suitable for this editor type
     */
    protected abstract int posRight(IDocument doc, int pos);

    /**
     * posLeft - generate a valid document position to the left of the given
     * position for this editor type.
     * 
     * @param doc
     *            - the document
     * @param pos
     *            - starting pos
     * @return new postion suitable for this editor type
     */
    protected abstract int posLeft(IDocument doc, int pos);

    /**
     * @return this editor's kind code for type comparisons.
     */
    public abstract int getEditorKind();

    /**
     * @return id for this editor
     */
    public abstract String getEditorId();

    /**
     * dispose - release listeners and stop background validation
     */
    public void dispose() {
        // stop dependency tracking
        fEnv.disconnect(this);
        synchronized (fEditors) {
            fEditors.remove(this);
        }
        getPreferenceStore().removePropertyChangeListener(this);
        // preference problems
        IPreferenceStore pref = XMLPlugin.getDefault().getPreferenceStore();
        // Mirrors the constructor, which registered on the plugin store only when it differed from
        // the editor's store.
        if (pref != getPreferenceStore()) {
            pref.removePropertyChangeListener(this);
        }
        if (fOutlinePage != null) {
            setOutlineInput(null);
        }
        IWorkbenchPartSite site = getSite();
        if (site != null) {
            site.getPage().removePartListener(fPartListener);
        }
        ISourceViewer viewer = getSourceViewer();
        if (viewer != null) {
            StyledText view = viewer.getTextWidget();
            if (view != null) {
                view.removeMouseListener(fPositionListener);
                view.removeKeyListener(fPositionListener);
                view.removeVerifyKeyListener(fVerifyListener);
                view.removeSelectionListener(fSelectionListener);
            }
        }
        IDocument doc = getDocument();
        if (doc != null) {
            // remove from map of documents (unless another editor of the same document took the
            // entry) and document listeners
            fDocumentEditors.remove(doc, this);
            doc.removeDocumentListener(fDocListener);
        }
        // remove the part listener
        getSite().getPage().removePartListener(fPartListener);
        // stop watching resources for changes
        XMLResourceManager.getInstance().stopWatchingResources(this);
        // stop validating (if active)
        if (fValidateInProgress) {
            if (fResourceCallback != null)
                fResourceCallback.cancel();
        }
        // also stops a result the worker posted before it ended (EndValidate checks this)
        fCancelValidate = true;

        // unregister our action
        this.setAction("com.ralnonor.xmleditor.open.editor", null);

        // Listeners are removed before super.dispose() tears down the viewer and site they were
        // registered on.
        super.dispose();
    }

    /**
     * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent event) {
        String property = event.getProperty();
        IPreferenceStore pref = XMLPlugin.getDefault().getPreferenceStore();

        if (property.equals("com.ralnonor.xmleditor.tabwidth")) {
            setTabPreferences(pref);
        } else if (property.equals("com.ralnonor.xmleditor.showattr")) {
            setAttrOutline(pref);
        } else if (property.equals("com.ralnonor.xmleditor.showtext")) {
            setTextOutline(pref);
        } else if (property.equals("com.ralnonor.xmleditor.validateonchange")) {
            fValidateOnChange = pref
                    .getBoolean("com.ralnonor.xmleditor.validateonchange");
        } else if (property.equals(XMLConstants.ID_VALIDATE_DELAY)) {
            fValidateDelay = pref
                    .getInt(XMLConstants.ID_VALIDATE_DELAY);
        } else if (property.equals("com.ralnonor.xmleditor.spaces")) {
            setTabPreferences(pref);
        } else if (property.equals("com.ralnonor.xmleditor.wrapmax")) {
            fWrapMax = pref.getInt("com.ralnonor.xmleditor.wrapmax");
        } else if (property.equals("com.ralnonor.xmleditor.flowlong")) {
            fFlowLong = pref.getBoolean("com.ralnonor.xmleditor.flowlong");
        } else if (property.equals("com.ralnonor.xmleditor.flowshort")) {
            fFlowShort = pref.getBoolean("com.ralnonor.xmleditor.flowshort");
        } else if (property.equals("com.ralnonor.xmleditor.formatpaste")) {
            fFormatPaste = pref.getBoolean("com.ralnonor.xmleditor.formatpaste");
        } else if (property.equals("com.ralnonor.xmleditor.autoassist")
                || property.equals("com.ralnonor.xmleditor.assistdelay")
                || property.equals("com.ralnonor.xmleditor.autoinsert")) {
            BaseSourceViewerConfiguration svc = (BaseSourceViewerConfiguration) getSourceViewerConfiguration();
            svc.resetAssistant();
        }

    }

    /**
     * getAutoFlowLong
     * 
     * @return true if we auto flow long paragraphs
     */
    public boolean getAutoFlowLong() {
        return fFlowLong;
    }

    /**
     * getAutoFlowShort
     * 
     * @return true if we auto flow short paragraphs
     */
    public boolean getAutoFlowShort() {
        return fFlowShort;
    }

    /**
     * getFormatPaste
     * 
     * @return true if we auto flow pasted XML fragments
     */
    public boolean getFormatPaste() {
        return fFormatPaste;
    }

    /**
     * getWrapMargin
     * 
     * @return wrap margin
     */
    public int getWrapMargin() {
        return fWrapMax;
    }

    /**
     * autoValidate() - true if validating when changed
     * 
     * @return the validate on change preference
     */
    protected boolean autoValidate() {
        return fValidateOnChange;
    }

    /**
     * @return true if changes need to be validated
     */
    protected boolean validateOnChange() {
        // Subclasses can force validation by overriding needValidate even when the preference is
        // off.
        return autoValidate() || needValidate();
    }

    /**
     * needValidate() -- true if need validation even though not validating
     * automatically
     * 
     * @return false by default
     */
    protected boolean needValidate() {
        return false;
    }

    /**
     * Answer the tree walker for the last validation
     * 
     * @return tree walker
     */
    public IWalker getWalker() {
        return fWalker;
    }

    /**
     * setWalker
     * 
     * @param walker
     *            new walker object
     */
    protected void setWalker(IWalker walker) {
        fWalker = walker;
    }

    /**
     * @return number of milliseconds to delay before revalidating on change
     */
    protected int validateDelay() {
        return fValidateDelay;
    }

    /**
     * checkValidate(). If file is in the IFile workspace and either pro or
     * editor kind 0 or 1, validate it.
     */
    protected void checkValidate() {
        if (getEditorInput() instanceof IFileEditorInput
                && (Config.pro() || getEditorKind() == 0 || getEditorKind() == 1)) {
            doDelayedValidate();
        }
    }

    /**
     * @return kind of DTD file for the editor.
     */
    public abstract DTDParams getDTDParams();

    /**
     * doDelayedValidate
     */
    private void doDelayedValidate() {
        /**
         * the background thread waits until the validate time has passed;
         * changes made meanwhile push the time back and are picked up by
         * another pass
         */
        synchronized (fValidateObject) {
            // fChange numbers each request; the worker compares it with fValidatingChange after
            // validating to tell whether another change arrived meanwhile and another pass is
            // needed.
            fChange++;
            // Every change pushes the start time back by the delay preference, so typing keeps
            // postponing validation until the user pauses for validateDelay() milliseconds.
            fValidateTime = System.currentTimeMillis() + validateDelay();
            fValidateEditorKind = getEditorKind();
            fValidateUrl = getUrl();
            fValidateModStamp = getModStamp();
            fValidateText = getText();
            fValidateEncoding = getEncoding();
            fValidateTree = getOutlineTree();
            fValidateDTDParams = getDTDParams();
            fDoctypeContents = fValidateTree.getDoctypeContents(true);
            updateStatus("Validating");
            // At most one worker runs at a time; when one is already running, this call only
            // refreshes the snapshot and the running worker loops to pick it up.
            if (validateOnChange() && !fValidateInProgress) {
                Thread validator = new Thread(new Runnable() {
                    public void run() {
                        try {
                            while (true) {
                                // Checked at the top of each pass so dispose() can stop the loop
                                // between validations; a validation already in progress runs to
                                // completion first.
                                if (fCancelValidate)
                                    return;
                                int kind;
                                String url, text, encoding, contents;
                                IOutlineTree tree;
                                DTDParams params;
                                synchronized (fValidateObject) {
                                    long curTime;
                                    // The loop re-reads fValidateTime after each wakeup because a
                                    // later change may have moved it further out; wait() releases
                                    // the lock so doDelayedValidate can update the snapshot
                                    // meanwhile.
                                    while ((curTime = System
                                            .currentTimeMillis()) < fValidateTime) {
                                        fValidateObject.wait(fValidateTime
                                                - curTime);
                                    }
                                    // Records which change this pass validates, then copies the
                                    // snapshot into locals so validation runs outside the lock on
                                    // a consistent set of values.
                                    fValidatingChange = fChange;
                                    kind = fValidateEditorKind;
                                    url = fValidateUrl;
                                    text = fValidateText;
                                    encoding = fValidateEncoding;
                                    tree = fValidateTree;
                                    params = fValidateDTDParams;
                                    contents = fDoctypeContents;
                                }
                                XMLValidationShell shell = new XMLValidationShell();
                                shell.backgroundValidate(kind, params, url,
                                        text, encoding, tree, contents,
                                        fResourceCallback);
                                backgroundHandleDependencies(fValidateModStamp);
                                synchronized (fValidateObject) {
                                    // When no change arrived during validation, the result is
                                    // current: post it to the display thread and end the worker.
                                    // Otherwise the loop runs another pass with the newer
                                    // snapshot.
                                    if (fValidatingChange == fChange) {
                                        if (!fCancelValidate) {
                                            Display d = getDisplay();
                                            // getDisplay() returns null once the widget and
                                            // workbench shell are gone, in which case the result
                                            // is dropped.
                                            if (d != null) {
                                                d
                                                        .asyncExec(new EndValidate(
                                                                shell));
                                            }
                                        }
                                        // Cleared under the same lock as the fChange check, so a
                                        // change that arrives after this point sees no worker
                                        // running and starts a new one.
                                        fValidateInProgress = false;
                                        return;
                                    }
                                }

                            }
                        } catch (InterruptedException ee) {
                        }
                    }
                });
                // The name is built from fValidatingChange, which holds the change number of the
                // previous pass, not the one this thread will validate.
                validator
                        .setName(new StringBuffer("XML_validate_").append(
                                fValidatingChange).toString());

                validator.start();
                // Set after start() while still holding fValidateObject; the worker cannot reach
                // its own lock until this block exits, so it cannot clear the flag before it is
                // set.
                fValidateInProgress = true;
            }
        }
    }

    /**
     * getModStamp
     * 
     * @return document's modification time in milliseconds since the epoch
     *         (file) or 0 if unknown
     */
    public long getModStamp() {
        long modStamp = 0;
        IEditorInput input = getEditorInput();
        if (input instanceof IFileEditorInput) {
            IFile file = ((IFileEditorInput) getEditorInput()).getFile();
            // Workspace files report the workspace modification stamp; files given by path report
            // the file's last-modified time, and 0 when missing or otherwise.
            modStamp = file.getModificationStamp();
        } else if (input instanceof IPathEditorInput) {
            IPath path = ((IPathEditorInput) getEditorInput()).getPath();
            File file = new File(path.toOSString());
            if (file.exists()) {
                modStamp = file.lastModified();
            }
        }
        return modStamp;
    }

    /**
     * isValidateInProgress
     * 
     * @return true if background validation thread is active
     */
    protected boolean isValidateInProgress() {
        synchronized (fValidateObject) {
            return fValidateInProgress;
        }
    }

    /**
     * updateStatus
     * 
     * @param category
     *            category to update
     */
    protected void updateStatus(final String category) {
        asyncExec(new Runnable() {
            public void run() {
                updateStatusField(category);
            }
        });
    }

    /**
     * getCurrentChange
     * 
     * @return number of current change
     */
    public long getCurrentChange() {
        return fChange;
    }

    /**
     * getUrl - generate URL of the file
     * 
     * @return URL of the file
     */
    public String getUrl() {
        String url = null;
        IEditorInput input = getEditorInput();
        if (input instanceof IPathEditorInput) {
            String path = ((IPathEditorInput) input).getPath().toOSString();
            url = Misc.absPathToUrl(path);
        }
        return url;
    }

    /**
     * getText
     * 
     * @return the text contents of the document
     */
    public String getText() {
        ISourceViewer viewer = getViewer();
        if (viewer != null) {
            IDocument doc = viewer.getDocument();
            if (doc != null)
                return doc.get();
        }
        // An empty string is returned when there is no viewer or document yet, so callers never
        // get null.
        return ""; //$NON-NLS-1$
    }

    /**
     * getEncoding
     * 
     * @return document encoding
     */
    public String getEncoding() {
        IDocumentProvider provider = getDocumentProvider();
        if (provider instanceof IEncodingProvider)
            return ((IEncodingProvider) provider).getEncoding(getInput(),
                    getDocument());
        else
            return "UTF-8"; //$NON-NLS-1$
    }

    /**
     * setTextOutline
     * 
     * @param store
     *            preferences for viewer
     */
    private void setTextOutline(IPreferenceStore store) {
        fTextOutline = store.getBoolean("com.ralnonor.xmleditor.showtext");
        if (fOutlinePage != null)
            fOutlinePage.refresh();

    }

    /**
     * @return true if the outline should show text by default
     */
    static public boolean getTextOutline() {
        return fTextOutline;
    }

    /**
     * setAttrOutline
     * 
     * @param store
     *            preferences for viewer
     */
    protected void setAttrOutline(IPreferenceStore store) {
        fAttrOutline = store.getBoolean("com.ralnonor.xmleditor.showattr");
        if (fOutlinePage != null)
            fOutlinePage.refresh();
    }

    /**
     * @return true if the outline should show attributes by default
     */
    static public boolean getAttrOutline() {
        return fAttrOutline;
    }

    /**
     * installEncodingSupport - encoding is handled by fixEncoding
     * 
     */
    protected void installEncodingSupport() {
    }

    /**
     * StatusTextEditor: doSaveAs()
     */
    public void doSaveAs() {
        fixEncoding();
        super.doSaveAs();

        boolean syncOutline = XMLPlugin.getDefault().getSyncOutline();
        if (!syncOutline && fOutlinePage != null)
            setOutlineInput(getEditorInput());

    }

    /**
     * fixEncoding - pick the best encoding and add it to the provider
     */
    protected void fixEncoding() {
        fixEncoding(getDocumentProvider(), getDocument());
    }

    /**
     * fixEncoding
     */
    protected void fixEncoding(IDocumentProvider provider, IDocument document) {
        // The encoding detected from the content, mapped to its standard name when one is known,
        // is always pushed to the provider. The document is reset only during setup, when no
        // document is passed and the provider's encoding differs.
        if (provider != null && provider instanceof TextFileDocumentProvider) {
            TextFileDocumentProvider textFileProvider = (TextFileDocumentProvider) provider;
            IEditorInput input = this.getEditorInput();

            String actualEncoding = XMLPlugin.getEncodingHandler()
                    .getEncoding(input, document);
            String inputEncoding = textFileProvider.getEncoding(input);
            String actualISO = Encoding.getStandardEquivalent(actualEncoding);
            if (actualISO == null)
                actualISO = actualEncoding;
            textFileProvider.setEncoding(input, actualISO);

            if (document == null) {
                // might need to reset doc if encoding has changed
                String inputISO = Encoding.getStandardEquivalent(inputEncoding);
                if (inputISO == null)
                    inputISO = inputEncoding;
                if (!actualISO.equals(inputISO)) {
                    try {
                        textFileProvider.resetDocument(input);
                    } catch (CoreException e) {
                        XMLPlugin.log(e);
                    }
                }
            }

        }
    }

    /**
     * setDocumentProvider
     * 
     * @see org.eclipse.ui.editors.text.TextEditor#setDocumentProvider(IEditorInput)
     */
    protected void setDocumentProvider(IEditorInput input) {
        super.setDocumentProvider(input);
        IDocumentProvider provider = getDocumentProvider();
        if (provider != null && provider instanceof TextFileDocumentProvider) {
            try {
                provider.connect(input);
                // Called with a null document so fixEncoding may reset the provider's document if
                // the detected encoding differs from the provider's.
                fixEncoding(provider, null);
            } catch (CoreException e) {
                XMLPlugin.log(e);
            }
        }
    }

    /**
     * doSave
     * 
     * @param monitor
     */
    public void doSave(IProgressMonitor monitor) {
        
        // The encoding is corrected before the superclass writes the file, so the save uses the
        // encoding detected from the content.
        fixEncoding();
        super.doSave(monitor);

        boolean syncOutline = XMLPlugin.getDefault().getSyncOutline();
        if (!syncOutline && fOutlinePage != null)
            setOutlineInput(getEditorInput());
        checkValidate(false);
    }

    /**
     * doRevertToSaved
     * 
     * @see org.eclipse.ui.editors.text.TextEditor#doRevertToSaved()
     */
    public void doRevertToSaved() {
        super.doRevertToSaved();
        boolean syncOutline = XMLPlugin.getDefault().getSyncOutline();
        if (!syncOutline && fOutlinePage != null)
            setOutlineInput(getEditorInput());
        checkValidate(true);
    }

    /**
     * createPartControl
     * 
     * @see org.eclipse.ui.editors.text.TextEditor#createPartControl(Composite)
     */
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);

        StyledText stext = getSourceViewer().getTextWidget();
        stext.addMouseListener(fPositionListener);
        stext.addKeyListener(fPositionListener);
        stext.addVerifyKeyListener(fVerifyListener);
        // initialize tabwidth
        int tabWidth = XMLPlugin.getDefault().getPreferenceStore()
                .getInt("com.ralnonor.xmleditor.tabwidth");
        stext.setTabs(tabWidth);

        IDocumentProvider provider = getDocumentProvider();
        IDocument document = getSourceViewer().getDocument();
        // A document provider that is neither this editor's kind nor a TextFileDocumentProvider is
        // replaced. The first created provider is only connected to the input; a second, separate
        // one is installed.
        if (document != null) {
            if (provider == null
                    || (!isMyProvider(provider) && !(provider instanceof TextFileDocumentProvider))) {
                provider = createDocumentProvider(); // don't install
                try {
                    provider.connect(getEditorInput());
                    setDocumentProvider(createDocumentProvider());
                } catch (CoreException e) {
                    XMLPlugin.log(e);
                }
            }
        }

        if (document != null) {
            try {
                // Kept true during the initial documentChanged call so the initial load is not
                // reported as a dependency change; finally clears it even if setup throws.
                fInitializingDocument = true;
                checkPartitioner(document);
                // initial setup for validation
                documentChanged(document, 0, document.getLength(), 0, true);
            } finally {
                fInitializingDocument = false;
            }
        }
        // add the part listener
        getSite().getPage().addPartListener(fPartListener);

        IKeyBindingService keyBindingService = getEditorSite()
                .getKeyBindingService();
        IEditorActionBarContributor contrib = getEditorSite()
                .getActionBarContributor();
        if (contrib instanceof XMLActionContributor) {
            IAction action = ((XMLActionContributor) contrib)
                    .getOpenDeclarationAction();
            keyBindingService.registerAction(action);
        }

        // A PRO editor opened without a PRO configuration is closed about one second after it
        // opens, following a license dialog on the display thread.
        if (fPro && !Config.pro()) {
            final Display display = XMLPlugin.getDefault().getWorkbench()
                    .getActiveWorkbenchWindow().getShell().getDisplay();
            Thread closer = new Thread(new Runnable() {
                public void run() {
                    // Waits on the Runnable itself, which nothing notifies, so this is a plain
                    // one-second sleep.
                    synchronized (this) {
                        try {
                            wait(1000);
                        } catch (InterruptedException ee) {
                        }
                    }
                    display.asyncExec(new Runnable() {
                        public void run() {
                            new OkDialog("License Reminder", //$NON-NLS-1$
                                    "Sorry, this feature requires a PRO license.") //$NON-NLS-1$
                                    .open();
                            VersionAction.promptForLicense();
                            XMLPlugin.getDefault().getWorkbench()
                                    .getActiveWorkbenchWindow().getActivePage()
                                    .closeEditor(BaseEditor.this, false);
                        }
                    });
                }
            });
            closer.start();
        }
    }

    /**
     * isMyProvider
     * 
     * @param provider
     */
    protected abstract boolean isMyProvider(IDocumentProvider provider);

    /**
     * checkPartitioner
     * 
     * @param document
     */
    protected abstract void checkPartitioner(IDocument document);

    /**
     * StatusTextEditor: outlineStateChanged(). Called when the outline view
     * becomes visible.
     */
    protected void outlineStateChanged() {
        if (fOutlinePage != null && fOutlinePage.isVisible())
            fOutlinePage.setInput(getEditorInput(), getOutlineTree());
    }

    /**
     * updateOutlineSelection
     */
    protected void updateOutlineSelection() {
        // start the outline update here so it doesn't slow drawing
        boolean syncOutline = XMLPlugin.getDefault().getSyncOutline();
        // Outline selection follows the caret only when sync is on and the outline is visible or
        // not yet created.
        if (syncOutline && (fOutlinePage == null || fOutlinePage.isVisible())) {
            Display display = Display.getCurrent();
            display.asyncExec(new Runnable() {
                public void run() {
                    // Set on the display thread while the outline changes selection, so selection
                    // events caused by it are not fed back.
                    fUpdating = true;
                    try {
                        if (fOutlinePage != null)
                            fOutlinePage.changeSelection();
                    } finally {
                        fUpdating = false;
                    }
                }
            });
        }
    }

    /**
     * updateContentOutline - start the thread that updates the outline page if
     * needed
     * 
     * @param dirty
     *            tree offset
     */
    protected void updateContentOutline(int dirty) {
        boolean syncOutline = XMLPlugin.getDefault().getSyncOutline();
        if (syncOutline && (fOutlinePage == null || fOutlinePage.isVisible())) {
            // if not already active, start a new thread
            synchronized (fUpdater) {
                // Each call pushes the wakeup time 500 ms ahead, so a burst of edits gives one
                // outline update after the last edit rather than one per keystroke.
                fUpdateWakeup = System.currentTimeMillis() + UPDATE_DELAY;
                // Only one delay thread runs at a time; fUpdating stays true until
                // ContentOutlineUpdater finishes, and later calls during that time only move the
                // wakeup. The dirty offset passed to the outline is the one from the first call of
                // the burst.
                if (!fUpdating && fOutlinePage != null) {
                    fUpdating = true;
                    fTreeOffset = dirty;
                    if (fDisplay == null) {
                        fDisplay = getSourceViewer().getTextWidget()
                                .getDisplay();
                    }
                    Thread t = new Thread(fUpdateDelay);
                    // lower the thread priority to avoid slowing the display
                    int pri = (Thread.currentThread().getPriority() + 1) / 2;
                    t.setPriority(pri);
                    t.setName("ContentOutlineDelay");
                    t.start();
                }
            }
        }
    }

    /**
     * updateActionSelections()
     */
    private void updateActionSelections() {
        EditorActionDelegate.selectionChanged(this);
    }

    /**
     * getDisplay
     * 
     * @return the current Eclipse display
     */
    protected Display getDisplay() {
        Display display = null;
        ISourceViewer viewer = getSourceViewer();
        if (viewer != null) {
            StyledText stext = viewer.getTextWidget();
            if (stext != null && !stext.isDisposed())
                display = stext.getDisplay();
        }
        if (display == null
                && XMLPlugin.getDefault().getWorkbench()
                        .getActiveWorkbenchWindow() != null) {
            display = XMLPlugin.getDefault().getWorkbench()
                    .getActiveWorkbenchWindow().getShell().getDisplay();
        }
        if (display != null && !display.isDisposed())
            return display;
        else
            return null;
    }

    /**
     * asyncExec - execute this runnable on the Eclipse workbench display
     * 
     * @param runnable
     */
    protected void asyncExec(Runnable runnable) {
        Display display = getDisplay();
        if (display != null)
            display.asyncExec(runnable);
    }

    /**
     * setOutlineSelection - sets the range the editor should highlight and
     * uses a non-hightlighting reset to allow setting the selection in the
     * async content outline page
     * 
     * @param node
     *            - the node to highlight
     * @param setFocus
     *            - true to move the cursor if the editor has no focus
     */
    public void setOutlineSelection(XMLNode node, boolean setFocus) {
        // suppress outline selection updates while the highlight range is set
        fReset = true;
        try {
            // Sets fReset so that caret and selection changes caused here do not feed back into
            // the outline selection.
            int start = node.getOffset();
            int range = node.getRange();

            ISourceViewer viewer = getSourceViewer();
            if (viewer != null) {
                StyledText textWidget = viewer.getTextWidget();
                if (textWidget != null) {
                    boolean editorHasFocus = textWidget.isFocusControl();
                    boolean moveCursor = setFocus && !editorHasFocus;
                    if (moveCursor) {
                        // if we are moving the cursor, move to first occurence
                        // of the tag, not necessarily at node tag
                        String qName = node.getQName();
                        if (qName.length() > 0) {
                            try {
                                IDocument doc = getDocument();
                                // Only the first qName length plus 50 characters of the node are
                                // searched, capped at the node length, so a name farther in is not
                                // found and the whole node range is highlighted.
                                String tag = doc.get(start, Math.min(qName
                                        .length()
                                        + 50, node.getLength()));
                                int index = tag.indexOf(qName);
                                if (index >= 0) {
                                    selectAndReveal(start + index, qName.length());
                                    moveCursor = false;
                                }
                            } catch (BadLocationException e) {
                                // leave moveCursor true
                                XMLPlugin.log(e);
                            }
                        }
                    }
                    // use range if no focus, or no match; when only the highlight range is
                    // shown, true is what makes it the visible region
                    super.setHighlightRange(start, range, moveCursor || showsHighlightRangeOnly());
                }
            }
        } finally {
            // turn off no-effect on highlight range
            fReset = false;
        }
    }

    /**
     * getDocument
     * 
     * @return the document handled by this editor
     */
    public IDocument getDocument() {
        IDocument doc = null;
        ISourceViewer viewer = getSourceViewer();
        if (viewer != null) {
            doc = viewer.getDocument();
        } else {
            // early attempts to get doc
            IDocumentProvider provider = getDocumentProvider();
            if (provider != null) {
                doc = provider.getDocument(getEditorInput());
            }
        }
        return doc;
    }

    /**
     * resetHighlightRange - turn off the effect of resetting range (to turn off
     * setting it)
     * 
     * @see AbstractTextEditor#resetHighlightRange()
     */
    public void resetHighlightRange() {
        // Setting fReset makes the position listener skip the outline selection update triggered
        // by this reset.
        fReset = true;
        try {
            super.resetHighlightRange();
        } finally {
            fReset = false;
        }
    }

    /**
     * getAdapter - see if the object matches an interface that we can adapt to:
     * content outline
     * 
     * @see IAdaptable#getAdapter(Class)
     */
    public Object getAdapter(Class required) {
        if (IContentOutlinePage.class.equals(required)) {
            // The outline page is created on first request and given the current input; later
            // requests return the same page.
            if (fOutlinePage == null) {
                fOutlinePage = createContentOutlinePage();
                if (getEditorInput() != null)
                    setOutlineInput(getEditorInput());
            }
            return fOutlinePage;
        }

        return super.getAdapter(required);
    }

    /**
     * setOutlineInput
     * 
     * @param input
     */
    protected void setOutlineInput(Object input) {
        IOutlineTree tree = null;
        if (input != null)
            tree = getOutlineTree();
        // A null input clears the page with a null tree; dispose uses this to detach the outline.
        fOutlinePage.setInput(input, tree);

    }

    /**
     * documentChanged
     * 
     * @param positions
     * @param document
     * @param modStart
     * @param addedCharCount
     * @param removedCharCount
     * @param initializing
     */

    protected abstract void documentChanged(Position[] positions,
            IDocument document, int modStart, int addedCharCount,
            int removedCharCount, boolean initializing);

    /**
     * documentChanged. This is called only if the document has changed
     * 
     * @param document
     *            that changed
     * @param modStart
     *            offset of start of change
     * @param addedCharCount
     *            number of added characters
     * @param removedCharCount
     *            number of deleted characters
     * @param initializing
     *            true if setting up document (not change)
     */
    protected void documentChanged(IDocument document, int modStart,
            int addedCharCount, int removedCharCount, boolean initializing) {
        Position[] positions;
        try {
            // Without the partition category, the partitioner has not been installed yet, and the
            // whole change is ignored, including outline, watch position and validation.
            positions = document
                    .getPositions("com.ralnonor.partition_category");
        } catch (BadPositionCategoryException e) {
            return;
        }

        IOutlineTree tree = getOutlineTree();
        tree.updateTree(document, positions, modStart);
        updateContentOutline(modStart);
        updateWatchPos(modStart, removedCharCount, addedCharCount);
        updateResourceListeners();
        // The initial load from createPartControl or doSetInput is not reported to the dependency
        // manager; only real edits are.
        if (!fInitializingDocument)
            updateDependencyManager();
        documentChanged(positions, document, modStart, addedCharCount,
                removedCharCount, initializing);
        checkValidate();
    }

    /**
     * updateDependencyManager
     */
    private void updateDependencyManager() {
        if (!trackDependencies())
            return;
        IFile file = getFile();
        if (file != null)
            DependencyManager.getSingletonManager()
                    .resourceChanged(file);
    }

    /**
     * trackDependencies - most things do. just exclude option for efficiency
     * 
     * @return true if want to track dependencies
     */
    protected boolean trackDependencies() {
        return true;
    }

    /**
     * updateResourceListeners - reset listeners for other resources imported or
     * included
     */
    private void updateResourceListeners() {
        XMLResourceManager resourceManager = XMLResourceManager.getInstance();
        resourceManager.resourceChanged(getUrl());
    }

    /**
     * doSetInput
     * 
     * @param input
     */
    protected void doSetInput(IEditorInput input) throws CoreException {

        // The old document is read before super.doSetInput replaces it, so its listener and map
        // entry can be removed afterwards.
        IDocument oldDoc = getDocumentProvider() == null ? null : getDocument();

        super.doSetInput(input);
        // setDocumentProvider connected the input too; the editor's own connection now holds it.
        if (input != null && getDocumentProvider() instanceof TextFileDocumentProvider)
            getDocumentProvider().disconnect(input);

        // set input on outline (if needed)
        if (fOutlinePage != null) {
            setOutlineInput(input);
        }

        fInput = input;

        IDocument newDoc = getDocument();

        // Listener and map registration follow the document, not the input, so reopening an input
        // backed by the same document does not register twice.
        if (oldDoc != newDoc) {
            // reset the parse state for the new doc
            resetParseParams();

            if (oldDoc != null) {
                // remove from map of documents
                fDocumentEditors.remove(oldDoc);
                // remove from document listeners
                oldDoc.removeDocumentListener(fDocListener);
            }
            if (newDoc != null) {
                // add to map of documents
                fDocumentEditors.put(newDoc, this);
                // add to document listeners
                newDoc.addDocumentListener(fDocListener);
                // initial setup for validation
                if (getSourceViewer() != null) {
                    try {
                        fInitializingDocument = true;
                        documentChanged(newDoc, 0, newDoc.getLength(), 0, true);
                    } finally {
                        fInitializingDocument = false;
                    }
                }
            }
        }

    }

    /**
     * resetParseParams - called when doc changes. Remove any old parms so
     * something new gets loaded.
     */
    protected abstract void resetParseParams();

    /**
     * getInput - return the current input. There is no other way to get the
     * editor input since the superclass won't return the input right after a
     * setInput.
     * 
     * @return - the current editor input
     */
    public IEditorInput getInput() {
        return fInput;
    }

    public static Object getEditorForDocument(IDocument doc) {
        return fDocumentEditors.get(doc);
    }

    /**
     * setWatchPos
     * 
     * @param pos
     */
    public void setWatchPos(int pos) {
        fWatchPos = pos;
    }

    /**
     * getWatchPos
     * 
     * @param pos
     *            new watch pos
     * @return old watchpos
     */
    public int getWatchPos(int pos) {
        int oldPos = fWatchPos;
        fWatchPos = pos;
        return oldPos;
    }

    /**
     * updateWatchPos
     * 
     * @param modStart
     *            offset of start of change
     * @param removedCharCount
     *            number of deleted characters
     * @param addedCharCount
     *            number of added characters
     */
    protected void updateWatchPos(int modStart, int removedCharCount,
            int addedCharCount) {
        // The watch offset moves only for changes that begin before it; edits at or after it leave
        // it unchanged.
        if (fWatchPos <= modStart)
            return;
        // A change that inserts the whole document at offset 0 with nothing removed is the initial
        // load, and it must not shift the watch offset.
        if (modStart == 0 && addedCharCount == getDocument().getLength()
                && removedCharCount == 0)
            return; /* remove doc change */
        // A watch offset inside the removed text collapses to the change start; otherwise it moves
        // by the net length. Example: watch 20, change at 5 removing 3 and adding 10 gives 20 + 10
        // - 3 = 27.
        if (fWatchPos < modStart + removedCharCount)
            fWatchPos = modStart; /* in range */
        else
            fWatchPos += addedCharCount - removedCharCount; /* shift */
    }

    /**
     * getViewer - required by common code
     * 
     * @return viewer for this editor
     */
    public ISourceViewer getViewer() {
        return getSourceViewer();
    }

    /**
     * StatusTextEditor: contentOutlinePageDisposed
     * 
     * Called when the outline page is disposed. Leaves the outline page in a
     * closed state waiting for some kind of input event so we don't put time
     * into bringing up the outline in the background when it isn't visible.
     */
    public void contentOutlinePageDisposed() {
        // Dropping the reference stops outline updates until getAdapter creates a new page.
        fOutlinePage = null;
    }

    /**
     * setStatusLineErrorMessage
     * 
     * @param msg
     */
    protected void setStatusLineErrorMessage(String msg) {
        IEditorStatusLine statusLine = (IEditorStatusLine) this
                .getAdapter(IEditorStatusLine.class);
        if (statusLine != null) {
            statusLine.setMessage(true, msg, null);
        }
    }

    /**
     * getParseState
     * 
     * @return current state of parsing ( none, parsingschema, parseddtd, etc)
     */
    protected int getParseState() {
        return fParseState;
    }

    /**
     * setParseState
     * 
     * @param parseState
     *            Parse state (one of the enumerated parse state values).
     */
    protected void setParseState(int parseState) {
        fParseState = parseState;
        updateStatus("Parsing");
    }

    /**
     * updateStatusField
     * 
     * @see org.eclipse.ui.editors.text.TextEditor#updateStatusField(String)
     */
    protected void updateStatusField(String category) {
        if (category == null)
            return;
        // Only the Parsing and Validating categories are drawn here; every other category goes to
        // the superclass.
        boolean parsing = "Parsing".equals(category);
        boolean validating = "Validating".equals(category);
        if (parsing || validating) {
            IStatusField statusField = getStatusField(category);
            if (statusField != null) {
                String label = null;
                Image image = null;
                if (parsing) {
                    switch (getParseState()) {
                        case PARSE_NONE:
                            label = Local.getString("Unparsed"); //$NON-NLS-1$
                            break;
                        case PARSING_DTD:
                            label = Local.getString("DTD..."); //$NON-NLS-1$
                            break;
                        case PARSING_SCHEMA:
                            label = Local.getString("XMLSchema..."); //$NON-NLS-1$
                            break;
                        case PARSING_RNG_SCHEMA:
                            label = Local.getString("RelaxNG..."); //$NON-NLS-1$
                            break;
                        case PARSED_DTD:
                            label = Local.getString("DTD"); //$NON-NLS-1$
                            break;
                        case PARSED_SCHEMA:
                            label = Local.getString("XMLSchema"); //$NON-NLS-1$
                            break;
                        case PARSED_RNG_SCHEMA:
                            label = Local.getString("RelaxNG"); //$NON-NLS-1$
                            break;
                        case PARSE_DTD_FAILED:
                            label = Local.getString("?DTD"); //$NON-NLS-1$
                            break;
                        case PARSE_XSD_FAILED:
                            label = Local.getString("?Schema"); //$NON-NLS-1$
                            break;
                        case PARSE_RNG_FAILED:
                            label = Local.getString("?RelaxNG"); //$NON-NLS-1$
                            break;
                        case PARSING_AUTO:
                            label = Local.getString("Auto..."); //$NON-NLS-1$
                            break;
                        case PARSED_AUTO:
                            label = Local.getString("Auto"); //$NON-NLS-1$
                            break;
                        case PARSE_AUTO_FAILED:
                            label = Local.getString("?Auto"); //$NON-NLS-1$
                    } // switch
                } else if (validating) {
                    if (isValidateInProgress()) {
                        label = Local.getString("Checking..."); //$NON-NLS-1$
                    } else {
                        label = Local.getString("Checked"); //$NON-NLS-1$
                    } // if (isValidateInProgress())
                } // if parsing
                // An unrecognized parse state leaves label null and shows fErrorLabel.
                statusField.setText(label == null ? fErrorLabel : label);
                statusField.setImage(image);
            } // if statusField
        } // if category
        else
            super.updateStatusField(category);
    }

    /**
     * verifyKey - optionally override the verify key listener
     * 
     * @param e
     *            verify event to check and update
     */
    protected abstract void verifyKey(VerifyEvent e);

    /**
     * setSelection - set the viewer's selection range
     * 
     * @param viewer
     * @param start
     *            of the range
     * @param end
     *            of the range
     */
    void setSelection(ISourceViewer viewer, int start, int end) {
        viewer.setSelectedRange(start, end - start);
    }

    /**
     * setSelection - set the viewer's selection range and optionally set the
     * cursor
     * 
     * @param viewer
     * @param start
     *            of the range
     * @param end
     *            of the range
     * @param setCursor
     *            true if we are to set the cursor in addition to the selection
     */
    void setSelection(ISourceViewer viewer, int start, int end, boolean setCursor) {
        viewer.setSelectedRange(start, end - start);
        if (setCursor) {
            StyledText stext = viewer.getTextWidget();
            // A negative length makes the widget place the caret at start while keeping the same
            // range, so the caret stays at the moving edge.
            stext.setSelectionRange(end, start - end);
        }
    }

    /**
     * getSelection
     * 
     * @return the selected range of the current viewer
     */
    protected Point getSelection() {
        ISourceViewer viewer = getSourceViewer();
        if (viewer == null)
            return null;
        StyledText textWidget = viewer.getTextWidget();
        IDocument doc = viewer.getDocument();
        Point pt = textWidget.getSelection();
        return pt;
    }

    /**
     * getSelectionRange
     * 
     * @return the selected range starting at the cursor
     */
    protected Point getSelectionRange() {
        ISourceViewer viewer = getSourceViewer();
        if (viewer == null)
            return null;
        StyledText textWidget = viewer.getTextWidget();
        IDocument doc = viewer.getDocument();
        Point pt = textWidget.getSelectionRange();
        return pt;
    }

    /**
     * selectLeft
     */
    protected void selectLeft() {
        ISourceViewer viewer = getSourceViewer();
        StyledText textWidget = viewer.getTextWidget();
        IDocument doc = viewer.getDocument();
        Point sel = textWidget.getSelection(); // sel.x <= sel.y
        int position = textWidget.getCaretOffset();
        // The caret sits at one edge of the selection; only that edge moves. When the caret is at
        // neither edge, nothing changes.
        if (position == sel.x) {
            // move left side of selection
            sel.x = posLeft(doc, sel.x); // this may be selectLeft
            setSelection(viewer, sel.x, sel.y, true);
        } else if (position == sel.y) {
            // move right side of selection
            sel.y = posLeft(doc, sel.y);
            // When the moving right edge passes the left edge, the selection is flipped so the old
            // left edge becomes the right end.
            if (sel.y < sel.x) {
                // ran off left side of selection -- make
                // right side the new left side
                setSelection(viewer, sel.y, sel.x, true);
            } else {
                setSelection(viewer, sel.x, sel.y, false);
            }
        }
    }

    /**
     * selectRight
     */
    protected void selectRight() {
        ISourceViewer viewer = getSourceViewer();
        StyledText textWidget = viewer.getTextWidget();
        Point sel = textWidget.getSelection(); // sel.x <= sel.y
        IDocument doc = viewer.getDocument();
        int position = textWidget.getCaretOffset();
        if (position == sel.x) {
            // move left side of selection
            sel.x = posRight(doc, sel.x);
            // When the moving left edge reaches or passes the right edge, the ends are swapped
            // without moving the caret to the start.
            if (sel.x < sel.y) {
                setSelection(viewer, sel.x, sel.y, true);
            } else {
                // ran off right side of selection -- make
                // left side the new right side
                setSelection(viewer, sel.y, sel.x, false);
            }
        } else if (position == sel.y) {
            // move right side of selection
            sel.y = posRight(doc, sel.y);
            setSelection(viewer, sel.x, sel.y, false);
        }
    }

    /**
     * moveLeft
     */
    protected void moveLeft() {
        ISourceViewer viewer = getSourceViewer();
        StyledText textWidget = viewer.getTextWidget();
        Point sel = textWidget.getSelection();
        IDocument doc = viewer.getDocument();
        int pos = posLeft(doc, sel.x);
        // Moves only when posLeft actually moves, so at the start of the document nothing happens
        // and the selection is kept.
        if (pos < sel.x) {
            setSelection(viewer, pos, pos);
        }
    }

    /**
     * moveRight
     */
    protected void moveRight() {
        ISourceViewer viewer = getSourceViewer();
        StyledText textWidget = viewer.getTextWidget();
        Point sel = textWidget.getSelection();
        IDocument doc = viewer.getDocument();
        int pos = posRight(doc, sel.y);
        if (pos > sel.y) {
            setSelection(viewer, pos, pos);
        }
    }

    /**
     * selectRight
     * 
     * @param doc
     * @param sel
     */
    protected void selectRight(IDocument doc, Point sel) {
        if (sel.x != sel.y) {
            sel.y = posRight(doc, sel.y);
            if (sel.y < sel.x) {
                swap(sel);
            }
        } else {
            // With an empty selection this moves left even though the method is selectRight.
            sel.x = posLeft(doc, sel.x);
        }
    }

    /**
     * selectLeft
     * 
     * @param doc
     * @param sel
     */
    protected void selectLeft(IDocument doc, Point sel) {
        if (sel.x != sel.y) {
            sel.y = posLeft(doc, sel.y);
            if (sel.y < sel.x) {
                swap(sel);
            }
        } else {
            sel.x = posLeft(doc, sel.x);
        }
    }

    /**
     * swap
     * 
     * @param sel
     */
    protected void swap(Point sel) {
        int temp = sel.x;
        sel.x = sel.y;
        sel.y = temp;
    }

    /**
     * shiftLeft
     * 
     * @see #shiftRight()
     */
    public void shiftLeft() {
        ISourceViewer viewer = getViewer();
        IDocument doc = viewer.getDocument();
        Point range = viewer.getSelectedRange();
        try {
            String text = doc.get(range.x, range.y);
            char[] chars = text.toCharArray();
            int width = getSourceViewerConfiguration().getTabWidth(viewer);
            // Shifts left only by the amount every selected line can lose; when some line has no
            // leading whitespace the count is 0 and the text is unchanged.
            int minCount = fTabber.computeMinShiftCount(chars);
            if (minCount > 0) {
                StringBuffer out = doShift(doc, range, width, chars,
                        -minCount);
                doc.replace(range.x, range.y, out.toString());
                viewer.setSelectedRange(range.x, out.length());
            }
        } catch (BadLocationException e) {
            XMLPlugin.log(e);
        }
    }

    /**
     * doShift
     * 
     * @param doc
     * @param range
     * @param width
     * @param chars
     * @param indent
     * @return StringBuffer
     */
    protected StringBuffer doShift(IDocument doc, Point range, int width,
            char[] chars, int indent) {
        StringBuffer out = new StringBuffer();
        char ch = '\0';
        int pos = 0;
        int end = chars.length;
        // ret[0] receives the whitespace count of the line and ret[1] the offset just after it.
        int[] ret = new int[2]; // countLeadingWhitespace returns count, new
        // position
        while (pos < end) {
            fTabber.countLeadingWhitespace(chars, pos, ret);
            // The indent is added to the line's leading width and rebuilt by the tab calculator.
            // Example: 8 columns plus an indent of -4 become 4 columns.
            int count = ret[0] + indent;
            String str = fTabber.countToString(count);
            out.append(str);
            pos = ret[1];
            // copy to newline
            while (pos < end && ((ch = chars[pos]) != '\r' && ch != '\n')) {
                out.append(ch);
                pos++;
            }
            // copy newline
            if (pos < end) {
                // copy the "\r\n" windows newline if need be
                out.append(ch);
                // A CR LF pair is copied as one line break so the next line's whitespace count
                // starts after the LF.
                if (ch == '\r' && pos + 1 < end && chars[pos + 1] == '\n') {
                    out.append('\n');
                    pos++;
                }
                pos++;
            }
        }
        return out;
    }

    /**
     * shiftRight
     * 
     * @see #shiftLeft()
     */
    public void shiftRight() {
        ISourceViewer viewer = getViewer();
        IDocument doc = viewer.getDocument();
        Point range = viewer.getSelectedRange();
        try {
            String text = doc.get(range.x, range.y);
            char[] chars = text.toCharArray();
            int tabWidth = fTabber.getTabWidth();
            StringBuffer out = doShift(doc, range, tabWidth, chars,
                    tabWidth);
            doc.replace(range.x, range.y, out.toString());
            viewer.setSelectedRange(range.x, out.length());
        } catch (BadLocationException e) {
            XMLPlugin.log(e);
        }
    }

    /**
     * insertTab - replace the selection with the tab calculator's tab
     */
    public void insertTab() {
        ISourceViewer viewer = getViewer();
        IDocument doc = viewer.getDocument();
        Point range = viewer.getSelectedRange();
        try {
            doc.replace(range.x, range.y, fTabber.getTab());
            // The caret goes one character past the start, which matches the inserted tab only
            // when getTab() is a single character.
            viewer.setSelectedRange(range.x + 1, 0);
        } catch (BadLocationException e) {
            XMLPlugin.log(e);
        }
    }

    /**
     * tabRight -- only do if in leading whitespace. Otherwise treat shift tab
     * just like a tab. Note that this only checks the line that actually
     * contains the start of the selection-- it does not check other lines that
     * might be partially selected
     */
    public void tabRight() {
        ISourceViewer viewer = getViewer();
        IDocument doc = viewer.getDocument();
        Point range = viewer.getSelectedRange();
        try {
            String text = getLineStart(doc, range.x);
            if (text != null) {
                text = fTabber.tabIn(text);
                IRegion line = doc.getLineInformationOfOffset(range.x);
                // Replaces from the line start through the end of the selection, so any selected
                // text is removed along with the old indentation.
                doc.replace(line.getOffset(), range.x + range.y
                        - line.getOffset(), text);
                viewer.setSelectedRange(line.getOffset() + text.length(), 0);
            } else {
                // fall-back to tabbing -- non-whitespace from the beginning of
                // the line to the start
                // of selection. Move to the right of the selection.
                viewer.setSelectedRange(posRight(doc, range.x + range.y), 0);
            }
        } catch (BadLocationException e) {
            XMLPlugin.log(e);
        }
    }

    /**
     * getLineStart - return the contents of the line preceding position. Return
     * null if the line does not begin with whitespace.
     * 
     * @param doc
     *            - the XMLDocument
     * @param position
     *            - the offset to check
     * @return the whitespace at the beginning of the line
     */
    protected String getLineStart(IDocument doc, int position) {
        String text = null;
        try {
            IRegion line;
            line = doc.getLineInformationOfOffset(position);
            // A caret at column 0 counts as empty leading whitespace, so tabbing indents rather
            // than falling back.
            if (line.getOffset() == position) {
                text = ""; // add tab at the start of the line //$NON-NLS-1$
            } else {
                text = doc.get(line.getOffset(), position - line.getOffset());
                if (!XMLCharacter.isWhitespace(text))
                    text = null;
            }
        } catch (BadLocationException e) {
            XMLPlugin.log(e);
        }
        return text;
    }

    /**
     * tabLeft
     */
    public void tabLeft() {
        ISourceViewer viewer = getViewer();
        IDocument doc = viewer.getDocument();
        Point range = viewer.getSelectedRange();
        int pos = posLeft(doc, range.x);
        viewer.setSelectedRange(pos, 0);
    }

    /**
     * resourceChanged - post updates to document when the resource changes
     * 
     * @param url
     *            that the listener is listening for
     */
    public void resourceChanged(String url) {
        // count the number of deferred updates and only update
        // when the editor is active
        fDeferredUpdate++;
    }

    /**
     * startedWatching
     * 
     * @param url
     *            that the listener is watching
     */
    public void startedWatching(String url) {
        if (trackDependencies())
            DependencyManager.getSingletonManager().startedWatching(url);
    }

    /**
     * getResourceWatcherCallback
     * 
     * @return resource watcher callback for this editor
     */
    public ResourceWatcherCallback getResourceWatcherCallback() {
        return fResourceCallback;
    }

    /**
     * setFocus
     * 
     * @see org.eclipse.ui.editors.text.TextEditor#setFocus()
     */
    public void setFocus() {
        super.setFocus();
        ISourceViewer viewer = getSourceViewer();
        if (viewer != null && viewer.getTextWidget() != null) {
            checkDeferredUpdate();
        }

    }

    /**
     * checkDeferredUpdate - deferred updates are batched and done whenever the
     * editor gains focus
     */
    private void checkDeferredUpdate() {
        // Resource changes only increase a counter; validation and content assist refresh once
        // when the editor regains focus, however many changes arrived.
        if (fDeferredUpdate > 0) {
            fDeferredUpdate = 0;
            checkValidate();
            updateContentAssist();
        }
    }

    /**
     * performSaveAs
     * 
     * @param monitor
     */
    protected void performSaveAs(IProgressMonitor monitor) {
        // Saving under a new name goes through BaseUtils via the info adapter instead of the
        // default TextEditor behavior.
        BaseUtils.performSaveAs(monitor, info);
    }

    /**
     * getFile
     * 
     * @return the active file
     */
    public IFile getFile() {
        IFile file = null;
        IEditorInput input = getEditorInput();
        if (input != null) {
            file = (IFile) input.getAdapter(IFile.class);
        }
        return file;
    }

    /**
     * propertiesChanged - called when the project properties change
     * 
     * @param file
     */
    public void propertiesChanged(IFile file) {
        resourceChanged(file.getName());
    }

    /**
     * createAnnotationAccess - default annotation access
     * 
     * @see AbstractTextEditor#createAnnotationAccess()
     */
    protected IAnnotationAccess createAnnotationAccess() {
        return super.createAnnotationAccess();
    }

    /*
     * @see AbstractTextEditor#editorContextMenuAboutToShow
     */
    protected void editorContextMenuAboutToShow(IMenuManager menu) {
        super.editorContextMenuAboutToShow(menu);
        menu.insertAfter("group.undo",
                new Separator("group.open"));
        menu.insertAfter("group.open", new Separator(
                "group.show"));
        menu.insertAfter("group.show", new Separator(
                "group.navigate"));
        menu.insertAfter("group.navigate", new Separator(
                "group.generate"));

        // add actions to create derived files

        if (Config.pro() && getEditorKind() != 0
                && getEditorKind() != 6) {
            menu.appendToGroup("group.generate",
                    getGenerateXMLAction());
        }
        if (Config.pro() && canOpenDefinition()) {
            menu.appendToGroup("group.open",
                    getGotoDefinitionAction());
        }
        // add actions to navigate to schema/DTD
        if (canOpenSchema()) {
            OpenSchemaAction action = getOpenSchemaAction();
            String label = hasDtd() ? Local.getString("Open DTD") : Local //$NON-NLS-1$
                    .getString("Open Schema"); //$NON-NLS-1$
            action.setText(label);
            menu.appendToGroup("group.open", action);
        }
        // add URI action
        if (canOpenUri()) {
            menu.appendToGroup("group.open", getOpenUriAction());
        }
    }

    /**
     * findNode
     * 
     * @param documentOffset
     *            offset of the node to find
     * @return the deepest node that includes the offset
     */
    abstract protected XMLNode findNode(int documentOffset);

    /**
     * getOpenUriAction
     * 
     * @return the open URI action for this editor
     */
    public IAction getOpenUriAction() {
        if (fOpenUriAction == null)
            fOpenUriAction = new OpenUriAction(this);
        return fOpenUriAction;
    }

    /**
     * canOpenUri - true if there is a URI in the selection to open
     * 
     * @return true if there is a URI in the selection
     */
    public abstract boolean canOpenUri();

    /**
     * openUri - if the node has a URI open a new editor with the resource
     * specified by the URI
     */
    public abstract void openUri();

    public void openUri(String uri) {
        String id = WizardUtils.getEditorId(uri);
        if (id != null) {
            openEditor(uri, id);
        }
    }

    /**
     * getGenerateXMLAction - generate an XML document for the current file
     * 
     * @return action to generate an XML document
     */
    private GenerateXMLAction getGenerateXMLAction() {
        if (fGenerateXMLAction == null)
            fGenerateXMLAction = new GenerateXMLAction(this);
        return fGenerateXMLAction;
    }

    /**
     * canOpenSchema - true if the editor can open the schema or DTD of the
     * file
     * 
     * @return true if the editor can open the file's schema
     */
    protected boolean canOpenSchema() {
        return false;
    }

    /**
     * openSchema - open the corresponding schema
     */
    protected void openSchema() {
    }

    /**
     * canOpen definition
     */
    public boolean canOpenDefinition() {
        return false;
    }

    /**
     * openDefinition
     */
    public void openDefinition() {
    }

    /**
     * hasDtd - true if the file has a DTD
     * 
     * @return true the file has a DTD
     */
    protected boolean hasDtd() {
        return false;
    }

    /**
     * findDefinition
     * 
     * @param nodeName
     *            name of the node
     * @param target
     * @return true if the definition was found
     */
    private boolean findDefinition(String nodeName, DefinitionTarget target) {
        return false;
    }

    /**
     * getOpenSchemaAction
     * 
     * @return the open XMLSchema action for this editor
     */
    private OpenSchemaAction getOpenSchemaAction() {
        if (fOpenSchemaAction == null)
            fOpenSchemaAction = new OpenSchemaAction(this);
        return fOpenSchemaAction;
    }

    /**
     * getGotoDefinitionAction
     * 
     * @return the open definition action for this editor
     */
    public IAction getGotoDefinitionAction() {
        if (fGotoDefinitionAction == null)
            fGotoDefinitionAction = new GotoDefinitionAction(this);
        return fGotoDefinitionAction;
    }

    /**
     * showEditor - if there is an open editor of the correct type for the
     * schema, bring it to the top, else load a new one
     * 
     * @param targetUri
     *            - the URI of the schema
     * @param id
     *            - the workbench id of the target editor
     * @return IEditorPart that was opened
     */
    public IEditorPart showEditor(String targetUri, String id, int offset,
            int range) {
        IEditorPart part = openEditor(targetUri, id);
        if (part != null) {
            if (part instanceof ITextEditor) {
                ((ITextEditor) part).selectAndReveal(offset, range);
            }
        }
        return part;
    }

    /**
     * openEditor
     * 
     * @param targetUri
     * @param id
     * @return IEditorPart that was opened
     */
    public IEditorPart openEditor(String targetUri, String id) {
        IEditorPart part = null;
        try {
            IExternalEntity entity = (new ExternalEntity(null, null,
                    getUrl(), DefaultDocumentReaderFactory.getFactory()))
                    .getEntity(null, targetUri);
            String absUrl = entity.getAbsUrl();
            IFile file = uriToIFile(absUrl);
            if (file != null)
                part = openEditor(file, id);
            else if (!absUrl.startsWith("file:")) {
                part = getStorageEditor(absUrl, id, entity.getContents());
            } else {
                part = getNonWorkspaceEditor(absUrl, id);
            }
        } catch (UnknownPublicIdentifierException e) {
            XMLPlugin.log(e);
        } catch (IOException e) {
            showErrorDialog(Local.getString("Error"), Local.format( //$NON-NLS-1$
                    "IO exception opening editor at {0}", targetUri), e); //$NON-NLS-1$
        }
        return part;
    }

    /**
     * showErrorDialog - tell the user what really happened
     * 
     * @param title
     *            - the title of the error dialog
     * @param msg
     *            - the basic error message
     * @param e
     *            - the exception
     * @return the dialog result, or -1 if there is no text widget
     */
    protected int showErrorDialog(String title, String msg, Exception e) {
        ISourceViewer viewer = getSourceViewer();
        if (viewer != null) {
            StyledText stext = viewer.getTextWidget();
            if (stext != null) {
                Shell shell = stext.getShell();
                String eMsg = e.getLocalizedMessage();
                if (eMsg == null)
                    eMsg = msg;
                Status status = new Status(IStatus.ERROR, "com.ralnonor.xmleditor",
                        0, eMsg, e);
                return ErrorDialog.openError(shell, title, msg, status);
            }
        }
        return -1;
    }

    /**
     * findEditor
     * 
     * @param targetUri
     * @param id
     * @return IEditorPart if it is already open
     */
    public IEditorPart findEditor(String targetUri, String id) {
        IEditorPart part = null;
        try {
            IExternalEntity entity = (new ExternalEntity(null, null,
                    getUrl(), DefaultDocumentReaderFactory.getFactory()))
                    .getEntity(null, targetUri);
            String absUrl = entity.getAbsUrl();
            IFile file = uriToIFile(absUrl);
            if (file != null) {
                part = findEditor(file);
            }
        } catch (UnknownPublicIdentifierException e) {
            XMLPlugin.log(e);
        }

        return part;
    }

    /**
     * findEditor
     * 
     * @param targetUri
     * @return IEditorPart if it is already open
     */
    public IEditorPart findEditor(String targetUri) {
        IEditorPart part = null;
        try {
            IExternalEntity entity = (new ExternalEntity(null, null,
                    getUrl(), DefaultDocumentReaderFactory.getFactory()))
                    .getEntity(null, targetUri);
            String absUrl = entity.getAbsUrl();
            IFile file = uriToIFile(absUrl);
            if (file != null) {
                part = findEditor(file);
            }
        } catch (UnknownPublicIdentifierException e) {
            XMLPlugin.log(e);
        }

        return part;
    }

    /**
     * findExistingEditor - return the open editor for the url or null
     * 
     * @param url
     * @return existing editor
     */
    public static IEditorPart findExistingEditor(String url) {
        IEditorPart part = null;
        IFile file = uriToIFile(url);
        if (file != null) {
            part = findEditor(file);
        }
        return part;
    }

    /**
     * getMod
     * 
     * @param url
     *            return modification time for document at the url
     * @return modification time since the epoch
     */
    static public long getMod(String url) {
        long modTime = 0;
        IFile file = uriToIFile(url);
        if (file != null) {
            BaseEditor editor = findBaseEditor(file);
            if (editor != null) {
                // For an open editor this returns the scheduled validation time rather than a file
                // stamp, so an edit pending validation reports a newer time.
                modTime = editor.fValidateTime;
            } else {
                modTime = file.getModificationStamp();
            }
        } else if (url.startsWith("file:")) {
            // last resort, file outside the workspace
            String name = Misc.fileUrlToPath(url);
            File file2 = new File(name);
            modTime = file2.lastModified();
        }
        return modTime;
    }

    /**
     * @param url
     * @return head node for xmldocument at the url
     */
    public XMLNode findHead(String url) {
        IEditorPart editor = findEditor(url);
        XMLNode head = null;
        if (editor instanceof BaseEditor) {
            IOutlineTree tree = ((BaseEditor) editor).getOutlineTree();
            if (tree != null)
                head = tree.getHead();
        }
        return head;
    }

    /**
     * findBaseEditor
     * 
     * @param file
     * @return BaseEditor
     */
    private static BaseEditor findBaseEditor(IFile file) {
        synchronized (fEditors) {
            IPath path = file.getLocation();
            Iterator iter = fEditors.iterator();
            while (iter.hasNext()) {
                BaseEditor editor = (BaseEditor) iter.next();
                IEditorInput input = editor.getEditorInput();
                if (input != null && input instanceof IPathEditorInput) {
                    if (((IPathEditorInput) input).getPath().equals(path))
                        return editor;
                }
            }
        }
        return null;
    }

    /**
     * findEditor
     * 
     * @param document
     * @return BaseEditor
     */
    public static BaseEditor findEditor(IDocument document) {
        // Unlike findBaseEditor, this iterates fEditors without locking it.
        Iterator iter = fEditors.iterator();
        while (iter.hasNext()) {
            BaseEditor editor = (BaseEditor) iter.next();
            ISourceViewer viewer = editor.getSourceViewer();
            if (viewer != null && viewer.getDocument() == document)
                return editor;
        }
        return null;
    }

    /**
     * showEditor - if there is an open editor of the correct type for the
     * schema, bring it to the top, else load a new one
     * 
     * @param targetUri
     *            - the URI of the schema
     * @param id
     *            - the workbench id of the target editor
     * @param contents
     *            to display for non-IFile editor
     * @param offset
     * @param range
     * @return true if all went well
     */

    public boolean showEditor(String targetUri, String id, char[] contents,
            int offset, int range) {
        boolean success = false;
        IEditorPart part = null;
        IFile file = uriToIFile(targetUri);
        if (file != null)
            part = openEditor(file, id);
        else if (!targetUri.startsWith("file:")) {
            part = getStorageEditor(targetUri, id, contents);
        } else {
            part = getNonWorkspaceEditor(targetUri, id);
        }
        if (part != null) {
            if (part instanceof ITextEditor) {
                ((ITextEditor) part).selectAndReveal(offset, range);
                success = true;
            }
        }
        return success;
    }

    /**
     * getNonWorkspaceEditor - read an editor for a non-workspace file
     * 
     * @param url
     * @param id
     *            of the desired editor
     * @return the editor that was opened
     */
    protected IEditorPart getNonWorkspaceEditor(String url, String id) {
        IEditorPart part = null;
        String path = Misc.fileUrlToPath(url);
        try {
            part = ActionUtils.openFile(path, id);
        } catch (CoreException e) {
            XMLPlugin.log(e);
        }
        return part;
    }

    /**
     * getStorageEditor, return the editor that is opening this resource
     * 
     * @param url
     *            document url
     * @param id
     *            of desired editor
     * @param contents
     *            to put in the storage
     * @return existing editor for this IStorage or a new one stuffed with the
     *         data
     */
    protected IEditorPart getStorageEditor(String url, String id,
            char[] contents) {
        IEditorPart part = null;
        String name = Misc.getName(url);
        IWorkbenchPage page = XMLPlugin.getDefault().getWorkbench()
                .getActiveWorkbenchWindow().getActivePage();
        IEditorReference[] refs = page.getEditorReferences();
        for (int i = 0; i < refs.length; i++) {
            IEditorReference ref = (IEditorReference) refs[i];
            // Tabs are matched first by the short name and then by the full URL kept in Storage,
            // so two resources with the same name are told apart.
            if (name.equals(ref.getName())) {
                IEditorPart p = ref.getEditor(true);
                if (p != null) { // paranoia
                    IEditorInput input = p.getEditorInput();
                    if (input instanceof Storage) {
                        String old = ((Storage) input).getOldName();
                        if (url.equals(old)) {
                            part = p;
                            page.bringToTop(part);
                            break;
                        }
                    }
                }
            }
        }
        if (part == null) {
            Storage istorage = new Storage(contents, name, url,
                    "UTF-8"); //$NON-NLS-1$
            try {
                part = page.openEditor(istorage, id);
            } catch (PartInitException e) {
                XMLPlugin.log(e);
            }
        }
        return part;
    }

    /**
     * openEditor - open an editor for the specified IFile and set the input.
     * 
     * @param file
     *            - the file to open an editor for
     * @param id
     *            - the eclipse id for the editor type
     * @return the updated editor
     */
    protected IEditorPart openEditor(IFile file, String id) {
        IEditorPart part = null;
        IEditorInput input = new FileEditorInput(file);
        IWorkbenchPage page = XMLPlugin.getDefault().getWorkbench()
                .getActiveWorkbenchWindow().getActivePage();
        if (page != null) {
            // look for the opened editor
            part = page.findEditor(input);
            if (part != null)
                page.bringToTop(part);
            else {
                try {
                    part = page.openEditor(input, id);
                } catch (PartInitException e) {
                    XMLPlugin.log(e);
                }
            }
        }
        return part;
    }

    /**
     * findEditor
     * 
     * @param file
     * @return IEditorPart for the file, null if it isn't open
     * 
     */
    public static IEditorPart findEditor(IFile file) {
        IEditorInput input = new FileEditorInput(file);
        IEditorPart part = null;
        IWorkbenchWindow awb = XMLPlugin.getDefault().getWorkbench()
                .getActiveWorkbenchWindow();
        if (awb != null) {
            IWorkbenchPage page = awb.getActivePage();
            if (page != null) {
                part = page.findEditor(input);
            }
        }
        return part;
    }

    /**
     * uriToIFile
     * 
     * @param uri
     * @return IFile for the uri if it is in the workspace, else null
     */
    public static IFile uriToIFile(String uri) {
        // Only file: URIs can map to workspace files; other schemes and locations outside the
        // workspace yield null.
        if (uri.startsWith("file:")) {
            IWorkspace workspace = XMLPlugin.getWorkspace();
            if (workspace != null) {
                IWorkspaceRoot rootWorkspace = workspace.getRoot();
                String name = Misc.fileUrlToPath(uri);
                Path path = new Path(name);
                IFile file = rootWorkspace.getFileForLocation(path);
                return file;
            }
        }
        return null;
    }

    /**
     * createActions
     * 
     * @see org.eclipse.ui.editors.text.TextEditor#createActions()
     */
    protected void createActions() {
        super.createActions();
    }

    /**
     * createNavigationActions - the workbench runs the word navigation commands
     * for Ctrl+Left/Right (with Shift) before the text widget sees the keys,
     * so these commands hand the keys to the verify key listener.
     * 
     * @see org.eclipse.ui.texteditor.AbstractTextEditor#createNavigationActions()
     */
    protected void createNavigationActions() {
        super.createNavigationActions();
        setWordAction(ITextEditorActionDefinitionIds.WORD_PREVIOUS, SWT.CTRL, SWT.ARROW_LEFT);
        setWordAction(ITextEditorActionDefinitionIds.WORD_NEXT, SWT.CTRL, SWT.ARROW_RIGHT);
        setWordAction(ITextEditorActionDefinitionIds.SELECT_WORD_PREVIOUS, SWT.SHIFT | SWT.CTRL,
                SWT.ARROW_LEFT);
        setWordAction(ITextEditorActionDefinitionIds.SELECT_WORD_NEXT, SWT.SHIFT | SWT.CTRL,
                SWT.ARROW_RIGHT);
    }

    private void setWordAction(String id, final int stateMask, final int keyCode) {
        IAction action = new Action() {
            public void run() {
                Event event = new Event();
                event.widget = getSourceViewer().getTextWidget();
                event.stateMask = stateMask;
                event.keyCode = keyCode;
                fVerifyListener.verifyKey(new VerifyEvent(event));
            }
        };
        action.setActionDefinitionId(id);
        setAction(id, null); // unregisters the text editor's own action
        setAction(id, action);
    }

    /**
     * updateSelectListeners
     */
    private synchronized void updateSelectListeners() {
        // Collapses a burst of selection events into one asynchronous notification; SelectNotify
        // clears the flag once listeners are notified.
        if (fNotifyingSelectListeners)
            return;
        Display display = getDisplay();
        if (display != null) {
            fNotifyingSelectListeners = true;
            display.asyncExec(fSelectNotify);
        }
    }

    private class SelectNotify implements Runnable {

        SelectNotify() {
            super();
        }

        public void run() {
            // notify the selection listeners and action delegates
            notifySelectListeners();
            updateActionSelections();
            fNotifyingSelectListeners = false;
        }

    }

    /**
     * TextSelectionListener
     *
     */
    private class TextSelectionListener implements SelectionListener {
        TextSelectionListener() {
        }

        /**
         * widgetSelected
         * 
         * @param e
         */
        public void widgetSelected(SelectionEvent e) {
            updateSelectListeners();
        }

        /**
         * widgetDefaultSelected
         * 
         * @param e
         */
        public void widgetDefaultSelected(SelectionEvent e) {
        }
    }

    /**
     * notifySelectListeners
     */
    private void notifySelectListeners() {
        SelectListener[] listeners;
        // The listeners are copied under the class lock and called outside it, so a listener may
        // add or remove listeners while being notified.
        synchronized (BaseEditor.class) {
            if (fSelectListeners == null)
                return;
            listeners = new SelectListener[fSelectListeners.size()];
            fSelectListeners.toArray(listeners);
        }
        for (int i = 0, n = listeners.length; i < n; i++) {
            try {
                listeners[i].selectionChanged(this);
            } catch (Throwable e) {
                XMLPlugin.log(e);
                // Failures from a listener are logged so the others still run; Errors are rethrown
                // after logging.
                if (e instanceof Error)
                    throw (Error) e;
            }
        }
    }

    /**
     * addSelectListener
     * 
     * @param listener
     *            select listener
     */
    public static void addSelectListener(SelectListener listener) {
        synchronized (BaseEditor.class) {
            if (fSelectListeners == null)
                fSelectListeners = new LinkedList();
            fSelectListeners.add(listener);
        }
    }

    /**
     * removeSelectListener
     * 
     * @param listener
     *            select listener
     */
    public static void removeSelectListener(SelectListener listener) {
        synchronized (BaseEditor.class) {
            if (fSelectListeners != null)
                fSelectListeners.remove(listener);
        }
    }

    /**
     * EndValidate - shows the background validation result on the display
     * thread
     */
    private class EndValidate implements Runnable {
        private XMLValidationShell shell;

        public EndValidate(XMLValidationShell shell) {
            this.shell = shell;
        }

        public void run() {
            // Checked again on the display thread because dispose() may run between posting and
            // running this result.
            if (!fCancelValidate) {
                IWalker walker = shell.getWalker();
                if (walker != null) {
                    setWalker(walker);
                }
                // Errors are shown only while auto-validation is on; otherwise only the walker is
                // stored for later use.
                if (getDisplay() != null && autoValidate()) {
                    shell.showValidateErrors(BaseEditor.this);
                    updateStatus("Validating");
                }
            }
        }
    }

    /**
     * Listen for editor changes - hook for XMLEditor
     * 
     * @see org.eclipse.ui.IPartListener2
     */
    protected class PartListener implements IPartListener2 {
        public void partBroughtToTop(IWorkbenchPartReference partRef) {
        }

        public void partActivated(IWorkbenchPartReference partRef) {
        }

        public void partDeactivated(IWorkbenchPartReference partRef) {
        }

        public void partClosed(IWorkbenchPartReference partRef) {
        }

        public void partOpened(IWorkbenchPartReference partRef) {
        }

        public void partHidden(IWorkbenchPartReference partRef) {
        }

        public void partVisible(IWorkbenchPartReference partRef) {
            String id = partRef.getId();
            if (id.equals("org.eclipse.ui.views.ContentOutline")) {
                outlineStateChanged();
            }
        }

        public void partInputChanged(IWorkbenchPartReference partRef) {
        }

    };

    /**
     * PositionListener - listens for position changes which cause the outline
     * tree to update
     * 
     */
    protected static class PositionListener extends KeyAdapter implements
            MouseListener {

        final BaseEditor editor;

        /**
         * PositionListener
         */
        protected PositionListener(BaseEditor editor) {
            this.editor = editor;
        }

        /**
         * @see MouseListener#mouseDoubleClick(MouseEvent)
         */
        public void mouseDoubleClick(MouseEvent event) {
        }

        /**
         * @see MouseListener#mouseDown(MouseEvent)
         */
        public void mouseDown(MouseEvent event) {
        }

        /**
         * @see MouseListener#mouseUp(MouseEvent)
         */
        public void mouseUp(MouseEvent event) {
            if (!editor.fReset)
                editor.updateOutlineSelection();
            editor.updateSelectListeners();
        }

        /**
         * @see org.eclipse.swt.events.KeyListener#keyReleased(KeyEvent)
         */
        public void keyReleased(KeyEvent event) {
            // A single shared Key is overwritten on each key release to avoid allocating; this is
            // only correct while every key event arrives on the display thread.
            fMatchKey.chr = event.character;
            fMatchKey.keycode = event.keyCode;
            fMatchKey.mask = event.stateMask;
            // Only plain arrows and page keys move the outline selection; other keys do not.
            if (editor.fCursorKeys.contains(fMatchKey)) {
                if (!editor.fReset)
                    editor.updateOutlineSelection();
                editor.updateSelectListeners();
            }
        }
    }

    /**
     * Key - lightweight object to hold keys that are defined as a character
     * value, a keycode and a stateMask.
     * 
     */
    protected static class Key {
        public char chr;
        public int keycode;
        public int mask;

        public Key(int chr, int keycode, int mask) {
            // The char is cast from an int so the cursor-key entries can pass 0 with no character.
            this.chr = (char) chr;
            this.keycode = keycode;
            this.mask = mask;
        }

        /*
         * equals
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof Key))
                return false;
            Key k = (Key) obj;
            if (k.chr != chr || k.keycode != keycode || k.mask != mask)
                return false;
            return true;
        }

        /**
         * hashCode
         */
        public int hashCode() {
            // Equal keys always give equal sums, so the sum is a valid hash even though different
            // keys can collide.
            return chr + keycode + mask;
        }

    }

    /**
     * ContentOutlineDelay - delay update of outline until fUpdateWakeup
     * 
     */
    protected class ContentOutlineDelay implements Runnable {
        /**
         * run - wait for delay to go off. Then put the update page on the
         * display async thread
         */
        public void run() {
            try {
                synchronized (fUpdater) {
                    long curTime;
                    // Re-checked after each wait because updateContentOutline may push
                    // fUpdateWakeup later while this thread sleeps.
                    while ((curTime = System.currentTimeMillis()) < fUpdateWakeup) {
                        fUpdater.wait(fUpdateWakeup - curTime);
                    }
                }
                // The outline is a UI control, so the update runs on the display thread; if there
                // is no display, nothing runs and fUpdating stays true, blocking later updates.
                asyncExec(fUpdater);
            } catch (InterruptedException ee) {
                XMLPlugin.log(ee);
            }
        }
    }

    /**
     * ContentOutlineUpdater - runnable that updates the outline page
     * 
     */
    protected class ContentOutlineUpdater implements Runnable {
        public void run() {
            try {
                // Returns before updating if the outline page is gone or its control disposed; finally
                // still clears fUpdating so later updates can start.
                if (fOutlinePage == null || fOutlinePage.getControl() == null
                        || fOutlinePage.getControl().isDisposed())
                    return;
                begUpdate = System.currentTimeMillis();
                fOutlinePage.update(getOutlineTree(), fTreeOffset);
                endUpdate = System.currentTimeMillis();
                // Holds only the latest update's duration, not a running total, so aveUpdate is
                // that duration divided by the update count.
                cumUpdate = (endUpdate - begUpdate);
                cntUpdate++;
                aveUpdate = cumUpdate / cntUpdate;
            } finally {
                synchronized (fUpdater) {
                    // Cleared in finally under the fUpdater lock, so an exception or disposed
                    // control still lets the next change start a new delay thread.
                    fUpdating = false;
                }
            }
        }
    }

    /**
     * Listens for document partition events. ignore
     */
    class DPL implements IDocumentPartitioningListener,
            IDocumentPartitioningListenerExtension {

        public void documentPartitioningChanged(IDocument document) {
        }

        public void documentPartitioningChanged(IDocument document,
                IRegion region) {
        }
    }

    /**
     * Listen for document changes. Keeps track of changes in the outline tree.
     * 
     */
    class DL implements IDocumentListener {
        /**
         * documentAboutToBeChanged
         * 
         * @see org.eclipse.jface.text.IDocumentListener#documentAboutToBeChanged(DocumentEvent)
         */
        public void documentAboutToBeChanged(DocumentEvent event) {
            cntChange++;
        }

        /**
         * @see org.eclipse.jface.text.IDocumentListener#documentChanged(DocumentEvent)
         */
        public void documentChanged(DocumentEvent event) {
            IDocument document = event.getDocument();
            int modStart = event.getOffset();
            int addedCharCount = event.getText() == null ? 0 : event.getText()
                    .length();
            int removedCharCount = event.getLength();
            // A null replacement text counts as zero added characters.
            BaseEditor.this.documentChanged(document, modStart,
                    addedCharCount, removedCharCount, false);
        }

    }

    /**
     * Reports check marker annotations as warnings.
     * 
     */
    private static class AnnotationAccessWrapper implements IAnnotationAccess {

        IAnnotationAccess base;

        public AnnotationAccessWrapper(IAnnotationAccess base) {
            this.base = base;
        }

        public Object getType(Annotation annotation) {
            // Check markers are reported with the warning annotation type; everything else uses
            // the wrapped access.
            if (BaseDocumentProvider.isCheckMarker(annotation))
                return "org.eclipse.ui.workbench.texteditor.warning";
            else
                return base.getType(annotation);
        }

        public boolean isMultiLine(Annotation annotation) {
            return base.isMultiLine(annotation);
        }

        public boolean isTemporary(Annotation annotation) {
            return base.isTemporary(annotation);
        }
    };

    /**
     * Action for opening the selected URI.
     * 
     */
    private static class OpenUriAction extends Action {

        final BaseEditor editor;

        public OpenUriAction(BaseEditor editor) {
            super();
            this.editor = editor;
            setText(Local.getString("OpenURI.label")); //$NON-NLS-1$
            setId("com.ralnonor.xmleditor.open.uri");
            // CTRL+SHIFT+U
            setAccelerator(SWT.CTRL | SWT.SHIFT | 'U');
        }

        /**
         * @see Action#run
         */
        public void run() {
            editor.openUri();
        }

    }

    /**
     * Action for opening XMLSchema on schemaLocation.
     * 
     */
    private static class OpenSchemaAction extends Action {

        final BaseEditor editor;

        public OpenSchemaAction(BaseEditor editor) {
            super();
            this.editor = editor;
            setText(Local.getString("Open Schema")); //$NON-NLS-1$
        }

        /**
         * @see Action#run
         */
        public void run() {
            editor.openSchema();
        }

    }

    /**
     * Action for opening definition.
     * 
     */
    private static class GotoDefinitionAction extends Action {

        final BaseEditor editor;

        public GotoDefinitionAction(BaseEditor editor) {
            super();
            this.editor = editor;
            setText(Local.getString("Open Definition")); //$NON-NLS-1$
            setId("com.ralnonor.xmleditor.open.editor");
            // ALT + D
            setAccelerator(SWT.ALT | 'D');
        }

        /**
         * @see Action#run
         */
        public void run() {
            editor.openDefinition();
        }

    }

    private SelectNotify fSelectNotify = new SelectNotify();

    private TextSelectionListener fSelectionListener = new TextSelectionListener();

    /**
     * BaseUtils.EditorInfo - lightweight implementation of the
     * BaseUtils.EditorInfo interface so we can call BaseUtils without becoming
     * dependent on the BaseEditor interface.
     */
    BaseUtils.EditorInfo info = new BaseUtils.EditorInfo() {
        /**
         * getShell
         * 
         * @see BaseUtils.EditorInfo#getShell()
         */
        public Shell getShell() {
            return getSite().getShell();
        }

        /**
         * getInput
         * 
         * @see BaseUtils.EditorInfo#getInput()
         */
        public IEditorInput getInput() {
            return getEditorInput();
        }

        public IPreferenceStore getPreferenceStore() {
            return BaseEditor.this.getPreferenceStore();
        }

        /**
         * getDocumentProvider
         * 
         * @see BaseUtils.EditorInfo#getDocumentProvider()
         */
        public IDocumentProvider getDocumentProvider() {
            return BaseEditor.this.getDocumentProvider();
        }

        /**
         * setInput
         * 
         * @see BaseUtils.EditorInfo#setInput(IEditorInput)
         */
        public void setInput(IEditorInput input) {
            BaseEditor.this.setInput(input);
        }

    };

}
