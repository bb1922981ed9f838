package com.ralnonor.xmleditor;

import com.ralnonor.xmleditor.partition.FilterIterator;
import com.ralnonor.xmleditor.xmltree.XMLNode;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * A base Content Outline Page.
 */
public abstract class BaseContentOutlinePage extends ContentOutlinePage {
    /**
     * Root object handed to the tree viewer; kept so that a viewer created after setInput can
     * still be given it.
     */
    protected Object fInput;

    protected IDocumentProvider fDocumentProvider;

    protected BaseEditor fEditor;

    protected IOutlineTree fTree;

    protected TreeViewer fTreeViewer;

    /**
     * Keys are nodes, values the label text last shown for them; an incremental update compares
     * against it to decide whether a label needs refreshing.
     */
    protected HashMap fTagNames; //The names of tags to decide whether the label for the tree node needs to be refreshed

    /**
     * The field initializer calls the abstract getFilterSet before the subclass constructor body
     * runs, so an override must not depend on subclass fields set in its constructor.
     */
    protected FilterIterator fFilter = new FilterIterator(getFilterSet());

    /**
     * Passes a node if the outline filter passes it or if the end filter set does, so incremental
     * change lists also report the extra node kinds.
     */
    protected EndFilterIterator fEndFilter = new EndFilterIterator(getEndFilterSet(), fFilter);

    //Whether a change in the outline view change the source code selection
    //This is false when we arte updating the view only
    boolean fMoveCursor = true;

    protected abstract HashSet getFilterSet();
    protected abstract HashSet getEndFilterSet();
    protected abstract String[] getIconUrls();

    /**
     * The editor must be a BaseEditor; any other ITextEditor fails the cast with a
     * ClassCastException.
     */
    public BaseContentOutlinePage(IDocumentProvider documentProvider,
                                          ITextEditor editor) {
        super();

        fDocumentProvider = documentProvider;
        fEditor = (BaseEditor) editor;
        fTagNames = new HashMap();
    }

    /**
     * Disconnects the outline page from the editor.
     */
    public void dispose() {
        // Tells the editor first so it drops its reference to this page before the page itself is
        // torn down.
        fEditor.contentOutlinePageDisposed();
        super.dispose();
    }

    /**
     * Create the viewer and initialize it.
     */
    public void createControl(Composite parent) {
        super.createControl(parent);

        fTreeViewer = getTreeViewer();
        ContentProvider contentProvider = new ContentProvider();
        fTreeViewer.setContentProvider(contentProvider);
        fTreeViewer.setLabelProvider(new TagLabelProvider(this));
        // setInput may have been called before the control existed; the stored input is applied
        // here.
        if (fInput != null) {
            fTreeViewer.setInput(fInput);
        }
    }

    public boolean isVisible() {
        if (fTreeViewer != null) {
            Control control = fTreeViewer.getControl();
            if (control != null && !control.isDisposed()) {
                return control.isVisible();
            }
        }
        return false;
    }

    /**
     * Handle a user-initiated selection event from the Outline View
     * Set the selection in the underlying text editor.
     **/
    public void selectionChanged(SelectionChangedEvent event) {
        ISelection selection = event.getSelection();
        // An empty selection clears the editor highlight rather than moving it.
        if (selection.isEmpty()) {
            fEditor.resetHighlightRange();
        }
        else {
            // The viewer only ever holds XMLNode elements, so the first element is cast directly.
            XMLNode node = (XMLNode) ((IStructuredSelection) selection).getFirstElement();

            try {
                fEditor.setOutlineSelection(node, fMoveCursor);
            }
            catch (IllegalArgumentException e) {
                fEditor.resetHighlightRange();
                XMLPlugin.log(e);
            }
        }
    }

    /**
     * Sets the input to the viewer.
     */
    public void setInput(Object input, IOutlineTree tree) {
        //Prevent selection change from reflecting back to Source Viewer
        fMoveCursor = false;

        try {
            fInput = input;
            fTree = tree;

            // Passing true forces a full setInput instead of an incremental update.
            update(tree, 0, true);
        }
        finally {
            fMoveCursor = true;
        }
    }

    /**
     * Refreshes the viewer.
     */
    public void refresh() {
        if (fTreeViewer != null) {
            Control control = fTreeViewer.getControl();
            if (control != null && !control.isDisposed()) {
                fTreeViewer.refresh();
            }
        }
    }

    /**
     * Selects and reveals the outline node at the editor's current cursor position.
     */
    public void changeSelection() {
        if (fTreeViewer != null) {
            Control control = fTreeViewer.getControl();
            if (control != null && !control.isDisposed()) {
                //Prevent selection change from reflecting back to Source Viewer
                fMoveCursor = false;

                try {
                    TreeViewer treeViewer = fTreeViewer;

                    Object selectedElement = ((IStructuredSelection) fTreeViewer.getSelection()).getFirstElement();
                    ContentProvider provider = (ContentProvider) treeViewer.getContentProvider();

                    ISelectionProvider selectionProvider = fEditor.getSelectionProvider();
                    ITextSelection newSelection = (ITextSelection) selectionProvider.getSelection();

                    // Maps the caret offset to a node; a node hidden by the filter is replaced by
                    // its parent, which assumes a filtered node always has a parent.
                    XMLNode newElement = fTree.findNode(newSelection.getOffset());
                    if (!fFilter.pass(newElement)) {
                        newElement = newElement.parent;
                    }

                    // Reselecting the same node is skipped to avoid redundant events and flicker.
                    if (selectedElement != newElement) {
                        IStructuredSelection newStructredSelection = (newElement == null) ? StructuredSelection.EMPTY : new StructuredSelection(newElement);
                        // Redraw is suspended around setSelection so the tree does not repaint
                        // between deselecting and selecting.
                        control.setRedraw(false);
                        treeViewer.setSelection(newStructredSelection, true);
                        control.setRedraw(true);
                    }

                    if (newElement != null) {
                        treeViewer.reveal(newElement);
                    }
                }
                finally {
                    fMoveCursor = true;
                }
            }
        }
    }

    /**
     * Refreshes the tree viewer contents.
     * A call to this method does NOT result in the firing of selection events in the
     * source viewer or the outline viewer.
     */
    public void update(IOutlineTree tree, int lastSelectionOffset) {
        update(tree, lastSelectionOffset, false);
    }

    /**
     * With initial false and an incremental tree only changed nodes are touched; otherwise the
     * whole input is reset and the label cache discarded.
     */
    protected void update(IOutlineTree tree, int lastSelectionOffset, boolean initial) {

        if (fTreeViewer != null) {
            Control control = fTreeViewer.getControl();
            if (control != null && !control.isDisposed()) {
                //Prevent selection change from reflecting back to Source Viewer
                fMoveCursor = false;
                try {
                    fTree = tree;

                    boolean redraw = false;

                    if ((!initial) && (fTree.isIncremental())) {
                        //Find which tags changed name so that it can
                        //update the tree viewer.
                        List changes = fTree.getIncrementalChanges(fEndFilter);

                        for (Iterator iterator = changes.iterator(); iterator.hasNext();) {
                            XMLNode node = (XMLNode) iterator.next();
                            boolean same = false;
                            // Deleted nodes leave the label cache so the map does not keep stale
                            // nodes.
                            if (node.isDeleted()) {
                                fTagNames.remove(node);
                            }
                            else {
                                //Only refresh the label if the name changed
                                String newName = node.toString();
                                String oldName = (String) fTagNames.get(node);

                                // A node with no cached label counts as changed, so a node seen
                                // for the first time is always refreshed.
                                if (oldName != null && newName.equals(oldName)) {
                                    same = true;
                                }
                                else {
                                    fTagNames.put(node, newName);
                                }
                            }

                            // Redraw is turned off at most once, on the first change, and turned
                            // back on near the end.
                            if (!redraw) {
                                control.setRedraw(false);
                                redraw = true;
                            }

                            if (!same) {
                                // Only nodes the outline filter shows exist in the viewer, so only
                                // those are removed; other changes fall back to a full refresh.
                                if (node.isDeleted() && fFilter.pass(node)) {
                                    fTreeViewer.remove(node);
                                }
                                else {
                                    //since same is false refreshing here should normally do the trick
                                    fTreeViewer.refresh();
                                }
                            }
                        }
                    }
                    else {
                        //Recreate all the map info after the reconciliation
                        fTagNames = new HashMap();

                        fTreeViewer.setInput(fInput);
                    }

                    //Select and reveal the node at the given offset,
                    //or its parent if the node is filtered out
                    Object selectedElement = ((IStructuredSelection) fTreeViewer.getSelection()).getFirstElement();
                    // Same node lookup as changeSelection, using the offset the caller supplies.
                    XMLNode newElement = fTree.findNode(lastSelectionOffset);
                    if (!fFilter.pass(newElement)) {
                        newElement = newElement.parent;
                    }
                    if (newElement != selectedElement) {
                        if (!redraw) {
                            control.setRedraw(false);
                            redraw = true;
                        }
                        IStructuredSelection newStructredSelection = (newElement == null) ? StructuredSelection.EMPTY : new StructuredSelection(newElement);
                        fTreeViewer.setSelection(newStructredSelection, true);
                        if (newElement != null) {
                            fTreeViewer.reveal(newElement);
                        }
                    }

                    // Redraw is restored only if this call disabled it, keeping setRedraw calls
                    // paired.
                    if (redraw) {
                        control.setRedraw(true);
                    }
                }
                finally {
                    fMoveCursor = true;
                }
            }
        }
    }

    private void resetAll(TreeViewer viewer) {
        viewer.setInput(fInput);
        viewer.refresh();
        viewer.getControl().redraw();
    }

    /**
     * The outline's content provider.
     */
    protected class ContentProvider implements ITreeContentProvider {

        /**
         * Gets the children of <code>parentElement</code>.
         * @return Object[]
         */
        public Object[] getChildren(Object parentElement) {
            LinkedList children = new LinkedList();
            fFilter.setParent((XMLNode) parentElement);
            while (fFilter.hasNext()) {
                children.add(fFilter.next());
            }
            return (children.toArray(new Object[children.size()]));
        }

        /**
         * Gets the parent of <code>element</code>.
         * @return Object
         */
        public Object getParent(Object element) {
            return ((XMLNode) element).parent;
        }

        /**
         * Tests whether <code>element</code> has children.
         * @return boolean
         */
        public boolean hasChildren(Object element) {
            fFilter.setParent((XMLNode) element);

            return fFilter.hasNext();
        }

        /**
         * Disposes this content provider.
         */
        public void dispose() {
            // Dropping the input and tree means a later createControl would show nothing until
            // setInput is called again.
            fInput = null;
            fTree = null;
        }

        /**
         * Notifies this content provider that the given viewer's input has
         * been switched to a different element.
         */
        public void inputChanged(Viewer newViewer, Object oldInput, Object newInput) {
        }

        /**
         * Gets the top-level elements.
         * @return Object[]
         */
        public Object[] getElements(Object input) {
            LinkedList children = new LinkedList();
            // Top-level elements come from the tree head, not from the input object passed in.
            fFilter.setFirstChild(fTree.getHead());

            while (fFilter.hasNext()) {
                children.add(fFilter.next());
            }
            return (children.toArray(new Object[children.size()]));
        }
    }

    private static class EndFilterIterator extends FilterIterator {
        private FilterIterator fFit;

        public EndFilterIterator(HashSet filterSet, FilterIterator fit) {
            super(filterSet);
            fFit = fit;
        }

        public boolean pass(XMLNode node) {
            boolean pass = fFit.pass(node);
            if (!pass) {
                pass = super.pass(node);
            }
            return pass;
        }
    }

    /**
     * The label provider
     */
    private static class TagLabelProvider extends LabelProvider {
        HashMap fImageMap; //Cache of images. Maps node types (String) -> Images
        URL fInstallUrl; //URL of install folder
        final BaseContentOutlinePage outlinePage;

        TagLabelProvider(BaseContentOutlinePage outlinePage) {
            super();
            this.outlinePage = outlinePage;
            fImageMap = new HashMap();
            fInstallUrl = XMLPlugin.getDefault().getBundle().getEntry("/");
        }

        public void dispose() {
            //Dispose all the images here
            for (Iterator iterator = fImageMap.values().iterator(); iterator.hasNext();) {
                Image image = (Image) iterator.next();
                image.dispose();
            }
            fImageMap.clear();
            super.dispose();
        }

        public Image getImage(Object object) {
            XMLNode node = (XMLNode) object;
            String nodeType = node.getType();
            Image image = (Image) fImageMap.get(nodeType);

            if (image == null) {
                //If the image is null,create an ImageDescriptor for it from the URL
                String[] iconUrls = outlinePage.getIconUrls();
                // getIconUrls is a flat list of pairs: even index is a node type, the next index
                // its icon path relative to the install folder.
                for ( int i = 0; i < iconUrls.length; i+=2 ) {
                    if ( iconUrls[i].equals(nodeType) ) {
                        //Create an ImageDescriptor from URL
                        String tempUrl = iconUrls[i+1];
                        try {
                            // A malformed path is logged and the node gets no image; nothing is
                            // cached for it, so the lookup repeats on each call.
                            ImageDescriptor descriptor = ImageDescriptor.createFromURL(new URL(fInstallUrl, tempUrl));
                            image = descriptor.createImage();
                            //Cache the image
                            fImageMap.put(nodeType, image);
                        }
                        catch (MalformedURLException e) {
                            XMLPlugin.log(e);
                        }
                        break;
                    }
                }
            }
            return image;
        }

        public String getText(Object object) {

            XMLNode node = (XMLNode) object;
            String nodeText = node.toString();
            //Cache the text for this object so that it can later compare to see if
            //the text for this object has been changed by the user. This is required
            //because if the text has not been changed by the user there is no default
            //behaviour of the ContentOutlinePage to refresh the tree viewer label
            outlinePage.fTagNames.put(node, nodeText);
            return nodeText;
        }
    }
}
