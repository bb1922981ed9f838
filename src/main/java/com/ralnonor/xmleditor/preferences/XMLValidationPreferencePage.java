/*
 * Builds the XML validation preference page, with a validate-on-save checkbox, a
 * validate-while-editing checkbox and a millisecond delay field that only matters for background
 * validation. createContents reads the three values from the preference store, shows them and
 * keeps them as the initial values. performCancel restores those initial values, performDefaults
 * shows the store's defaults and performOk writes all three back. validate() enables the delay
 * controls only while background validation is checked, and it reports a message when the delay
 * text is not a usable number.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.resources.XMLConstants;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class XMLValidationPreferencePage extends ValidatingPreferencePage {

	private Text   fValidateDelay;
	private Button fValidateButton, fValidateChangeButton;
	private Label  fDelayLabel;
	/**
	 * These are filled in by createContents, and performCancel puts the widgets back to them, so
	 * createContents must have run first.
	 */
	private boolean fInitialValidate, fInitialValidateChange;
	private int    fInitialDelay;
	
	
	protected Control createContents(Composite parent) {
		IPreferenceStore store= getPreferenceStore();

		// Create a composite and its layout
		Composite composite= new Composite(parent, SWT.NONE);
				
		GridLayout layout= new GridLayout();
		layout.numColumns= 2;
		layout.marginHeight= 5;
		layout.marginWidth= 0;
		composite.setLayout(layout);

		// Add content to the composite
		fValidateButton= new Button(composite, SWT.CHECK);

		GridData data= new GridData();
		data.horizontalSpan= 2;
		data.verticalAlignment= GridData.BEGINNING;
		fValidateButton.setLayoutData(data);
		fValidateButton.setText(Local.getString("pref_Validate_on_save_3"));
		fInitialValidate= store.getBoolean("com.ralnonor.xmleditor.validateonsave");
		fValidateButton.setSelection(fInitialValidate);
		
		insertSpacer(composite,2);

		fValidateChangeButton= new Button(composite, SWT.CHECK);

		data= new GridData();
		data.horizontalSpan= 2;
		data.verticalAlignment= GridData.BEGINNING;
		fValidateChangeButton.setLayoutData(data);
		fValidateChangeButton.setText(Local.getString("Validate in background while editing"));
		fInitialValidateChange= store.getBoolean("com.ralnonor.xmleditor.validateonchange");
		fValidateChangeButton.setSelection(fInitialValidateChange);
		// Only this checkbox gets the multiplex listener because validate() reads just this box
		// and the delay text, and the on-save box has no effect on either.
		fValidateChangeButton.addSelectionListener(getMultiplexListener());

		fDelayLabel= new Label(composite, SWT.LEFT);
		fDelayLabel.setText(Local.getString("Delay (ms):"));
		data= new GridData();
		data.horizontalIndent= 20;
		fDelayLabel.setLayoutData(data);

		fValidateDelay= new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.LEFT);
		data= new GridData();
		data.widthHint= 50;
		data.horizontalAlignment= GridData.BEGINNING;
		fValidateDelay.setLayoutData(data);
		fInitialDelay= getPreferenceStore().getInt(XMLConstants.ID_VALIDATE_DELAY);
		setDelay(fInitialDelay);
		fValidateDelay.addModifyListener(getModifyListener());

		// The tab list holds only the three input controls, in top-to-bottom order, and leaves out
		// the delay label.
		composite.setTabList(new Control[] { fValidateButton, fValidateChangeButton, fValidateDelay });

		return composite;		
	}

	private void setDelay(int delay) {
		fValidateDelay.setText(Integer.toString(delay));
		// The whole text is selected, for example all of "500" after setDelay(500), so the user's
		// first keystroke replaces the old value.
		fValidateDelay.setSelection(0,fValidateDelay.getText().length());
	}

	/*
	 * @see ValidatingPreferencePage#validate()
	 */
	protected void validate() {
		boolean enabled= fValidateChangeButton.getSelection();
		fDelayLabel.setEnabled(enabled);
		fValidateDelay.setEnabled(enabled);
		// While background validation is off the delay text is not checked at all, so even a text
		// like "abc" raises no message.
		if (enabled) {
			String delay= fValidateDelay.getText();
			if (!isDigits(delay)) {
				setMessages(Local.getString("Delay must contain only digits"), null);
			} else if (getInt(delay) >= 0) {
                setMessages(null, null);
			} else {
				setMessages(Local.getString("Delay too large (>2^31)"), null);				
			}
		} else {
			setMessages(null,null);
		}
		
	}

	public boolean performOk() {
		IPreferenceStore store= getPreferenceStore();

		store.setValue("com.ralnonor.xmleditor.validateonsave", fValidateButton.getSelection());
		store.setValue("com.ralnonor.xmleditor.validateonchange", fValidateChangeButton.getSelection());
		// The delay is converted with getInt and stored even when background validation is
		// unchecked.
		store.setValue(XMLConstants.ID_VALIDATE_DELAY, getInt(fValidateDelay.getText()));

		return super.performOk();
	}

	protected void performApply() {
		// Values are only stored in performOk
	}

	protected void performDefaults() {
		IPreferenceStore store= getPreferenceStore();

		fValidateButton.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.validateonsave"));
		fValidateChangeButton.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.validateonchange"));
		// Defaults are only shown here, and nothing reaches the store until performOk runs.
		setDelay(store.getDefaultInt(XMLConstants.ID_VALIDATE_DELAY));

		super.performDefaults();
	}

	public boolean performCancel() {
		fValidateButton.setSelection(fInitialValidate);
		fValidateChangeButton.setSelection(fInitialValidateChange);
		setDelay(fInitialDelay);
		return super.performCancel();
	}
}
