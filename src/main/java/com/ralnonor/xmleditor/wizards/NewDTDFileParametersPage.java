/*
 * Option page for the new DTD wizard. The user either keeps the default template, optionally with
 * an XML declaration in a chosen encoding, or names an existing file as the template. Widgets load
 * from and write back to the shared variables under "usefile", "xmlon", "encoding" and "file".
 * doValidate enables each group from the radio and checkbox states, stores all four values and
 * sets messages. Only a bad template file path produces an error and blocks completion; encoding
 * notes are informational.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;
import com.ralnonor.xml.io.Encoding;
import com.ralnonor.xmleditor.properties.EncodingCombo;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewDTDFileParametersPage extends FileParametersPage {

	private Button fUseDefault;

	private Button fXmlon;
	private Label fEncodingLabel;
	private Combo fEncoding;
	/**
	 * Wrapper that builds the combo held in fEncoding and reports changes through
	 * EncodingListener.
	 */
	private EncodingCombo fEncodingCombo;

	private Button fUseFile;
	private Label fFileLabel;
	private Text fFile;
	private Button fFileBrowse;

	private Map fVariables;

	public NewDTDFileParametersPage(FileCreationWizard wizard, String pageName, Map variables) {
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

		fXmlon = new Button(control, SWT.CHECK);
		fXmlon.setText(Local.getString("Generate <?xml declaration"));
		GridData xd = new GridData();
		xd.horizontalAlignment = SWT.BEGINNING;
		xd.horizontalSpan = 3;
		xd.horizontalIndent = 18;
		fXmlon.setLayoutData(xd);
		fXmlon.addSelectionListener(new XmlonListener());

		fEncodingLabel = new Label(control, SWT.LEFT);
		fEncodingLabel.setText(Local.getString("Encoding:"));
		GridData gd2 = new GridData();
		gd2.horizontalAlignment = SWT.BEGINNING;
		gd2.horizontalIndent = 36;
		fEncodingLabel.setLayoutData(gd2);

		// The initial encoding comes from the variables, so initVariables must have run before the
		// page is built.
		String encoding = (String) fVariables.get("encoding");
		fEncodingCombo = new EncodingCombo(control, new EncodingListener(), encoding);
		fEncoding = fEncodingCombo.getCombo();
		GridData gd3 = new GridData();
		gd3.horizontalSpan = 2;
		gd3.horizontalAlignment = SWT.BEGINNING;
		fEncoding.setLayoutData(gd3);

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
		fFileBrowse.addSelectionListener(getBrowseButtonListener(fFile, true));

		// Tab traversal covers only the encoding combo and the file field; the radio buttons and
		// the checkbox are left out of the tab order.
		control.setTabList(new Control[] { fEncoding, fFile });
		setControl(control);
	}

	public void setVisible(boolean visible) {
		// The base setVisible fills and validates first. When the file radio is on, the path is
		// then selected and focused so typing replaces it.
		super.setVisible(visible);
		if (fUseFile.getSelection()) {
			fFile.setSelection(0, fFile.getText().length());
			if (!fFile.isFocusControl()) {
				fFile.setFocus();
			}
		}
	}

    /**
     * Index 0, or no selection (-1), stores an empty encoding. Otherwise blank text also stores
     * empty. A name for which Encoding.getStandardEquivalent returns a value is stored under that
     * standard name, and a null result keeps the text as typed.
     */
    private void encodingModified() {
		if (fEncoding.getSelectionIndex() <= 0) {
			fVariables.put("encoding", "");
		} else {
			String encoding = fEncoding.getText();
			if (encoding == null || encoding.length() == 0) {
				fVariables.put("encoding", "");
			} else {
				String standard = Encoding.getStandardEquivalent(encoding);
				if (standard != null) {
					encoding = standard;
				}
				fVariables.put("encoding", encoding);
			}
		}
		// Refreshes enabled states and messages after the change.
		validate();
    }

    protected void doSetFromVariables() {
    	// Each key must hold a non-null value of the cast type, as the wizard's parameter table
    	// supplies. A null usefile or xmlon fails on unboxing, and a null file fails on length().
    	Boolean usefile = (Boolean) fVariables.get("usefile");
    	Boolean xmlon = (Boolean) fVariables.get("xmlon");
    	String encoding = (String) fVariables.get("encoding");
    	String file = (String) fVariables.get("file");
    	fUseDefault.setSelection(!usefile.booleanValue());
    	fUseFile.setSelection(usefile.booleanValue());
    	// These setText calls can fire change listeners, but validate is held off by the flag that
    	// setFromVariables sets.
    	fEncoding.setText(encoding);
    	fFile.setText(file);
    	fFile.setSelection(0, file.length());
    	fXmlon.setSelection(xmlon.booleanValue());
    }

	protected void doValidate() {
		boolean usefile = fUseFile.getSelection();
		boolean xmlon = fXmlon.getSelection();
		String file = fFile.getText();
		String encoding = fEncoding.getText();
		// File widgets are enabled only with the file radio, and the declaration checkbox only
		// without it. The encoding row is enabled only when the declaration is also checked.
		fFileLabel.setEnabled(usefile);
		fFile.setEnabled(usefile);
		fFileBrowse.setEnabled(usefile);
		fXmlon.setEnabled(!usefile);
		fEncodingLabel.setEnabled(!usefile && xmlon);
		fEncoding.setEnabled(!usefile && xmlon);
		fVariables.put("xmlon", xmlon ? Boolean.TRUE : Boolean.FALSE);
		fVariables.put("encoding", encoding);
		fVariables.put("usefile", usefile ? Boolean.TRUE : Boolean.FALSE);
		fVariables.put("file", file);
		// Example: with the file radio off and the declaration on, an encoding equal to its own
		// standard name gives no message. A name mapped to a different standard shows both names.
		// A name with no match shows "Unknown encoding" as a plain message, not an error.
		if (usefile) {
			validateFile(file);
		} else {
			if (xmlon) {
				if (encoding != null && encoding.length() > 0) {
					String standard = Encoding.getStandardEquivalent(encoding);
					if (standard == null) {
						setMessages(null, "Unknown encoding");
					} else if (standard.equals(encoding)) {
						setMessages(null, null);
					} else {
						setMessages(null, Local.format("{0} recognized as equivalent to {1}", encoding, standard));
					}
				} else {
					setMessages(null, null);
				}
			} else {
				setMessages(null, null);
			}
		}
		// Only validateFile sets an error here, so the page is complete unless the file radio is
		// on and the path is empty or missing.
		setPageComplete(getErrorMessage() == null);
	}

	private class XmlonListener implements SelectionListener {
		XmlonListener() {
		}
		public void widgetDefaultSelected(SelectionEvent e) {
			// A default-selection event forces the box checked; an ordinary toggle revalidates.
			fXmlon.setSelection(true);
		}
		public void widgetSelected(SelectionEvent e) {
			validate();
		}
	}

	private class UseFileListener implements SelectionListener {
		UseFileListener() {
		}
		public void widgetDefaultSelected(SelectionEvent e) {
			// A default-selection event clears the file radio; an ordinary selection revalidates
			// to update enablement.
			fUseFile.setSelection(false);
		}
		public void widgetSelected(SelectionEvent e) {
			validate();
		}
	}

	private class FileListener implements ModifyListener {
		FileListener() {
		}
		public void modifyText(ModifyEvent e) {
			// Each edit of the path revalidates, updating the error and page completion.
			validate();
		}
	}

	private class EncodingListener implements EncodingCombo.EncodingComboListener {
		EncodingListener() {
		}
		public void encodingChanged() {
			// Combo changes go through encodingModified, which normalizes the stored name before
			// validating.
			encodingModified();
		}
	}
}
