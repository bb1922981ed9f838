/*
 * Lets the user turn the shared network document cache on or off and ask for it to be emptied.
 * createContents reads the "cacheon" flag from the preference store into a checkbox and keeps the
 * starting value. The clear checkbox only records a request in fClearCache and shows a note.
 * Nothing reaches the store or the cache until performOk, which writes the flag, enables or
 * disables the cache, then clears it if asked. performDefaults and performCancel only reset the
 * checkboxes.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.Local;
import com.ralnonor.xml.io.DocumentCache;
import com.ralnonor.xmleditor.XMLPlugin;

import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A page to configure the re-use policy for network objects.
 */
public class CachePreferencePage extends ValidatingPreferencePage {

    public CachePreferencePage() {
    }

    private Button fEnableButton;
    /**
     * Value of the cacheon preference when the page was built; performCancel puts the enable
     * checkbox back to it.
     */
    private boolean fInitialEnable;

    private Button fClearButton;
    private Label  fClearLabel;
    /**
     * Set by the clear checkbox listener and read by performOk; no clearing happens before OK.
     */
    private boolean fClearCache;
    private Composite fOuter;
    private DocumentCache fDocumentCache;

    /* (non-Javadoc)
     * @see PreferencePage#createContents(Composite)
     */
    protected Control createContents(Composite parent) {
        // The cache object is fetched once here and kept for performOk, so createContents must run
        // before OK can be pressed.
        fDocumentCache = DocumentCache.getCache();
        IPreferenceStore store = getPreferenceStore();

        Composite composite = new Composite(parent, SWT.NULL);
        fOuter = composite;
        GridLayout layout = new GridLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 0;
        layout.numColumns = 2;
        composite.setLayout(layout);

        fEnableButton = new Button(composite, SWT.CHECK);
        GridData data = new GridData();
        data.horizontalSpan = 2;
        data.verticalAlignment = GridData.BEGINNING;
        fEnableButton.setLayoutData(data);
        fEnableButton.setText(Local.getString("Enable network document cache"));
        fInitialEnable = store.getBoolean("com.ralnonor.xmleditor.cacheon");
        fEnableButton.setSelection(fInitialEnable);
        insertSpacer(composite, 2);

        fClearButton = new Button(composite, SWT.CHECK);
        data = new GridData();
        data.horizontalSpan = 2;
        data.verticalAlignment = GridData.BEGINNING;
        fClearButton.setLayoutData(data);
        fClearButton.setText(Local.getString("Clear Cache"));

        fClearLabel = new Label(composite, SWT.NULL);
        data = new GridData();
        data.horizontalSpan = 2;
        data.verticalAlignment = GridData.BEGINNING;
        // Indented so the note sits under the clear checkbox text; it starts empty and only has
        // text while a clear is pending.
        data.horizontalIndent = 18;
        fClearLabel.setLayoutData(data);
        fClearLabel.setText("");

        // Tab order covers only the two checkboxes; the note label is left out.
        Control[] tablist = new Control[2];
        tablist[0] = fEnableButton;
        tablist[1] = fClearButton;
        composite.setTabList(tablist);

        fClearButton.addSelectionListener(new ClearButtonListener());

        return composite;
    }

    private class ClearButtonListener implements SelectionListener {
        ClearButtonListener() {
        }

        /* (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
         */
        public void widgetSelected(SelectionEvent e) {
            boolean clear = fClearButton.getSelection();
            fClearCache = clear;
            if (clear) {
                fClearLabel.setText(Local.getString("Cache will be cleared when preferences OKed"));
            } else {
                fClearLabel.setText("");
            }
            // The note goes from empty to a full sentence, so the composite is laid out again to
            // give the label room.
            fOuter.layout();
        }

        /* (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
         */
        public void widgetDefaultSelected(SelectionEvent e) {
        }
    }

    protected void validate() {
        setMessages(null, null);
    }

    protected void performApply() {

    }

    /**
     * @see org.eclipse.jface.preference.IPreferencePage#performOk()
     */
    public boolean performOk() {
        IPreferenceStore store = getPreferenceStore();
        boolean on = fEnableButton.getSelection();
        store.setValue("com.ralnonor.xmleditor.cacheon", on);
        fDocumentCache.enableCache(on);
        // An IOException while clearing is logged and otherwise swallowed, so the enable flag is
        // still saved and OK still completes.
        if (fClearCache) {
            try {
                fDocumentCache.clearCache();
            } catch (IOException e) {
                XMLPlugin.log("IOException attempting to clear cache - operation failed");
                XMLPlugin.log(e);
            }
        }
        return super.performOk();
    }

    protected void performDefaults() {
        IPreferenceStore store = getPreferenceStore();
        fEnableButton.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.cacheon"));
        // The clear checkbox and note are reset only when a clear is pending; the enable box
        // always returns to the store's default value.
        if (fClearCache) {
            fClearButton.setSelection(false);
            fClearLabel.setText("");
            fOuter.layout();
            fClearCache = false;
        }
        super.performDefaults();
    }

    public boolean performCancel() {
        // Only the checkbox is restored; the store and cache are changed only by performOk.
        fEnableButton.setSelection(fInitialEnable);
        return super.performCancel();
    }
}
