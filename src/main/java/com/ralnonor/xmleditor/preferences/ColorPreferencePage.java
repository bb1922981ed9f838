package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.util.TabCalculator;
import com.ralnonor.xmleditor.BaseEditorEnvironment;
import com.ralnonor.xmleditor.IEditorEnvironment;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;

/**
 * A page to choose the color and boldness of each syntax item of an editor, with a preview of a
 * sample document coloured by that editor's own configuration. Each item is a row of
 * getListModel(): {English name, preference key, color, bold}. The page fills the last two slots
 * with the values being edited; they are written to the store (the key, and the key plus "#bold")
 * only on OK.
 */
public abstract class ColorPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Column indexes into each row of fModel.
     */
    private static final int NAME  = 0;
    private static final int KEY   = 1;
    private static final int COLOR = 2;
    private static final int BOLD  = 3;

    /**
     * setRow writes the rows in place, so the arrays returned by getListModel are changed too.
     */
    private Object[][] fModel;
    /**
     * Holds the values being edited, ahead of the plug-in store, for the preview.
     */
    private PreferenceStore fPreviewStore;
    private BaseEditorEnvironment fEnv;
    private SourceViewer fPreviewViewer;
    private List fList;
    private ColorSelector fColorSelector;
    private Button fBoldButton;

    /**
     * The rows to show: {English name, preference key, null, null}.
     */
    protected abstract Object[][] getListModel();

    /**
     * The environment the preview is coloured with, reading its colors from the given store.
     */
    protected abstract BaseEditorEnvironment makeEditorEnvironment(IPreferenceStore store);

    protected abstract SourceViewerConfiguration makeSourceViewerConfiguration(IEditorEnvironment env,
                                                                               TabCalculator tabCalculator);

    protected abstract IDocument makePreviewDocument();

    /**
     * Repaints the open editors once new colors are stored.
     */
    protected abstract void invalidatePresentations();

    /**
     * Uses the plugin's preference store for this preference page.
     */
    public void init(IWorkbench workbench) {
        setPreferenceStore(XMLPlugin.getDefault().getPreferenceStore());
    }

    protected Control createContents(Composite parent) {
        IPreferenceStore store = getPreferenceStore();
        fModel = getListModel();
        fPreviewStore = new PreferenceStore();
        for (int i = 0; i < fModel.length; i++) {
            Object[] row = fModel[i];
            String key = (String) row[KEY];
            // With the defaults set, the preview store holds every key of the list even where a
            // value equals its default, so it always hides the plug-in store's value.
            PreferenceConverter.setDefault(fPreviewStore, key, PreferenceConverter.getDefaultColor(store, key));
            fPreviewStore.setDefault(key + XMLConstants.BOLD, store.getDefaultBoolean(key + XMLConstants.BOLD));
            // This runs before fPreviewViewer exists, which is why setRow checks it for null. Rows
            // start with the stored values, not the defaults.
            setRow(row, PreferenceConverter.getColor(store, key), store.getBoolean(key + XMLConstants.BOLD));
        }

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);

        Label label = new Label(composite, SWT.LEFT);
        label.setText(Local.getString("Colors:"));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        label.setLayoutData(gd);

        fList = new List(composite, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
        fList.setLayoutData(new GridData(GridData.FILL_BOTH));
        for (int i = 0; i < fModel.length; i++) {
            fList.add(Local.getString((String) fModel[i][NAME]));
        }

        Composite editors = new Composite(composite, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginHeight = 0;
        editors.setLayout(layout);
        editors.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

        label = new Label(editors, SWT.LEFT);
        label.setText(Local.getString("Color:"));
        fColorSelector = new ColorSelector(editors);
        fColorSelector.getButton().setLayoutData(new GridData());

        fBoldButton = new Button(editors, SWT.CHECK);
        fBoldButton.setText(Local.getString("Bold"));
        gd = new GridData();
        gd.horizontalSpan = 2;
        fBoldButton.setLayoutData(gd);

        label = new Label(composite, SWT.LEFT);
        label.setText(Local.getString("Preview:"));
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        label.setLayoutData(gd);

        // The preview is built only after fPreviewStore holds every listed key, so its first paint
        // already shows the edited values.
        Control preview = createPreview(composite, store);
        gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        gd.widthHint = convertWidthInCharsToPixels(60);
        gd.heightHint = convertHeightInCharsToPixels(12);
        preview.setLayoutData(gd);

        fList.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                showSelection();
            }
        });
        // A colour change keeps the row's bold flag as it is.
        fColorSelector.addListener(new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                Object[] row = getSelectedRow();
                if (row != null) {
                    setRow(row, fColorSelector.getColorValue(), ((Boolean) row[BOLD]).booleanValue());
                }
            }
        });
        fBoldButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Object[] row = getSelectedRow();
                if (row != null) {
                    // A bold change keeps the row's colour as it is.
                    setRow(row, (RGB) row[COLOR], fBoldButton.getSelection());
                }
            }
        });

        // With an empty model nothing is selected, and showSelection leaves the editors disabled.
        if (fModel.length > 0) {
            fList.select(0);
        }
        showSelection();
        return composite;
    }

    /**
     * A read-only viewer on the sample document, coloured through an environment that reads the
     * edited values first and the plug-in store for everything else.
     */
    private Control createPreview(Composite parent, IPreferenceStore store) {
        // ChainedPreferenceStore answers from the first store holding a key. fPreviewStore holds a
        // default for every listed key, so it wins for them. Other keys, such as the tab settings,
        // come from the plug-in store.
        IPreferenceStore previewStore = new ChainedPreferenceStore(new IPreferenceStore[] { fPreviewStore, store });
        fEnv = makeEditorEnvironment(previewStore);
        // Paired with disconnect(this) in dispose, which releases the preview's colors.
        fEnv.connect(this);
        // Tab settings are read once, so changing them while the page is open does not update the
        // preview.
        TabCalculator tabs = new TabCalculator(store.getInt(XMLConstants.ID_TAB_WIDTH),
                                               store.getBoolean(XMLConstants.ID_SPACES_FOR_TABS));
        // No vertical ruler.
        fPreviewViewer = new SourceViewer(parent, null, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        fPreviewViewer.configure(makeSourceViewerConfiguration(fEnv, tabs));
        fPreviewViewer.getTextWidget().setFont(JFaceResources.getTextFont());
        fPreviewViewer.setEditable(false);
        fPreviewViewer.setDocument(makePreviewDocument());
        return fPreviewViewer.getControl();
    }

    private Object[] getSelectedRow() {
        int index = fList.getSelectionIndex();
        // getSelectionIndex gives -1 when nothing is selected.
        return index < 0 ? null : fModel[index];
    }

    /**
     * Shows the selected row's values in the editors, which are disabled while nothing is selected.
     */
    private void showSelection() {
        Object[] row = getSelectedRow();
        fColorSelector.setEnabled(row != null);
        fBoldButton.setEnabled(row != null);
        if (row != null) {
            fColorSelector.setColorValue((RGB) row[COLOR]);
            fBoldButton.setSelection(((Boolean) row[BOLD]).booleanValue());
        }
    }

    /**
     * Sets the edited values of a row and repaints the preview with them.
     */
    private void setRow(Object[] row, RGB color, boolean bold) {
        row[COLOR] = color;
        row[BOLD] = Boolean.valueOf(bold);
        String key = (String) row[KEY];
        PreferenceConverter.setValue(fPreviewStore, key, color);
        fPreviewStore.setValue(key + XMLConstants.BOLD, bold);
        // The viewer is still null while createContents fills the rows.
        if (fPreviewViewer != null) {
            fPreviewViewer.invalidateTextPresentation();
        }
    }

    /**
     * Puts every row back to its default values; the store is untouched until OK.
     */
    protected void performDefaults() {
        IPreferenceStore store = getPreferenceStore();
        for (int i = 0; i < fModel.length; i++) {
            Object[] row = fModel[i];
            String key = (String) row[KEY];
            // Defaults come from the plug-in store's defaults. Only fPreviewStore and the rows
            // change here.
            setRow(row, PreferenceConverter.getDefaultColor(store, key), store.getDefaultBoolean(key + XMLConstants.BOLD));
        }
        showSelection();
        super.performDefaults();
    }

    /**
     * Stores every row's values and repaints the open editors with them.
     */
    public boolean performOk() {
        IPreferenceStore store = getPreferenceStore();
        for (int i = 0; i < fModel.length; i++) {
            Object[] row = fModel[i];
            String key = (String) row[KEY];
            PreferenceConverter.setValue(store, key, (RGB) row[COLOR]);
            store.setValue(key + XMLConstants.BOLD, ((Boolean) row[BOLD]).booleanValue());
        }
        // This runs after every key is written, so editors repaint once with the complete set.
        invalidatePresentations();
        return true;
    }

    /**
     * Releases the preview's colors.
     */
    public void dispose() {
        // fEnv is null if createContents never ran. Clearing it makes a second dispose do nothing.
        if (fEnv != null) {
            fEnv.disconnect(this);
            fEnv = null;
        }
        super.dispose();
    }

    /**
     * Reads a text resource that sits beside this class, for example "ColorSettingPreviewCode.txt"
     * in the preferences package. A read error gives "" (logged).
     */
    protected String loadPreviewContentFromFile(String filename) {
        // The name is resolved relative to ColorPreferencePage's package, even when a subclass in
        // another package calls this.
        InputStream in = ColorPreferencePage.class.getResourceAsStream(filename);
        try {
            try {
                // The text is decoded as UTF-8 whatever the platform default charset is.
                return Misc.read(new InputStreamReader(in, "UTF-8"));
            }
            finally {
                // The stream is closed after a read error as well. An error from close also
                // reaches the catch.
                in.close();
            }
        }
        catch (IOException e) {
            XMLPlugin.log(e);
            return "";
        }
    }
}
