/*
 * Builds the first page of the new-stylesheet wizard, where the user either keeps the default
 * template with a chosen XSL prefix, or picks an existing file to use as the template. Unlike the
 * schema page, createControl fills in no values; doSetFromVariables loads "usefile", "prefix" and
 * "file" from the shared map into the widgets. Edits and radio changes call validate(), and
 * doValidate writes the widget state back into the map and enables only the group that belongs to
 * the selected radio. With a file template selected, getNextPage reports no next page.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;

import java.util.Map;

import org.eclipse.jface.wizard.IWizardPage;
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

public class NewXSLFileParametersPage1 extends FileParametersPage {

	private Button fFileBrowse;

	private Label fPrefixLabel;

	private Text fPrefix;

	/**
	 * Map shared with the wizard; this page reads and writes "usefile", "prefix" and "file".
	 */
	private Map fVariables;

	private Button fUseFile;

	private Label fFileLabel;

	private Text fFile;

	private Button fUseDefault;

	public NewXSLFileParametersPage1(FileCreationWizard wizard, String name,
			Map variables) {
		super(wizard, name);
		fVariables = variables;
	}

	/**
	 * Three-column grid: each radio spans a full row, with its indented label and field below it.
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 5;
		layout.marginWidth = 5;

		composite.setLayout(layout);

		fUseDefault = new Button(composite, SWT.RADIO);
		fUseDefault.setText(Local
				.getString("Use default template"));
		GridData data = new GridData();
		data.horizontalAlignment = SWT.BEGINNING;
		data.horizontalSpan = 3;
		fUseDefault.setLayoutData(data);

		fPrefixLabel = new Label(composite, SWT.LEFT);
		fPrefixLabel.setText(Local.getString("XSL prefix:"));
		data = new GridData();
		data.horizontalAlignment = SWT.BEGINNING;
		data.horizontalIndent = 18;
		fPrefixLabel.setLayoutData(data);

		// Fixed width hint of 100 pixels, since a prefix is short; the field is left empty until
		// doSetFromVariables runs.
		fPrefix = new Text(composite, SWT.BORDER | SWT.SINGLE);
		data = new GridData();
		data.horizontalAlignment = SWT.BEGINNING;
		data.widthHint = 100;
		data.horizontalSpan = 2;
		fPrefix.setLayoutData(data);
		fPrefix.addModifyListener(new PrefixListener());

		insertSpacer(composite, 3);

		fUseFile = new Button(composite, SWT.RADIO);
		fUseFile.setText(Local.getString("Use file as template"));
		data = new GridData();
		data.horizontalAlignment = SWT.BEGINNING;
		data.horizontalSpan = 3;
		fUseFile.setLayoutData(data);
		fUseFile.addSelectionListener(new UseFileListener());

		fFileLabel = new Label(composite, SWT.LEFT);
		fFileLabel.setText(Local.getString("File path:"));
		data = new GridData();
		data.horizontalAlignment = SWT.BEGINNING;
		data.horizontalIndent = 18;
		fFileLabel.setLayoutData(data);

		fFile = new Text(composite, SWT.BORDER | SWT.SINGLE);
		fFile.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fFile.addModifyListener(new FileListener());

		fFileBrowse = new Button(composite, SWT.PUSH);
		fFileBrowse.setText(Local.getString("Browse"));
		data = new GridData();
		data.horizontalAlignment = SWT.BEGINNING;
		fFileBrowse.setLayoutData(data);
		fFileBrowse.addSelectionListener(getBrowseButtonListener(fFile, true));

		// Only the prefix and file text fields take part in tab traversal.
		composite.setTabList(new Control[] { fPrefix, fFile, });

		setControl(composite);
	}

	/**
	 * True when no error message is set on the page.
	 */
	private boolean noError() {
		String errorMessage = getErrorMessage();
		if (errorMessage == null) {
			return true;
		}
		return false;
	}

	/**
	 * Returning null ends the wizard here when a file serves as the template, since the remaining
	 * pages do not apply then.
	 */
	public IWizardPage getNextPage() {
		if (fUseFile.getSelection()) {
			return null;
		}
		return super.getNextPage();
	}

	/**
	 * On showing the page, selects all text in the enabled field and focuses it, so typing
	 * replaces the current value.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (fUseFile.getSelection()) {
			fFile.setSelection(0, fFile.getText().length());
			if (!fFile.isFocusControl()) {
				fFile.setFocus();
			}
		} else {
			fPrefix.setSelection(0, fPrefix.getText().length());
			if (!fPrefix.isFocusControl()) {
				fPrefix.setFocus();
			}
		}
	}

	/**
	 * Prefix edits need no checks of their own; they only trigger a general revalidation.
	 */
	private void prefixModified() {
		validate();
	}

	/**
	 * Sets both radios explicitly, so exactly one is selected; "usefile" must be a non-null
	 * Boolean and the two strings non-null, since they are unboxed or measured without checks.
	 */
	protected void doSetFromVariables() {
		Boolean useFile = (Boolean) fVariables.get("usefile");
		String prefix = (String) fVariables.get("prefix");
		String file = (String) fVariables.get("file");
		fUseDefault.setSelection(!useFile.booleanValue());
		fUseFile.setSelection(useFile.booleanValue());
		fPrefix.setText(prefix);
		fPrefix.setSelection(0, prefix.length());
		fFile.setText(file);
		fFile.setSelection(0, file.length());
	}

	/**
	 * Writes the three values into the map before validating, so the map matches the widgets even
	 * when the page ends up incomplete.
	 */
	protected void doValidate() {
		boolean usefile = fUseFile.getSelection();
		String fileName = fFile.getText();
		String prefix = fPrefix.getText();
		fVariables.put("usefile",
				usefile ? Boolean.TRUE : Boolean.FALSE);
		fVariables.put("file", fileName);
		fVariables.put("prefix", prefix);

		fFileLabel.setEnabled(usefile);
		fFile.setEnabled(usefile);
		fFileBrowse.setEnabled(usefile);
		fPrefix.setEnabled(!usefile);
		fPrefixLabel.setEnabled(!usefile);

		// The file is checked only when it will be used; in prefix mode messages are cleared, so
		// the page is complete.
		if (usefile) {
			validateFile(fileName);
		} else {
			setMessages(null, null);
		}

		setPageComplete(noError());
	}

	private class PrefixListener implements ModifyListener {

		public void modifyText(ModifyEvent e) {
			prefixModified();
		}
	}

	private class FileListener implements ModifyListener {

		public void modifyText(ModifyEvent e) {
			validate();
		}
	}

	/**
	 * Either radio's selection fires widgetSelected here, which re-runs validation and toggles the
	 * enabled widgets.
	 */
	private class UseFileListener implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {
			fUseFile.setSelection(false);
		}

		public void widgetSelected(SelectionEvent e) {
			validate();
		}

	}
}
