/*
 * Builds a preference page that picks the XSL processor, stored as the string "builtin" or "javax"
 * under one preference key. createContents selects one of two radio buttons from the stored value.
 * When the JAXP transformer factory class cannot be loaded it forces the built-in choice and
 * disables the javax button. performOk writes the choice back, performDefaults shows the store's
 * default, and validate() never reports a problem.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.actions.ActionUtils;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class XMLXSLTPreferencePage extends ValidatingPreferencePage {
	
	/** Class looked up to see whether a JAXP transformer is available */
	private static final String JAXP_TRANSFORMER_FACTORY= "javax.xml.transform.TransformerFactory";

	private Button fBuiltinButton;
	private Button fJavaxButton;
	
	protected void validate() {
		setMessages(null, null);
	}

	protected Control createContents(Composite parent) {
		ActionUtils.isActionable();
		IPreferenceStore store= getPreferenceStore();

		// Create a composite and its layout
		Composite composite= new Composite(parent, SWT.NONE);
				
		GridLayout layout= new GridLayout();
		layout.numColumns= 2;
		layout.marginHeight= 5;
		layout.marginWidth= 0;
		composite.setLayout(layout);

		// Add content to the composite

		Label label= new Label(composite, SWT.NONE);
		label.setText(Local.getString("Processor:"));
		GridData data= new GridData();
		data.horizontalSpan= 2;
		data.verticalAlignment= GridData.BEGINNING;
		label.setLayoutData(data);
		
		String transform= store.getString("com.ralnonor.xmleditor.usexslt");
		
		// See if javax.xml.transform is available
		Class javax= null;
		try {
			// The class is looked up through this page's own class loader, and if it cannot be
			// found the stored choice is overridden.
			javax= getClass().getClassLoader().loadClass(JAXP_TRANSFORMER_FACTORY);
		} catch (java.lang.ClassNotFoundException e) {
			transform= "builtin";
		}

		fBuiltinButton= new Button(composite, SWT.RADIO);
		data= new GridData();
		data.horizontalSpan= 2;
		data.verticalAlignment= GridData.BEGINNING;
		data.horizontalIndent= 18;
		fBuiltinButton.setLayoutData(data);
        fBuiltinButton.setText(Local.getString("Use built-in XSL processor (SaxonB 8.4)"));
        // A stored value other than "builtin" or "javax" leaves both radio buttons unselected.
        boolean isBuiltin= "builtin".equals(transform);
		fBuiltinButton.setSelection(isBuiltin);
		
		fJavaxButton= new Button(composite, SWT.RADIO);
		data= new GridData();
		data.horizontalSpan= 2;
		data.verticalAlignment= GridData.BEGINNING;
		data.horizontalIndent= 18;
		fJavaxButton.setLayoutData(data);
        fJavaxButton.setText(Local.getString("Use javax XSL processor"));
		boolean isJavax= "javax".equals(transform);
		fJavaxButton.setSelection(isJavax);
		// Only enable javax button if we have the transformer
		fJavaxButton.setEnabled(javax != null);
		return composite;		
	}

	public boolean performOk() {
		IPreferenceStore store= getPreferenceStore();

		// Any state other than the built-in button being selected is saved as "javax", including
		// the case where neither button is selected.
		store.setValue("com.ralnonor.xmleditor.usexslt", fBuiltinButton.getSelection() ? "builtin" : "javax");

		return super.performOk();
	}

    protected void performDefaults() {
		IPreferenceStore store= getPreferenceStore();
		String transform= store.getDefaultString("com.ralnonor.xmleditor.usexslt");
		// Both buttons are set from the same default string, so exactly one is selected only when
		// the default is one of the two known values.
		fBuiltinButton.setSelection("builtin".equals(transform));
		fJavaxButton.setSelection("javax".equals(transform));

		super.performDefaults();
	}

}
