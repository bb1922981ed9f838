/*
 * Builds the first page of a new-XML-file wizard. On it the user either enters a root element and
 * namespace for the default template, or names an existing file to use as the template. All page
 * state lives in the map passed to the constructor. doSetFromVariables copies map entries into the
 * widgets, and doValidate and the modify listeners copy widget contents back and then call
 * validate. rootButtonPressed can fill the root, the namespace and the schema-related entries in
 * one step from SelectRootDialog. When the file option is selected, getNextPage returns null, so
 * the wizard has no page after this one.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.Config;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewXMLFileParametersPage1 extends FileParametersPage {

    private Button fFileBrowse;
    private Text fFile;
    private Label fFileLabel;
    private Button fUseFile;
    private Button fUseDefault;
    /**
     * Initial file path, taken from the map's "file" entry when the controls are built; it must be
     * a non-null String at that point.
     */
    private String fFileDefault;
    private Label fNSLabel;
    private String fNSDefault;
    private Text fNS;
    private Label fRootLabel;
    private Button fRootButton;
    private Text fRoot;
    /**
     * Parameter map with keys such as "usefile", "root", "ns", "file" and "prefix"; values are
     * cast to Boolean or String without checks, so a wrong type throws ClassCastException.
     */
    private Map fVariables;

    /**
     * Constructor for NewXMLFileParametersPage1
     */
    public NewXMLFileParametersPage1(FileCreationWizard wizard, String name, Map variables) {
        super(wizard, name);
        // The map is kept by reference, so entries written by this page are seen by anyone else
        // holding the same map.
        fVariables = variables;
    }

    /**
     * @see com.ralnonor.xmleditor.wizards.FileParametersPage#doSetFromVariables()
     */
    protected void doSetFromVariables() {
        // Every key read here must already hold a value: a missing "usefile" makes booleanValue
        // throw NullPointerException, and a missing string makes setText or length fail.
        Boolean usefile = (Boolean)fVariables.get("usefile");
        // Both radios are set explicitly, in opposite states, because calling setSelection on one
        // SWT radio does not clear its siblings.
        fUseDefault.setSelection(!usefile.booleanValue());
        fUseFile.setSelection(usefile.booleanValue());
        String root = (String)fVariables.get("root");
        fRoot.setText(root);
        // Selecting the whole text lets the user replace the value just by typing.
        fRoot.setSelection(0, root.length());
        String ns =  (String)fVariables.get("ns");
        fNS.setText(ns);
        fNS.setSelection(0, ns.length());
        String file = (String)fVariables.get("file");
        fFile.setText(file);
        fFile.setSelection(0, file.length());
    }

    /**
     * @see com.ralnonor.xmleditor.wizards.FileParametersPage#doValidate()
     */
    protected void doValidate() {
        // The widgets are the source of truth here: their state is written into the map before
        // anything is checked, so the map matches the page even when validation fails.
        boolean usefile = fUseFile.getSelection();

        String root = fRoot.getText();
        String ns = fNS.getText();
        String file = fFile.getText();
        fVariables.put("usefile", usefile ? Boolean.TRUE : Boolean.FALSE);
        fVariables.put("root", root);
        fVariables.put("ns", ns);
        fVariables.put("file", file);

        // Only the chosen option's fields stay editable: the file row when usefile is true, the
        // root and namespace rows otherwise.
        fFileLabel.setEnabled(usefile);
        fFile.setEnabled(usefile);
        fFileBrowse.setEnabled(usefile);
        fRoot.setEnabled(!usefile);
        fRootLabel.setEnabled(!usefile);
        fNS.setEnabled(!usefile);
        fNSLabel.setEnabled(!usefile);

        // Only the file path is checked; this page does not check the root and namespace.
        if (usefile)
            validateFile(file);
        else
            setMessages(null, null);
        // Completion depends only on the error message, so unlike the second page, a plain message
        // does not block the page.
        setPageComplete(noError());
    }

    /**
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {

        Composite composite = new Composite(parent, SWT.NULL);
        // Three columns: an indented label, a stretching field and a trailing button; a row
        // without a button lets its field span two columns.
        GridLayout glayout = new GridLayout(3, false);
        glayout.marginHeight = 5;
        glayout.marginWidth = 5;
        composite.setLayout(glayout);

        // Use default template.

        fUseDefault = new Button(composite, SWT.RADIO);
        fUseDefault.setText(Local.getString("Use default template"));
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        // Radios span all three columns, so each option heads its own block of indented rows.
        gd.horizontalSpan = 3;
        fUseDefault.setLayoutData(gd);

        fRootLabel = new Label(composite, SWT.LEFT);
        fRootLabel.setText(Local.getString("Root element:"));
        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        // The 18-pixel indent sets the label under the radio's text, showing that it belongs to
        // that option.
        gd.horizontalIndent = 18;
        fRootLabel.setLayoutData(gd);

        fRoot = new Text(composite, SWT.SINGLE | SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        fRoot.setLayoutData(gd);
        fRoot.addModifyListener(new RootListener());
        fRootButton = new Button(composite, SWT.PUSH);
        
        // The button text depends on Config.pro(); both variants open the same SelectRootDialog.
        fRootButton.setText(Local.getString(Config.pro() ? "Select From Schema" : 
            "Select From DTD"));
        
        gd = new GridData();
        gd.horizontalAlignment = GridData.END;
        fRootButton.setLayoutData(gd);
        fRootButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent ev) {
                rootButtonPressed();
            }
        });

        fNSLabel = new Label(composite, SWT.LEFT);
        fNSLabel.setText(Local.getString("Namespace:"));
        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        gd.horizontalIndent = 18;
        fNSLabel.setLayoutData(gd);

        fNS = new Text(composite, SWT.SINGLE| SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        // Spans two columns because the namespace row has no button, which keeps the grid aligned.
        gd.horizontalSpan = 2;
        fNS.setLayoutData(gd);
        fNS.addModifyListener(new NSListener());

        insertSpacer(composite, 3);

        // Use file as template; the file may be chosen with the Browse button.

        fUseFile = new Button(composite, SWT.RADIO);
        fUseFile.setText(Local.getString("Use file as template"));
        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        gd.horizontalSpan = 3;
        fUseFile.setLayoutData(gd);
        // Only this radio gets a listener. Both radios share the composite, so SWT groups them,
        // and selecting the default radio deselects this one. That deselection still sends
        // widgetSelected here, so switching either way reruns validation.
        fUseFile.addSelectionListener(new UseFileListener());

        fFileLabel = new Label(composite, SWT.LEFT);
        fFileLabel.setText(Local.getString("File path:"));
        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        gd.horizontalIndent = 18;
        fFileLabel.setLayoutData(gd);

        fFile = new Text(composite, SWT.SINGLE | SWT.BORDER);
        // The map must already hold a "file" String when the control is built, or setText and
        // length fail.
        fFileDefault = (String)fVariables.get("file");
        fFile.setText(fFileDefault);
        fFile.setSelection(0, fFileDefault.length());
        gd = new GridData(GridData.FILL_HORIZONTAL);
        fFile.setLayoutData(gd);
        fFile.addModifyListener(new FileListener());
        fFileBrowse = new Button(composite, SWT.PUSH);
        fFileBrowse.setText(Local.getString("Browse"));
        gd = new GridData();
        gd.horizontalAlignment = GridData.END;
        fFileBrowse.setLayoutData(gd);
        fFileBrowse.addSelectionListener(getBrowseButtonListener(fFile, true));

        // Setup tab order.

        Control[] tabControls = {fRoot, fNS, fFile};
        composite.setTabList(tabControls);
        setControl(composite);
    }

    /**
     * Root selection button handler.
     */
    protected void rootButtonPressed() {

        // Requires the owning wizard to be a NewXMLWizard; any other wizard throws
        // ClassCastException here.
        IFile file = ((NewXMLWizard)getWizard()).getNewFile();
        SelectRootDialog dlg = new SelectRootDialog(getShell(), file);
        SelectRootDialog.SelectRootResult result = dlg.show();
        // A null result means the dialog gave no choice, and the page is left untouched.
        if (result != null) {
            fVariables.put("root", result.rootName);
            fVariables.put("ns", result.namespace);
            // Every schema flag is written on each call, so at most one of the seven ends up true,
            // picked by schemaKind; for example, kind 2 sets "extrng" true and the other six
            // false.
            fVariables.put("noschema", Boolean.FALSE);
            fVariables.put("extdtd", Boolean.FALSE);
            fVariables.put("extxsd", Boolean.FALSE);
            fVariables.put("intdtd", result.schemaKind == 1 ? Boolean.TRUE : Boolean.FALSE);
            fVariables.put("intxsd", result.schemaKind == 4 ? Boolean.TRUE : Boolean.FALSE);
            fVariables.put("extrng", result.schemaKind == 2 ? Boolean.TRUE : Boolean.FALSE);
            fVariables.put("extrnc", result.schemaKind == 3 ? Boolean.TRUE : Boolean.FALSE);
            // Kind 1 puts the URI in the system id and turns the location off. Every other kind,
            // including one matching no flag, stores the URI as the location with "locon" on; for
            // example, kind 4 gives "intxsd" true, an empty "sysid" and "loc" set to the URI.
            if (result.schemaKind == 1) {
                fVariables.put("pubid", "");
                fVariables.put("sysid", result.schemaUri);
                fVariables.put("loc", "");
                fVariables.put("locon", Boolean.FALSE);
            }
            else {
                fVariables.put("pubid", "");
                fVariables.put("sysid", "");
                fVariables.put("loc", result.schemaUri);
                fVariables.put("locon", Boolean.TRUE);
            }
            // Setting the text fires the root and namespace modify listeners, which rewrite
            // "root", "ns" and the derived "prefix" entry before validate refreshes the page.
            fRoot.setText(result.rootName);
            fNS.setText(result.namespace);
            validate();
        }

    }

    /**
     * True when the page has no error message.
     */
    private boolean noError() {
        return (getErrorMessage() == null);
    }

    /**
     * @see org.eclipse.jface.wizard.IWizardPage#getNextPage()
     */
    public IWizardPage getNextPage() {
        // Only one page if using file as template.
        if (fUseFile.getSelection())
            return null;
        else
            return super.getNextPage();
    }

    /**
     * @see org.eclipse.jface.dialogs.IDialogPage#setVisible(boolean)
     */
    public void setVisible(boolean visible) {
        // Calls super first, then selects all of the active option's field and focuses it, so
        // typing replaces its content.
        super.setVisible(visible);
        if (fUseFile.getSelection()) {
            fFile.setSelection(0, fFile.getText().length());
            if (!fFile.isFocusControl())
                fFile.setFocus();
        }
        else {
            fRoot.setSelection(0, fRoot.getText().length());
            if (!fRoot.isFocusControl())
                fRoot.setFocus();
        }
    }

    /**
     * Root modified event handler.
     */

    private void rootModified() {
        String root = fRoot.getText();
        // The prefix is the text before the first colon, and only when that colon is not at
        // position 0: "xs:schema" gives "xs", while ":a" and "root" give an empty prefix.
        int colon = root.indexOf(':');
        String prefix = (colon > 0) ? root.substring(0, colon) : "";
        fVariables.put("prefix", prefix);
        fVariables.put("root", root);
        validate();
    }

    /**
     * Namespace modified event handler.
     */

    private void nsModified() {
        String ns = fNS.getText();
        fVariables.put("ns", ns);
        validate();
    }

    /**
     * Use file selection event handler.
     */

    private class UseFileListener implements SelectionListener {

        UseFileListener() {
        }

        public void widgetDefaultSelected(SelectionEvent ev) {
            fUseFile.setSelection(false);
        }

        public void widgetSelected(SelectionEvent ev) {
            validate();
        }

    }

    /**
     * Keeps the "file" entry in step with every edit of the path field, then revalidates.
     */
    private class FileListener implements ModifyListener {
        FileListener() {
        }
        public void modifyText(ModifyEvent ev) {
            String file = fFile.getText();
            fVariables.put("file", file);
            validate();
        }
    }

    /**
     * Sends root-field edits to rootModified, so "prefix" is recomputed on every change, including
     * those made by setText.
     */
    private class RootListener implements ModifyListener {
        RootListener() {
        }
        public void modifyText(ModifyEvent ev) {
            rootModified();
        }
    } 

    /**
     * Sends namespace-field edits to nsModified, which stores the text as typed, empty string
     * included.
     */
    private class NSListener implements ModifyListener {
        NSListener() {
        }
        public void modifyText(ModifyEvent ev) {
            nsModified();
        }
    }

}
