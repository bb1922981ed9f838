/*
 * Builds a two-column wizard page with a "Root element:" label and a single-line text field that
 * starts as "root", then passes the composite to the page through setControl.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;

import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BugXMLFileParametersPage extends WizardPage {

	public BugXMLFileParametersPage(String pageName, Map variables) {
		super(pageName);
	}

    public void createControl(Composite parent) {
		Composite control = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 5;
		gl.marginWidth = 5;
		control.setLayout(gl);

		Label label = new Label(control, SWT.LEFT);
		label.setText(Local.getString("Root element:"));
		GridData labelData = new GridData();
		labelData.horizontalAlignment = SWT.BEGINNING;
		label.setLayoutData(labelData);

		Text tagname = new Text(control, SWT.SINGLE | SWT.BORDER);
		String name = "root";
		tagname.setText(name);
		// Selects the whole default so the first keystroke replaces "root" instead of adding to
		// it.
		tagname.setSelection(0, name.length());

		GridData data = new GridData();
		data.horizontalAlignment = SWT.BEGINNING;
		// Asks for a field about 100 pixels wide; with BEGINNING alignment it does not stretch
		// with the dialog.
		data.widthHint = 100;
		tagname.setLayoutData(data);

		setControl(control);
    }
}
