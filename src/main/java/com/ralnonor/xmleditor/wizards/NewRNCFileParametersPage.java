/*
 * Option page for a new RNC file: the user keeps the default template with a target namespace, or
 * names an existing file as the template. Values move between the widgets and the shared variables
 * under "usefile", "ns" and "file". The base class fills the widgets on each showing and then
 * calls doValidate, which enables the matching group, writes the three values back and sets
 * messages. The namespace is stored as typed without any check, so only a blank or missing
 * template file can mark the page incomplete.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;

import java.util.Map;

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

public class NewRNCFileParametersPage extends FileParametersPage {

	private Button fUseDefault;
	private Button fUseFile;

	private Label fNsLabel;
	private Text fNs;

	private Label fFileLabel;
	private Text fFile;
	private Button fFileBrowse;

	private Map fVariables;

	public NewRNCFileParametersPage(FileCreationWizard wizard, String pageName, Map variables) {
		super(wizard, pageName);
		fVariables = variables;
	}

	public void createControl(Composite parent) {
		Composite control = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.marginHeight = 5;
		gl.marginWidth = 5;
		control.setLayout(gl);

		fUseDefault = new Button(control, SWT.RADIO);
		fUseDefault.setText(Local.getString("Use default template"));
		GridData dd = new GridData();
		dd.horizontalAlignment = SWT.BEGINNING;
		dd.horizontalSpan = 3;
		fUseDefault.setLayoutData(dd);

		fNsLabel = new Label(control, SWT.LEFT);
		fNsLabel.setText(Local.getString("Target namespace:"));
		GridData gd2 = new GridData();
		gd2.horizontalAlignment = SWT.BEGINNING;
		gd2.horizontalIndent = 18;
		fNsLabel.setLayoutData(gd2);

		fNs = new Text(control, SWT.SINGLE | SWT.BORDER);
		// The namespace field spans the two columns to the right of its label, lining up with the
		// file field and Browse button below.
		GridData nsd = new GridData(GridData.FILL_HORIZONTAL);
		nsd.horizontalSpan = 2;
		fNs.setLayoutData(nsd);
		fNs.addModifyListener(new NsListener());

		insertSpacer(control, 3);

		fUseFile = new Button(control, SWT.RADIO);
		fUseFile.setText(Local.getString("Use file as template"));
		GridData fd = new GridData();
		fd.horizontalAlignment = SWT.BEGINNING;
		fd.horizontalSpan = 3;
		fUseFile.setLayoutData(fd);
		fUseFile.addSelectionListener(new UseFileListener());

		fFileLabel = new Label(control, SWT.LEFT);
		fFileLabel.setText(Local.getString("File path:"));
		GridData lfd = new GridData();
		lfd.horizontalAlignment = SWT.BEGINNING;
		lfd.horizontalIndent = 18;
		fFileLabel.setLayoutData(lfd);

		fFile = new Text(control, SWT.SINGLE | SWT.BORDER);
		GridData fid = new GridData(GridData.FILL_HORIZONTAL);
		fFile.setLayoutData(fid);
		fFile.addModifyListener(new FileListener());

		fFileBrowse = new Button(control, SWT.PUSH);
		fFileBrowse.setText(Local.getString("Browse"));
		GridData bfd = new GridData();
		bfd.horizontalAlignment = GridData.END;
		fFileBrowse.setLayoutData(bfd);
		// The listener is registered with the base page, so its start folder follows the container
		// chosen on the main page.
		fFileBrowse.addSelectionListener(getBrowseButtonListener(fFile, true));

		// Only the two text fields are in the tab order.
		control.setTabList(new Control[] { fNs, fFile });
		setControl(control);
	}

	/**
	 * After the base fill and validate, focus and select-all go to whichever text field the active
	 * radio enables, so typing replaces the stored value.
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
     * All three keys must be non-null: a null usefile fails on unboxing, and null strings fail on
     * length(). The setText calls fire change listeners, but the base flag keeps validate from
     * running until filling ends.
     */
    protected void doSetFromVariables() {
    	Boolean usefile = (Boolean) fVariables.get("usefile");
    	String  ns      = (String)  fVariables.get("ns");
    	String  file    = (String)  fVariables.get("file");
    	fUseDefault.setSelection(!usefile.booleanValue());
    	fUseFile.setSelection(usefile.booleanValue());
    	fNs.setText(ns);
    	fNs.setSelection(0, ns.length());
    	fFile.setText(file);
    	fFile.setSelection(0, file.length());
    }

	protected void doValidate() {
		boolean usefile = fUseFile.getSelection();
		String  ns      = fNs.getText();
		String  file    = fFile.getText();
		// File widgets are enabled only with the file radio and namespace widgets only without it,
		// so the two groups never both accept input.
		fFileLabel.setEnabled(usefile);
		fFile.setEnabled(usefile);
		fFileBrowse.setEnabled(usefile);
		fNsLabel.setEnabled(!usefile);
		fNs.setEnabled(!usefile);
		// Written on every pass, even while the field is disabled, so the map matches the widgets.
		fVariables.put("ns", ns);
		fVariables.put("usefile", usefile ? Boolean.TRUE : Boolean.FALSE);
		fVariables.put("file", file);
		// Example: with the file radio on, an empty path gives "File path must be specified", and
		// a path not found under the chosen folder gives "File does not exist". Either one blocks
		// completion.
		if (usefile) {
			validateFile(file);
		} else {
			setMessages(null, null);
		}
		setPageComplete(getErrorMessage() == null);
	}

	private class UseFileListener implements SelectionListener {
		UseFileListener() {
		}
		public void widgetDefaultSelected(SelectionEvent e) {
			// A default-selection event clears the file radio; an ordinary selection revalidates
			// to switch the enabled group.
			fUseFile.setSelection(false);
		}
		public void widgetSelected(SelectionEvent e) {
			validate();
		}
	}

	private class NsListener implements ModifyListener {
		NsListener() {
		}
		/**
		 * Each namespace edit revalidates; since no error is possible here, this mainly rewrites
		 * "ns" in the variables.
		 */
		public void modifyText(ModifyEvent e) {
			validate();
		}
	}

	private class FileListener implements ModifyListener {
		FileListener() {
		}
		public void modifyText(ModifyEvent e) {
			// Each path edit revalidates, checking again that the file exists under the chosen
			// folder.
			validate();
		}
	}
}
