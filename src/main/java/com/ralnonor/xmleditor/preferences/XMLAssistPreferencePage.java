/*
 * Edits six auto-assist settings in the plugin preference store: a delay number and five on/off
 * flags. init reads the stored values into the fInitial fields, then createContents builds a
 * two-column grid of controls and fills them through initControls. validate reruns on each delay
 * edit or auto-assist toggle; it enables or disables the delay controls and flags bad delay text.
 * performOk writes the controls back to the store, performDefaults loads the store defaults into
 * the controls, and performCancel restores the values read in init.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.XMLPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * XMLAssistPreferencePage is concerned with configuring the options
 * pertaining to the auto-assist system.
 */
public class XMLAssistPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	/**
	 * Snapshot of the stored values, taken in init and copied into the controls by initControls,
	 * both when the page is built and on cancel.
	 */
	private boolean fInitialAutoFillEndTag;
	private boolean fInitialAutoRemoveEndTag;
	private boolean fInitialAutoInsertEndTag;
	private Button fAutoInsertEndTag;
	private Button fAutoRemoveEndTag;
	private Button fAutoFillEndTag;
	private Label fDelayLabel;
	private boolean fInitialAutoInsert;
	private Button fAutoInsert;
	private Button fAutoAssist;
	private Text fDelay;
	private int fInitialDelay;
	private boolean fInitialAutoAssist;
	private int fInitialMargin;
	
	public XMLAssistPreferencePage() {
	}

	public XMLAssistPreferencePage(String title) {
		super(title);
	}
	
	public XMLAssistPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
	}

	/*
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) {
		IPreferenceStore store = getPreferenceStore();

		Composite content = new Composite(parent, SWT.NONE);
		{
			GridLayout layout = new GridLayout();
			// Two columns let the delay label and text share one row, while each check box spans
			// both columns through horizontalSpan 2.
			layout.numColumns = 2;
			layout.marginHeight = 5;
			layout.marginWidth = 0;
			content.setLayout(layout);
		}
		
		// auto-assist
		// auto-assist delay
		{
			fAutoAssist = new Button(content, SWT.CHECK | SWT.LEFT);
			fAutoAssist.setText(Local.getString("Enable auto-assist"));
			GridData data = new GridData();
			data.horizontalAlignment = GridData.BEGINNING;
			data.horizontalSpan = 2;
			fAutoAssist.setLayoutData(data);
		}
		
		{
			fDelayLabel = new Label(content, SWT.LEFT);
			fDelayLabel.setText(Local.getString("Delay in milliseconds:"));
			GridData data = new GridData();
			data.verticalAlignment = GridData.CENTER;
			// The 16-pixel indent sets the delay label under the auto-assist check box that
			// enables it.
			data.horizontalIndent = 16;
			fDelayLabel.setLayoutData(data);
		}
		
		{
			fDelay = new Text(content, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
			GridData data = new GridData();
			data.horizontalAlignment = GridData.BEGINNING;
			data.widthHint = 25;
			fDelay.setLayoutData(data);
		}
		
		// insertSpacer adds a hidden label spanning both columns, which makes a blank row between
		// groups of options.
		ValidatingPreferencePage.insertSpacer(content, 2);
		
		{
			fAutoInsert = new Button(content, SWT.CHECK | SWT.LEFT);
			fAutoInsert.setText(Local.getString("Enable auto-completion if only one choice"));
			GridData data = new GridData();
			data.horizontalAlignment = GridData.BEGINNING;
			data.horizontalSpan = 2;
			fAutoInsert.setLayoutData(data);
		}
		
		ValidatingPreferencePage.insertSpacer(content, 2);
		
		{
			fAutoInsertEndTag = new Button(content, SWT.CHECK | SWT.LEFT);
			fAutoInsertEndTag.setText(Local.getString("Automatically insert missing end tag"));
			GridData data = new GridData();
			data.horizontalAlignment = GridData.BEGINNING;
			data.horizontalSpan = 2;
			fAutoInsertEndTag.setLayoutData(data);
		}
		
		{
			fAutoRemoveEndTag = new Button(content, SWT.CHECK | SWT.LEFT);
			fAutoRemoveEndTag.setText(Local.getString("Automatically remove extra end tag"));
			GridData data = new GridData();
			data.horizontalAlignment = GridData.BEGINNING;
			data.horizontalSpan = 2;
			fAutoRemoveEndTag.setLayoutData(data);
		}
		
		{
			fAutoFillEndTag = new Button(content, SWT.CHECK | SWT.LEFT);
			fAutoFillEndTag.setText(Local.getString("Automatically fill end tag name after </"));
			GridData data = new GridData();
			data.horizontalAlignment = GridData.BEGINNING;
			data.horizontalSpan = 2;
			fAutoFillEndTag.setLayoutData(data);
		}
		
		// Tab order puts the delay text first, ahead of the auto-assist check box shown above it;
		// labels are left out, so tabbing skips them.
		content.setTabList(new Control[] {
			fDelay,
			fAutoAssist,
			fAutoInsert,
			fAutoInsertEndTag,
			fAutoRemoveEndTag,
			fAutoFillEndTag
		});
		
		// Runs before the listeners are added, so setting the delay text here does not fire
		// validate on half-set controls.
		initControls();

		WidthListener listener = new WidthListener();
		fDelay.addModifyListener(listener);
		fAutoAssist.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				validate();
			}
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
		
		// validate sets the delay controls' enabled state to match the loaded auto-assist flag,
		// and the setMessages call after it clears any error it raised, so the page opens valid
		// with no message.
		validate();
		setMessages(null, null);

		return content;
	}

	/**
	 * Set error and informational messages on the page. The page
	 * is valid only if <code>errorMessage</code> is
	 * <code>null</code>.
	 *
	 * @param errorMessage The error message.
	 * @param message        The informational message.
	 */
	public void setMessages(String errorMessage, String message) {
		// The page's valid state follows the error alone: setMessages("x", null) marks it invalid,
		// and setMessages(null, "x") keeps it valid.
		setErrorMessage(errorMessage);
		setMessage(message);
		setValid(errorMessage == null);
	}

	/*
	 * Validate the current settings!
	 */
	private void validate() {
		// Clearing first makes each run start valid, so only the checks below can mark the page
		// invalid.
		setMessages(null, null);

		boolean autoAssist = fAutoAssist.getSelection();
		fDelayLabel.setEnabled(autoAssist);
		fDelay.setEnabled(autoAssist);

		String str = fDelay.getText();
		// The delay text is checked only while auto-assist is selected; with it cleared, any text
		// in the disabled field is accepted.
		if (autoAssist && (str == null || str.length() == 0))
			setMessages(Local.getString("Must specify delay (suggest 500)"), null);
		else if (autoAssist) {
			boolean digits = true;
			int len = str.length();
			
			// Scans for any non-digit: "500" passes, while "5a0" and "-1" stop at the first bad
			// character and show the error.
			for (int indx = 0; indx < len; ++indx) {
				char chr = str.charAt(indx);
				if (chr < '0' || chr > '9') {
					digits = false;
					break;
				}
			}
			
			if (!digits) {
				setMessages(Local.getString("Only numbers >= 0 allowed"), null);
				return;
			}

			int delay = 0;
			// A digit string too large for an int, such as "9999999999", makes parseInt throw;
			// delay then stays 0 and no error is set.
			try {
				delay = Integer.parseInt(str);
			} catch (NumberFormatException e) {
			}
		
			if (delay < 0)
				setMessages(Local.getString("Only numbers >= 0 allowed"), null);
		}
	}

	private void initControls() {
		String str;

		// The whole text is selected so that typing replaces the old delay rather than adding to
		// it.
		str = Integer.toString(fInitialDelay);
		fDelay.setText(str);
		fDelay.setSelection(0, fDelay.getText().length());
		fAutoAssist.setSelection(fInitialAutoAssist);

		fAutoInsert.setSelection(fInitialAutoInsert);
		fAutoInsertEndTag.setSelection(fInitialAutoInsertEndTag);
		fAutoRemoveEndTag.setSelection(fInitialAutoRemoveEndTag);
		fAutoFillEndTag.setSelection(fInitialAutoFillEndTag);
	}

	private void defaultControls() {
		IPreferenceStore store = getPreferenceStore();

		// Reads the store's default values, not the current ones; the store itself is not changed
		// until performOk.
		int defaultInt = store.getDefaultInt("com.ralnonor.xmleditor.assistdelay");
		String str = Integer.toString(defaultInt);
		fDelay.setText(str);
		fDelay.setSelection(0, fDelay.getText().length());
		fAutoAssist.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.autoassist"));
		fAutoInsert.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.autoinsert"));
		fAutoInsertEndTag.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.insertendtag"));
		fAutoRemoveEndTag.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.removeendtag"));
		fAutoFillEndTag.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.fillendtag"));
	}

	// ---- IWorkbenchPreferencePage interface ----

	public void init(IWorkbench workbench) {
		setPreferenceStore(XMLPlugin.getDefault().getPreferenceStore());
		
		IPreferenceStore store = getPreferenceStore();
		// These keys are the same ones read in defaultControls and written in performOk; a key the
		// store lacks reads as 0 or false.
		fInitialDelay = store.getInt("com.ralnonor.xmleditor.assistdelay");
		fInitialAutoAssist = store.getBoolean("com.ralnonor.xmleditor.autoassist");
		fInitialAutoInsert = store.getBoolean("com.ralnonor.xmleditor.autoinsert");
		fInitialAutoInsertEndTag = store.getBoolean("com.ralnonor.xmleditor.insertendtag");
		fInitialAutoRemoveEndTag = store.getBoolean("com.ralnonor.xmleditor.removeendtag");
		fInitialAutoFillEndTag = store.getBoolean("com.ralnonor.xmleditor.fillendtag");
	}
	
	public boolean performOk() {
		IPreferenceStore store = getPreferenceStore();
		// If the delay text is not an int, such as an empty field while auto-assist is off, the
		// stored delay keeps its old value while the flags below are still saved.
		try {
			store.setValue("com.ralnonor.xmleditor.assistdelay", Integer.parseInt(fDelay.getText()));
		} catch (NumberFormatException e) {
		}
		store.setValue("com.ralnonor.xmleditor.autoassist", fAutoAssist.getSelection());
		store.setValue("com.ralnonor.xmleditor.autoinsert", fAutoInsert.getSelection());
		store.setValue("com.ralnonor.xmleditor.insertendtag", fAutoInsertEndTag.getSelection());
		store.setValue("com.ralnonor.xmleditor.removeendtag", fAutoRemoveEndTag.getSelection());
		store.setValue("com.ralnonor.xmleditor.fillendtag", fAutoFillEndTag.getSelection());
		
		return super.performOk();
	}

	/**
	 * An empty body means Apply does not write to the store; values are saved only by performOk.
	 */
	protected void performApply() {
	}

	protected void performDefaults() {
		// defaultControls changes only the controls; its setText on the delay field fires
		// WidthListener, which reruns validate.
		defaultControls();
		super.performDefaults();
	}

	public boolean performCancel() {
		// Putting the init snapshot back into the controls is enough, since nothing reached the
		// store before performOk.
		initControls();
		return super.performCancel();
	}
	
	/**
	 * Reruns validate on each edit of the delay text; it is attached only after initControls has
	 * filled the field.
	 */
	private class WidthListener implements ModifyListener {
		WidthListener() {
		}

		public void modifyText(ModifyEvent event) {
			validate();
		}
	}
}
