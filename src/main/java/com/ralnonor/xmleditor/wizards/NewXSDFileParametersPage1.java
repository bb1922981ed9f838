/*
 * Builds the first page of the new-schema wizard, where the user either keeps the default template
 * and types a target namespace, or picks an existing file to use as the template. Initial values
 * come from the shared variables map handed in by the wizard. Every edit or radio change calls
 * validate(), and doValidate copies the widget state back into that same map, so later pages and
 * the wizard read what the user chose. When the file option is selected, getNextPage reports no
 * next page, so the declaration page is skipped.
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

/**
 * Fields hold widgets that doValidate and setVisible use after createControl has built them.
 */
public class NewXSDFileParametersPage1 extends FileParametersPage {

	private Button fFileBrowse;

	private String fNsName;

	/**
	 * Map owned by the wizard and shared with its other pages; keys read and written here are
	 * "usefile", "ns", "file" and "tns".
	 */
	private Map fVariables;

	private Text fNs;

	private String fNsDefault;

	private Button fUseFile;

	private Label fFileLabel;

	private Text fFile;

	private String fFileDefault;

	private Label fNsLabel;

	private Button fUseDefault;

	public NewXSDFileParametersPage1(FileCreationWizard wizard, String name,
			Map variables, String nsName) {
		super(wizard, name);
		fVariables = variables;
		fNsName = nsName;
	}

	/**
	 * Lays out three grid columns: each radio button spans the full row, and its label and text
	 * field sit indented beneath it.
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 5;
		layout.marginWidth = 5;

		composite.setLayout(layout);

		boolean setDefault = false;
		// A missing "usefile" entry is treated as false, so the default-template radio starts
		// selected.
		Boolean usefileObj = (Boolean) fVariables.get("usefile");
		if (usefileObj == null) {
			setDefault = true;
		}

		Button useDefault = new Button(composite, SWT.RADIO);
		useDefault.setText(Local.getString("Use default template"));
		// The null check runs first, so a missing entry never reaches booleanValue(); for example,
		// null selects this radio and leaves fUseFile unselected.
		useDefault.setSelection(setDefault
				|| usefileObj.booleanValue() == false);
		GridData data = new GridData();
		data.horizontalAlignment = SWT.BEGINNING;
		data.horizontalSpan = 3;
		useDefault.setLayoutData(data);

		fNsLabel = new Label(composite, SWT.LEFT);
		fNsLabel.setText(fNsName);
		data = new GridData();
		data.horizontalAlignment = SWT.BEGINNING;
		data.horizontalIndent = 18;
		fNsLabel.setLayoutData(data);

		fNs = new Text(composite, SWT.BORDER | SWT.SINGLE);
		// "ns" must already be in the map as a non-null String, because length() is called on it
		// straight away.
		fNsDefault = (String) fVariables.get("ns");
		// "tns" records whether a namespace was given: a three-character namespace stores TRUE, an
		// empty one stores FALSE.
		fVariables.put("tns", fNsDefault.length() > 0 ? Boolean.TRUE
				: Boolean.FALSE);
		fNs.setText(fNsDefault);
		// Selecting the whole default means the first keystroke replaces it rather than appending
		// to it.
		fNs.setSelection(0, fNsDefault.length());
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		fNs.setLayoutData(data);
		fNs.addModifyListener(new NsListener());

		insertSpacer(composite, 3);

		fUseFile = new Button(composite, SWT.RADIO);
		fUseFile.setText(Local.getString("Use file as template"));
		// Mirrors the default radio above, so exactly one of the two starts selected.
		fUseFile.setSelection(usefileObj == null ? false : usefileObj
				.booleanValue());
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
		// "file" must also be present and non-null, since its length is taken two lines down.
		fFileDefault = (String) fVariables.get("file");
		fFile.setText(fFileDefault);
		fFile.setSelection(0, fFileDefault.length());
		fFile.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fFile.addModifyListener(new FileListener());

		fFileBrowse = new Button(composite, SWT.PUSH);
		fFileBrowse.setText(Local.getString("Browse"));
		data = new GridData();
		data.horizontalAlignment = SWT.BEGINNING;
		fFileBrowse.setLayoutData(data);
		fFileBrowse.addSelectionListener(getBrowseButtonListener(fFile, true));

		// Tab traversal moves only between the two text fields; the radio buttons and the Browse
		// button are left out of the tab list.
		composite.setTabList(new Control[] { fNs, fFile, });

		setControl(composite);
	}

	/**
	 * A null result tells JFace there is no following page, so with a file template the user can
	 * only finish here.
	 */
	public IWizardPage getNextPage() {
		if (fUseFile.getSelection()) {
			return null;
		}
		return super.getNextPage();
	}

	/**
	 * Each time the page is shown, focus goes to whichever text field is enabled, with its whole
	 * text selected.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (fUseFile.getSelection()) {
			fFile.setSelection(0, fFile.getText().length());
			if (!fFile.isFocusControl()) {
				fFile.setFocus();
			}
		} else {
			fNs.setSelection(0, fNs.getText().length());
			if (!fNs.isFocusControl()) {
				fNs.setFocus();
			}
		}
	}

	/**
	 * Unboxes "usefile" directly, so all three keys must be present and non-null.
	 */
	protected void doSetFromVariables() {
		Boolean useFile = (Boolean) fVariables.get("usefile");
		String ns = (String) fVariables.get("ns");
		String file = (String) fVariables.get("file");
		fUseFile.setSelection(useFile.booleanValue());
		fNs.setText(ns);
		fNs.setSelection(0, ns.length());
		fFile.setText(file);
		fFile.setSelection(0, file.length());
	}

	/**
	 * Stores the current widget values into the shared map, enables only the group that belongs to
	 * the selected radio, and sets messages for that choice.
	 */
	protected void doValidate() {
		boolean usefile = fUseFile.getSelection();
		String fileName = fFile.getText();
		String ns = fNs.getText();
		fVariables.put("ns", ns);
		fVariables.put("usefile",
				usefile ? Boolean.TRUE : Boolean.FALSE);
		fVariables.put("file", fileName);

		fFileLabel.setEnabled(usefile);
		fFile.setEnabled(usefile);
		fFileBrowse.setEnabled(usefile);
		fNsLabel.setEnabled(!usefile);
		fNs.setEnabled(!usefile);

		if (usefile) {
			// The file path is checked only when it will actually be used; otherwise any earlier
			// message is cleared.
			validateFile(fileName);
		} else {
			setMessages(null, null);
		}

		// The page is complete exactly when no error message remains after the steps above.
		setPageComplete(getErrorMessage() == null);
	}

	private class NsListener implements ModifyListener {

		public void modifyText(ModifyEvent e) {
			validate();
		}
	}

	private class FileListener implements ModifyListener {

		public void modifyText(ModifyEvent e) {
			validate();
		}
	}

	/**
	 * Selecting either radio fires widgetSelected on this button, so switching modes re-runs
	 * validation and toggles the enabled widgets.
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
