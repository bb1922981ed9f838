/*
 * Builds the second page of the new-schema wizard, which controls whether an XML declaration is
 * written and with which encoding. The checkbox and the encoding combo read their starting values
 * from the shared variables map. Changes to either widget lead to validate(), and doValidate
 * writes "xmlon" and "encoding" back into the map. The encoding widgets are enabled only while the
 * declaration checkbox is ticked.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;
import com.ralnonor.xml.io.Encoding;
import com.ralnonor.xmleditor.properties.EncodingCombo;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class NewXSDFileParametersPage2 extends FileParametersPage {

	private Label fEncodingLabel;

	private Combo fEncoding;

	private EncodingCombo fEncodingCombo;

	private Button fXmlon;

	/**
	 * Same map instance the wizard passes to every page, so values set here reach the wizard and
	 * the first page.
	 */
	private Map fVariables;

	public NewXSDFileParametersPage2(FileCreationWizard wizard, String name,
			Map variables) {
		super(wizard, name);
		fVariables = variables;
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 5;
		layout.marginWidth = 5;

		composite.setLayout(layout);

		fXmlon = new Button(composite, SWT.CHECK);
		fXmlon.setText(Local.getString("Generate <?xml declaration"));
		GridData data = new GridData();
		data.horizontalAlignment = SWT.BEGINNING;
		data.horizontalSpan = 3;
		data.horizontalIndent = 5;
		fXmlon.setLayoutData(data);
		fXmlon.addSelectionListener(new XmlonListener());

		fEncodingLabel = new Label(composite, SWT.LEFT);
		fEncodingLabel.setText(Local.getString("Encoding:"));
		data = new GridData();
		data.horizontalAlignment = SWT.BEGINNING;
		data.horizontalIndent = 18;
		fEncodingLabel.setLayoutData(data);

		// The stored encoding is passed to EncodingCombo as its initial choice, and
		// EncodingListener is called back when the user changes the selection.
		String encoding = (String) fVariables.get("encoding");
		fEncodingCombo = new EncodingCombo(composite, new EncodingListener(),
				encoding);
		fEncoding = fEncodingCombo.getCombo();
		data = new GridData();
		data.horizontalAlignment = SWT.BEGINNING;
		data.horizontalSpan = 2;
		fEncoding.setLayoutData(data);

		// Tab order covers only the checkbox and the encoding combo.
		composite.setTabList(new Control[] { fXmlon, fEncoding, });

		setControl(composite);
	}

	/**
	 * True when the page currently has no error message.
	 */
	private boolean noError() {
		String errorMessage = getErrorMessage();
		if (errorMessage == null) {
			return true;
		}
		return false;
	}

	/**
	 * A selection index of 0 or -1 (the first entry, or nothing selected) stores an empty
	 * encoding; any other choice is stored under its standard name when Encoding knows one, and as
	 * typed otherwise.
	 */
	private void encodingModified() {
		if (fEncoding.getSelectionIndex() <= 0) {
			fVariables.put("encoding", "");
		} else {
			String enc = fEncoding.getText();
			if (enc == null || enc.length() == 0) {
				fVariables.put("encoding", "");
			} else {
				String eq = Encoding.getStandardEquivalent(enc);
				if (eq != null) {
					enc = eq;
				}
				fVariables.put("encoding", enc);
			}
		}
		validate();
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}

	/**
	 * "xmlon" must be present as a non-null Boolean, because it is unboxed without a check.
	 */
	protected void doSetFromVariables() {
		Boolean xmlon = (Boolean) fVariables.get("xmlon");
		String encoding = (String) fVariables.get("encoding");
		fXmlon.setSelection(xmlon.booleanValue());
		fEncoding.setText(encoding);
	}

	/**
	 * Copies the checkbox state and the raw combo text into the map, then greys out the encoding
	 * widgets when no declaration is wanted.
	 */
	protected void doValidate() {
		boolean doXmlon = fXmlon.getSelection();
		String encoding = fEncoding.getText();
		fVariables.put("xmlon", doXmlon ? Boolean.TRUE
				: Boolean.FALSE);
		fVariables.put("encoding", encoding);

		fEncodingLabel.setEnabled(doXmlon);
		fEncoding.setEnabled(doXmlon);

		// No check on this page can fail, so messages are always cleared before completeness is
		// set.
		setMessages(null, null);

		setPageComplete(noError());
	}

	private class XmlonListener implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {
			fXmlon.setSelection(true);
		}

		public void widgetSelected(SelectionEvent e) {
			validate();
		}

	}

	/**
	 * Forwards encoding changes from EncodingCombo to encodingModified.
	 */
	private class EncodingListener implements EncodingCombo.EncodingComboListener {

		public void encodingChanged() {
			encodingModified();
		}
	}

}
