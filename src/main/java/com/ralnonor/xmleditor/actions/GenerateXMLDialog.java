/*
 * Modal dialog that collects the options for XML generation into one GenerateXMLResult.
 * createDialogBody builds a two-column grid with the root-name list, prefix field, option
 * checkboxes and repeat count, and fills each control from the values saved under the
 * com.ralnonor.genxml keys. Every change, through the list listener, the shared ButtonListener or
 * a modify listener, calls validate(); doValidate copies control state into fResult, updates which
 * controls are enabled and sets messages. okPressed saves the settings back, and show returns
 * fResult or null.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;
import com.ralnonor.walker.gen.GenerateXMLResult;
import com.ralnonor.xmleditor.wizards.WizardUtils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** 
 * Dialog for XML generation options.
 */
public class GenerateXMLDialog extends AbstractDialog {
    /**
     * rootNames fills the list in the given order; defRootName, which may be null, is selected
     * when it matches one of the entries exactly.
     */
    public GenerateXMLDialog( Shell itsparent, String title,
                                        RGB messageColor,
                                        boolean isDTD, 
                                        boolean hasNs,
                                        String[] rootNames,
                                        String defRootName) {
        super (itsparent, title, messageColor);

        fIsDTD = isDTD;
        fHasNs = hasNs;
        fRootNames = rootNames;
        fDefaultName = defRootName;
    }

    /**
     * A single instance is shared by all the checkboxes; any toggle re-runs validation so the
     * enabled states and fResult stay current.
     */
    static private class ButtonListener extends SelectionAdapter {
        final GenerateXMLDialog dlg;

        ButtonListener (GenerateXMLDialog dlg) {
            this.dlg = dlg;
        }

        public void widgetSelected (SelectionEvent e) {
            dlg.validate();
        }
    }

    /// --- Controls --- ///
    private             List                fRootList;
    /**
     * Enabled and read only when the source declares namespaced elements.
     */
    private             Text                fPrefix; // NS prefix
    private             Label               fPrefixLabel;
    private             Button              fRandomize;
    private             Button              fRandomSeed;
    private             Button              fOptionalAttr;
    private             Button              fOptionalElem;
    private             Button              fRepeatableElem;
    private             Text                fRepeatCount;
    private             Label               fRepeatLabel;
    private             ButtonListener      fButtonListener = 
                                                    new ButtonListener(this);


    /// --- Properties controls act on --- ///
    private             boolean                 fIsDTD;
    private             boolean                 fHasNs;
    /**
     * Whether repetition is on. It is kept apart from fResult so that show can zero the count
     * without losing the setting saved in okPressed.
     */
    private             boolean                 fDoRepeat;
    private             String                  fDefaultName;
    private             String[]                fRootNames;
    /**
     * The one result object, filled in place by doValidate and returned by show.
     */
    private             GenerateXMLResult       fResult
                                = new GenerateXMLResult();

    /**
     * No enabled states are set here; they depend on the checkbox values and are set in
     * doValidate.
     */
    protected void createDialogBody (Composite parent) {
        Composite area = new Composite (parent, 0);

        GridData lgd = new GridData (GridData.FILL_BOTH);
        lgd.horizontalIndent = 5;
        area.setLayoutData (lgd);

        GridLayout gl = new GridLayout (2, false);
        area.setLayout (gl);

        // Root elements
        Label label = new Label (area, 0);
        label.setText( Local.getString("Root element names:"));
        lgd = new GridData();
        lgd.horizontalSpan = 2;
        label.setLayoutData (lgd);

        // Single selection, so getSelectionIndex gives the only chosen root, or -1 when there is
        // none.
        fRootList = new List (area, SWT.BORDER|SWT.SINGLE|SWT.V_SCROLL);

        lgd = new GridData (GridData.FILL_HORIZONTAL);
        lgd.horizontalSpan = 2;
        lgd.heightHint = 64;
        fRootList.setLayoutData (lgd);
        fRootList.setItems (fRootNames);
        // If there is no default, or it is not in the list, nothing is selected and validation
        // will ask for a choice.
        if ( fDefaultName != null ) {
            for ( int i = 0; i < fRootNames.length; i++ ) {
                if ( fDefaultName.equals (fRootNames[i]) ) {
                    fRootList.setSelection (i);
                    break;
                }
            }
        }
        // A single click only revalidates; a double click (default selection) also tries to
        // confirm the dialog.
        SelectionListener listener = new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                listSelection();
            }
            public void widgetDefaultSelected(SelectionEvent e) {
                listDoubleClick();
            }
        };

        fRootList.addSelectionListener (listener);

        // Prefix
        fPrefixLabel = new Label (area, 0);
        fPrefixLabel.setText( Local.getString("Default prefix:"));
        lgd = new GridData();
        fPrefixLabel.setLayoutData (lgd);

        fPrefix = new Text (area, SWT.BORDER | SWT.SINGLE);
        String savedPrefix = WizardUtils.getDialogSetting 
                                    ("com.ralnonor.genxml.prefix");
        // A missing saved prefix shows as an empty field.
        fPrefix.setText( savedPrefix==null?"":savedPrefix );
        lgd = new GridData();
        lgd.widthHint = 50;
        fPrefix.setLayoutData (lgd);
        
        fPrefix.addModifyListener( new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                validate();
            }
        } );

        fOptionalAttr = new Button (area, SWT.CHECK);
        fOptionalAttr.setText( Local.getString("Generate optional attributes"));

        boolean savedGenOptAttr = WizardUtils.getBooleanDialogSetting 
                                    ("com.ralnonor.genxml.optatt");
        fOptionalAttr.setSelection (savedGenOptAttr);

        lgd = new GridData(GridData.FILL_HORIZONTAL);
        lgd.horizontalSpan = 2;
        fOptionalAttr.setLayoutData (lgd);

        fOptionalAttr.addSelectionListener (fButtonListener);

        fOptionalElem = new Button (area, SWT.CHECK);
        fOptionalElem.setText( Local.getString("Generate optional elements"));

        boolean savedGenOptElem = WizardUtils.getBooleanDialogSetting 
                                    ("com.ralnonor.genxml.optelm");
        fOptionalElem.setSelection (savedGenOptElem);

        lgd = new GridData(GridData.FILL_HORIZONTAL);
        lgd.horizontalSpan = 2;
        fOptionalElem.setLayoutData (lgd);

        fOptionalElem.addSelectionListener (fButtonListener);

        fRepeatableElem = new Button (area, SWT.CHECK);
        fRepeatableElem.setText
            (Local.getString("Generate optional repeatable elements"));

        // Final because these values feed control setup right after they are read.
        final int savedRepeatCount = WizardUtils.getIntDialogSetting 
                                    ("com.ralnonor.genxml.repeat");
        final boolean savedDoRepeat  = WizardUtils.getBooleanDialogSetting
                                    ("com.ralnonor.genxml.dorept");
        fRepeatableElem.setSelection (savedDoRepeat);

        lgd = new GridData(GridData.FILL_HORIZONTAL);
        lgd.horizontalSpan = 2;
        fRepeatableElem.setLayoutData (lgd);

        fRepeatableElem.addSelectionListener (fButtonListener);

        // Repeat sub-options
        fRepeatLabel = new Label (area, 0);
        fRepeatLabel.setText( Local.getString("How many:"));
        lgd = new GridData();
        // The indent places the count under the repeat checkbox it depends on.
        lgd.horizontalIndent = 18;
        fRepeatLabel.setLayoutData (lgd);

        fRepeatCount = new Text (area, SWT.BORDER | SWT.SINGLE);
        // A saved count of 0 or less shows as 1, so the field starts with a usable number.
        fRepeatCount.setText( savedRepeatCount<=0?"1":Integer.toString(savedRepeatCount));
        lgd = new GridData();
        fRepeatCount.setLayoutData (lgd);

        fRepeatCount.addModifyListener( new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                validate();
            }
        } );

        fRandomize = new Button(area, SWT.CHECK);
        fRandomize.setText(Local.getString("Randomize choices"));

        boolean savedRandomize = WizardUtils.getBooleanDialogSetting
                                    ("com.ralnonor.genxml.random");
        fRandomize.setSelection (savedRandomize);

        lgd = new GridData(GridData.FILL_HORIZONTAL);
        lgd.horizontalSpan = 2;
        fRandomize.setLayoutData (lgd);

        fRandomize.addSelectionListener (fButtonListener);

        fRandomSeed = new Button(area, SWT.CHECK);
        fRandomSeed.setText(Local.getString("Different sequence each time"));

        boolean savedSeed = WizardUtils.getBooleanDialogSetting
                                    ("com.ralnonor.genxml.randsd");
        fRandomSeed.setSelection (savedSeed);

        lgd = new GridData(GridData.FILL_HORIZONTAL);
        lgd.horizontalSpan = 2;
        // Indented under Randomize because this option only applies when randomizing is on.
        lgd.horizontalIndent = 18;
        fRandomSeed.setLayoutData (lgd);

        fRandomSeed.addSelectionListener (fButtonListener);
    }

    /**
     * Confirms at once only if validation finds no errors; otherwise the dialog stays open with
     * its message.
     */
    protected void listDoubleClick() {
        listSelection();

        if ( noErrors() ) okPressed();
    }

    /**
     * Saves the values from the last validation, not the raw controls. The repeat count is saved
     * before show zeroes it, so the user's number comes back next time even when repetition is
     * off.
     */
    protected void okPressed() {
        // Save settings for next invocation
        WizardUtils.putDialogSetting ("com.ralnonor.genxml.prefix", fResult.prefix);
        WizardUtils.putDialogSetting ("com.ralnonor.genxml.optatt", fResult.optionalAttributes);
        WizardUtils.putDialogSetting ("com.ralnonor.genxml.optelm", fResult.optionalElements);
        WizardUtils.putDialogSetting ("com.ralnonor.genxml.random", fResult.randomizeChoices);
        WizardUtils.putDialogSetting ("com.ralnonor.genxml.randsd", fResult.randomSeed);
        WizardUtils.putDialogSetting ("com.ralnonor.genxml.repeat", fResult.repeatCount);
        WizardUtils.putDialogSetting ("com.ralnonor.genxml.dorept", fDoRepeat);

        super.okPressed();
    }

    protected void listSelection() {
        validate();
    }

    /**
     * An empty selection keeps the previous rootName; the check at the end asks for a selection
     * instead.
     */
    protected void doValidate() {
        // Pull data from UI

        int i = fRootList.getSelectionIndex();

        if ( i >= 0 ) {
            fResult.rootName = fRootList.getItem(i);
        }

        fResult.optionalAttributes = fOptionalAttr.getSelection();
        fResult.optionalElements = fOptionalElem.getSelection();
        fResult.randomizeChoices  = fRandomize.getSelection();
        // The seed option is forced off whenever randomizing is off, whatever its checkbox shows.
        fResult.randomSeed  = fResult.randomizeChoices ? fRandomSeed.getSelection()
                                           : false;
        fDoRepeat = fRepeatableElem.getSelection();

        // The seed option only applies to randomized choices
        fRandomSeed.setEnabled (fResult.randomizeChoices);

        fPrefixLabel.setEnabled (fHasNs);
        fPrefix.setEnabled (fHasNs);
        // Without namespaces the prefix field is disabled and fResult.prefix is left unchanged.
        if ( fHasNs ) fResult.prefix = fPrefix.getText();

        fRepeatLabel.setEnabled (fDoRepeat);
        fRepeatCount.setEnabled (fDoRepeat);
        // Only a valid count is stored. "" puts a prompt in the second message slot; "-3", "0",
        // "abc", "2.5" or a value too large for an int put an error in the first slot, and "4"
        // sets repeatCount to 4.
        if ( fDoRepeat ) {
            String repeatString = fRepeatCount.getText();
            if ( repeatString.length() == 0 ) {
                setMessages( null, "Please specify number of elements to generate");
            }
            else {

                try {
                    int repeatNumber = Integer.parseInt (repeatString);
                    if ( repeatNumber < 0 )
                        setMessages ("Count must be a positive number", null);
                    else
                    if ( repeatNumber == 0 )
                        setMessages ("Count must be greater than zero", null);
                    else {

                        fResult.repeatCount = repeatNumber;
                    }
                }
                catch ( NumberFormatException ex ) {
                    setMessages ("Count must be a number", null);
                }
            }
        }

        // Require a root element selection
        if ( noErrors() && (fRootList.getSelectionIndex() < 0) ) {
            setMessages (null, Local.getString("Select a root element name from the list"));
        }
    }

    /** Shows the dialog. 
      * @return the chosen generation options, or null if cancelled.
      */
    public GenerateXMLResult show() {
        // Show the dialog

        int i = open();
        // Only OK returns a result; any other close returns null, which run treats as a cancel.
        if ( i == IDialogConstants.OK_ID ) {
            // With repetition off, the generator takes its no-repeat path (count 0).
            if ( !fDoRepeat ) fResult.repeatCount = 0;
            return fResult;
        }

        return null;
    }

    protected void doInit() {
    }
}
