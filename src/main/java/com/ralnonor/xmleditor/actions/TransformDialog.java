/*
 * Modal dialog that collects the inputs for an XSL transformation: a source file, an output
 * destination (memory or a named file) and an ordered list of name/value parameters. show() opens
 * it and, on OK, packs the last validated input and output plus the parameter list into a
 * TransformArguments. It also writes those values back as properties on the sheet, and
 * createDialogArea reads the same properties to prefill the next opening. Every edit to the two
 * text fields or a click on the memory checkbox re-runs validate(), which enables or disables OK
 * through setError(). The nested ParamDialog writes the edited name and value straight into
 * fParamName and fParamValu, which doNew and doEdit then read.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.util.Local;
import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.XMLPlugin;
import com.ralnonor.xmleditor.resources.XMLConstants;
import com.ralnonor.xmleditor.validate.TransformArguments;
import com.ralnonor.xmleditor.wizards.WizardUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class TransformDialog extends TitleAreaDialog {
    /**
     * When non-null, replaces the saved input property as the starting text of the input field.
     */
    private String fTransformUri;
    /**
     * True when the sheet is the stylesheet and the user picks an input document; false when the
     * user picks the stylesheet instead, as the label text shows.
     */
    private boolean fIsXsl;
    
    /**
     * Flat list alternating name, value, name, value; rebuilt from the table rows after each table
     * change and saved as the XSL_PARAMS property.
     */
    private ArrayList fParamList = new ArrayList(); // for outside world
    
    private Button fClearButton;
    private ArrayList fParamProperty;
    /**
     * Scratch slots shared with ParamDialog, which seeds them with the starting values and
     * overwrites them on every keystroke; doNew and doEdit read them only after OK.
     */
    private String fParamValu;
    private String fParamName;
    private int fTableRows;
    private Button fRemoveButton;
    private Button fEditButton;
    private Button fNewButton;
    private Table fTable;
    /**
     * Null when output goes to memory, otherwise the output field text; both cases are set by
     * validate().
     */
    private String fResultOutput;
    /**
     * Input field text as last seen by validate(), handed to the caller by show().
     */
    private String fResultInput;
    /**
     * Workspace path of the folder holding the sheet; the base for both browse buttons and for
     * resolving relative names in existingFile.
     */
    private IPath fContainer;
    private Button fOutputBrowse;
    private Label fOutputLabel;
    private Text fOutput;
    private Button fToTmp;
    private Button fTmpOut;
    private IFile fSheet;
    private Text fInput;
    public TransformDialog(boolean isXsl, Shell parentShell, IFile sheet, String transformUri) {
        super(parentShell);
        fIsXsl = isXsl;
        fSheet = sheet;
        fTransformUri = transformUri;
    }
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Local.getString("Transform"));
    }
    /**
     * Returns null on Cancel; on OK the values stored are those from the last validate() run,
     * which runs on every field change.
     */
    public TransformArguments show() {
        int ret = this.open();
        if(ret == Window.OK) {
            TransformArguments result = new TransformArguments();
            result.inputUri = fResultInput;
            result.outputFile = fResultOutput;
            collectParameters(result);
            
            ActionUtils.setProperty(fSheet, XMLConstants.XSL_IN, fResultInput);
            // A null output means memory mode, so XSL_TMP becomes "true" and XSL_OUT is saved as
            // an empty string.
            ActionUtils.setProperty(fSheet, XMLConstants.XSL_TMP, fResultOutput == null ? "true" : "false");
            ActionUtils.setProperty(fSheet, XMLConstants.XSL_OUT, fResultOutput == null ? "" : fResultOutput);
            ActionUtils.setProperty(fSheet, XMLConstants.XSL_PARAMS, fParamList);
            return result;
        }
        return null;
    }
    
    /**
     * Reads fParamList in pairs at i and i + 1, relying on the even length that fillTable and the
     * no-argument collectParameters both keep.
     */
    private void collectParameters(TransformArguments result) {
        int n = fParamList.size();
        for(int i = 0; i < n; i += 2) {
            result.addParameter((String) fParamList.get(i), (String) fParamList.get(i + 1));
        }
    }

    /**
     * Rebuilds fParamList from the table rows in display order; each table mutation calls this so
     * show() sees the change.
     */
    private void collectParameters() {
        fParamList.clear();
        TableItem[] items = fTable.getItems();
        for(int i = 0; i < items.length; i++) {
            TableItem ti = items[i];
            String name = ti.getText(0);
            String valu = ti.getText(1);
            fParamList.add(name);
            fParamList.add(valu);
        }
    }
    
    /**
     * Lays out a three-column grid of label, field and browse button; the checkbox, parameter
     * label and table composite span all three columns.
     */
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        Composite inner = new Composite(composite, SWT.NONE);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.horizontalIndent = 5;
        inner.setLayoutData(data);
        GridLayout layout = new GridLayout(3, false);
        inner.setLayout(layout);

        // input

        Label inputLabel = new Label(inner, SWT.NULL);
        inputLabel.setText(Local.getString(fIsXsl ? "Input file:" : "XSL file:"));
        data = new GridData();
        inputLabel.setLayoutData(data);
        
        fInput = new Text(inner, SWT.BORDER | SWT.SINGLE);
        // The saved input property is the default, overridden by fTransformUri when one was passed
        // in.
        String input = ActionUtils.getNonNullProperty(fSheet, XMLConstants.XSL_IN);
        if (fTransformUri != null) {
        	input = fTransformUri;
        }
        fInput.setText(input);
        // Selecting the whole text lets typing replace the prefilled value.
        fInput.setSelection(0, input.length());
        data = new GridData(GridData.FILL_HORIZONTAL);
        fInput.setLayoutData(data);
        fInput.addModifyListener(
            new ModifyListener() {
                public void modifyText(ModifyEvent ev) {
                    inputChanged();
                }
            }
        );
        
        // Set before the browse buttons are built because both listeners take it, and before
        // validate() first runs from createContents.
        fContainer = fSheet.getFullPath().removeLastSegments(1);
        Button inputBrowse = new Button(inner, SWT.PUSH);
        inputBrowse.setText(Local.getString("Browse"));
        data = new GridData();
        inputBrowse.setLayoutData(data);
        inputBrowse.addSelectionListener(new WizardUtils.BrowseButtonListener(fInput, getShell(), fContainer, true, false));
        
        // output to tmp
        
        boolean tmpOff = "false".equals(ActionUtils.getNonNullProperty(fSheet, XMLConstants.XSL_TMP));
        fToTmp = new Button(inner, SWT.CHECK);
        fToTmp.setText(Local.getString("Output to memory"));
        fToTmp.setSelection(!tmpOff);
        data = new GridData();
        data.horizontalSpan = 3;
        fToTmp.setLayoutData(data);
        fToTmp.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent ev) {
                // validate() also enables or disables the output label, field and browse button to
                // match the checkbox.
                validate();
            }
            public void widgetDefaultSelected(SelectionEvent ev) {
                fToTmp.setSelection(true);
            }
        });
        
        // output file 

        fOutputLabel = new Label(inner, SWT.NULL);
        fOutputLabel.setText(Local.getString("Output file:"));
        data = new GridData();
        // The extra indent places the output row visually under the memory checkbox.
        data.horizontalIndent = 18;
        fOutputLabel.setLayoutData(data);
        
        fOutput = new Text(inner, SWT.BORDER | SWT.SINGLE);
        String output = ActionUtils.getNonNullProperty(fSheet, XMLConstants.XSL_OUT);
        fOutput.setText(output);
        fOutput.setSelection(0, output.length());
        data = new GridData(GridData.FILL_HORIZONTAL);
        fOutput.setLayoutData(data);
        fOutput.addModifyListener(
            new ModifyListener() {
                public void modifyText(ModifyEvent ev) {
                    outputChanged();
                }
            }
        );
        
        fOutputBrowse = new Button(inner, SWT.PUSH);
        fOutputBrowse.setText(Local.getString("Browse"));
        data = new GridData();
        fOutputBrowse.setLayoutData(data);
        fOutputBrowse.addSelectionListener(new WizardUtils.BrowseButtonListener(fOutput, getShell(), fContainer, true, false));

        // parameters

        Label paramLabel = new Label(inner, SWT.NULL);
        paramLabel.setText(Local.getString("Parameters:"));
        data = new GridData();
        data.horizontalSpan = 3;
        paramLabel.setLayoutData(data);
        
        Composite tableComposite = new Composite(inner, SWT.LEFT); 
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 3;
        tableComposite.setLayoutData(data);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        tableComposite.setLayout(gridLayout);
        
        
        fTable = new Table(tableComposite, 
        	    SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL
        	    | SWT.FULL_SELECTION | SWT.BORDER | SWT.LEFT);
        fTable.setLinesVisible(true);
        fTable.setHeaderVisible(true);

        data = new GridData(GridData.FILL_HORIZONTAL);
        data.verticalAlignment = GridData.BEGINNING;
        data.heightHint = 100;
        fTable.setLayoutData(data);
        TableLayout tableLayout = new TableLayout();
        // Equal weights split the width evenly between the Name and Value columns, each at least
        // 100 pixels wide.
        tableLayout.addColumnData(new ColumnWeightData(2, 100));
        tableLayout.addColumnData(new ColumnWeightData(2, 100));
        fTable.setLayout(tableLayout);
        TableColumn c = new TableColumn(fTable, SWT.NONE);
        c.setText(Local.getString("Name"));
        c = new TableColumn(fTable, SWT.NONE);
        c.setText(Local.getString("Value"));

        ArrayList params = new ArrayList();
        // getProperty fills the passed list with the saved name/value pairs; fillTable shows them
        // and seeds fParamList, so show() returns them even if the table is never touched.
        ActionUtils.getProperty(fSheet, XMLConstants.XSL_PARAMS, params);
        fillTable(params);
        
        fTable
        .addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                rowSelected();
            }
        });
        
        Composite tableButtons = new Composite(tableComposite, SWT.LEFT);
        data = new GridData();
        data.horizontalAlignment = GridData.BEGINNING;
        data.verticalAlignment = GridData.BEGINNING;
        data.horizontalIndent = 10;
        tableButtons.setLayoutData(data);
        RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
        rowLayout.marginTop = 0;
        rowLayout.marginBottom = 6;
        rowLayout.pack = false;

        tableButtons.setLayout(rowLayout);
        
        fNewButton = new Button(tableButtons, SWT.CENTER);
        fNewButton.setText(Local.getString("New..."));
        fNewButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doNew();
            }
        });
        fEditButton = new Button(tableButtons, SWT.CENTER);
        fEditButton.setText(Local.getString("Edit..."));
        fEditButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doEdit();
            }
        });
        fRemoveButton = new Button(tableButtons, SWT.CENTER);
        fRemoveButton.setText(Local.getString("Remove"));
        fRemoveButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doRemove();
            }
        });
        fClearButton = new Button(tableButtons, SWT.CENTER);
        fClearButton.setText(Local.getString("Clear"));
        fClearButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doClear();
            }
        });
        return composite;
    }
    /**
     * Empty starting strings make ParamDialog title itself "New Parameter"; the row is added only
     * on OK.
     */
    protected void doNew() {
        ParamDialog dlg = new ParamDialog(this, getShell(), "", "");
        if(dlg.open() == Window.OK) {
	        TableItem ti = new TableItem(fTable, SWT.NONE);
	        ti.setText(0, fParamName);
	        ti.setText(1, fParamValu);
            collectParameters();
        }
    }
    /**
     * Only the first selected row is edited, which is the only one since the table is SWT.SINGLE.
     */
    protected void doEdit() {
        TableItem[] sel = fTable.getSelection();
        if(sel.length > 0) {
            TableItem ti = sel[0];
            ParamDialog dlg = new ParamDialog(this, getShell(), ti.getText(0), ti.getText(1));
            if(dlg.open() == Window.OK) {
		        ti.setText(0, fParamName);
		        ti.setText(1, fParamValu);
            }
            collectParameters();
        }
    }
    /**
     * Disposing the items removes them from the table before collectParameters reads getItems().
     */
    protected void doRemove() {
        TableItem[] sel = fTable.getSelection();
        for(int i = 0; i < sel.length; i++) {
            sel[i].dispose();
        }
        collectParameters();
    }
    protected void doClear() {
        fTable.removeAll();
        collectParameters();
    }
    /**
     * Expects a list of name/value pairs in order and fills the table and fParamList from it
     * together, so both start out in the same order.
     */
    private void fillTable(ArrayList params) {
        fParamList.clear();
        int n = params.size();
        for(int i = 0; i < n; i += 2) {
            TableItem ti = new TableItem(fTable, SWT.NONE);
            String name = (String) params.get(i);
            String valu = (String) params.get(i + 1);
            ti.setText(0, name);
            ti.setText(1, valu);
            fParamList.add(name);
            fParamList.add(valu);
        }
    }
    
    /**
     * Runs after the dialog area and button bar exist, so validate() and setError() can reach the
     * OK button here. With an empty input field the "does not exist" error is replaced by a plain
     * prompt, but OK stays disabled.
     */
    protected Control createContents(Composite parent) {
        Control control = super.createContents(parent);
        setTitleAreaColor(new RGB(0xff, 0xff, 0xff));
        if(fIsXsl) {
	        setTitle(Local.getString("Specify input file, output destination and optional parameters"));
        }
        else {
	        setTitle(Local.getString("Specify stylesheet file, output destination and optional parameters"));
        }
        validate();
        if(fInput.getText().length() == 0) {
            setError(null);
	        setMessage(Local.getString("Specify input file"));
	        getButton(IDialogConstants.OK_ID).setEnabled(false);
        }
        return control;
    };

    /**
     * Enables Edit and Remove once a row is selected.
     */
    final void rowSelected() {
        fEditButton.setEnabled(true);
        fRemoveButton.setEnabled(true);
    }

    /**
     * tmpMode is true when the memory checkbox is unchecked, that is when output goes to a file,
     * and the output widgets are enabled only then. The error is cleared first and at most one
     * message is then set, with the input check first. Results are stored even when invalid, since
     * setError has already disabled OK in that case.
     */
    private void validate() {
        boolean tmpMode = !fToTmp.getSelection();
        fOutputLabel.setEnabled(tmpMode);
        fOutput.setEnabled(tmpMode);
        fOutputBrowse.setEnabled(tmpMode);
        
        String input = fInput.getText();
        String output = fOutput.getText();
        setError(null);
        
        if(!existingFile(input)) {
            if(fIsXsl) {
	            setError(Local.getString("Input file does not exist"));
            }
            else {
	            setError(Local.getString("Stylesheet file does not exist"));
            }
        }
        else {
            if(tmpMode) {
                if(fOutput.getText().length() == 0) {
                    setError(Local.getString("Output file must be specified"));
                }
                else {
                    if(!possibleFile(output)) {
                        setError(Local.getString("Output file not in a project"));
                    }
                }
            }
        }
        fResultInput = input;
        // For example, with the checkbox checked fResultOutput becomes null whatever the output
        // field holds.
        fResultOutput = tmpMode ? output : null;
    }
    /**
     * Builds a URL for the sheet's folder, resolves value against it with Misc.getAbsUrl, escapes
     * it and checks the result on the local file system. The trailing slash marks the seed as a
     * folder so that relative resolution keeps its last segment.
     */
    private boolean existingFile(String value) {
        String seed = WizardUtils.ipathToFolderPath(fContainer);
        if (!seed.endsWith("/"))
            seed = seed + "/";
        seed = Misc.escapeUri(Misc.getAbsUrl(Misc.absPathToUrl(seed), value));
        try {
            URI uri = new URI(seed);
	        File f = new File(uri);
	        // A path naming a directory counts as not an existing file.
	        return !f.isDirectory() && f.exists();
        }
        catch(URISyntaxException e) {
            XMLPlugin.log(e);
            return false;
        }
        catch(IllegalArgumentException e) {
            return false;
        }
        
    }
    private boolean possibleFile(String value) {
        if(existingFile(value)) {
            return true;
        }
        
        return true;
    }
    private boolean validateFile(Text text) {
        return false;
    }
    protected void outputChanged() {
        validate();
    }
    protected void inputChanged() {
        validate();
    }
    /**
     * Null clears the message and enables OK; any message is shown and disables OK.
     */
    protected void setError(String message) {
        if(message == null) {
            setErrorMessage(null);
	        getButton(IDialogConstants.OK_ID).setEnabled(true);
        }
        else {
	        setErrorMessage(message);
	        getButton(IDialogConstants.OK_ID).setEnabled(false);
        }
    }
    /**
     * Adds an invisible label spanning columnSpan grid cells, giving a blank row in a GridLayout.
     */
    public static void insertSpacer(Composite composite, int columnSpan) {
	    Label spacer = new Label(composite, SWT.NONE);
	    GridData gd_spacer = new GridData();
	    gd_spacer.horizontalSpan = columnSpan;
	    spacer.setLayoutData(gd_spacer);
	    spacer.setText(" ");
	    spacer.setVisible(false);
	}

    /**
     * Small modal dialog that edits one parameter name and value, passing its results through the
     * outer dialog's fParamName and fParamValu rather than its own fields.
     */
    private static class ParamDialog extends Dialog {
        private Text fNameText;
        private Text fValuText;
        private String fMsg;
        private Label fMsgLabel;
        final TransformDialog dialog;

        /**
         * Seeds the outer dialog's fields before opening so createDialogArea can fill both text
         * boxes from them.
         */
        public ParamDialog(TransformDialog transformDialog, Shell shell, String name, String value) {
            super(shell);
            dialog = transformDialog;
            fMsg = "";
            dialog.fParamName = name;
            dialog.fParamValu = value;
        }
        protected Control createDialogArea(Composite parent) {
            Composite composite = (Composite) super.createDialogArea(parent);
            
            String title;
            // An empty starting name is how a new parameter is told apart from an edit.
            if (dialog.fParamName.length() == 0) {
                title = Local.getString("New Parameter");
            }
            else {
                title = Local.getString("Edit Parameter");
            }
            parent.getShell().setText(title);
            
            Composite inner = new Composite(composite, SWT.NONE);
            GridLayout layout = new GridLayout(2, false);
            inner.setLayout(layout);
            
            fMsgLabel = new Label(inner, SWT.LEFT);
            GridData msgLabelData = new GridData(GridData.FILL_HORIZONTAL | GridData.BEGINNING);
            msgLabelData.horizontalSpan = 2;
            msgLabelData.widthHint = 300;
            fMsgLabel.setLayoutData(msgLabelData);
            
            Label nameLabel = new Label(inner, SWT.LEFT);
            nameLabel.setText(Local.getString("Name:"));
            
            fNameText = new Text(inner, SWT.BORDER | SWT.LEAD | SWT.SINGLE);
            fNameText.setText(dialog.fParamName);
            GridData nameTextData = new GridData(GridData.FILL_HORIZONTAL | GridData.BEGINNING);
            nameTextData.widthHint = 100;
            fNameText.setLayoutData(nameTextData);
                    
            Label valuLabel = new Label(inner, SWT.LEFT);
            valuLabel.setText(Local.getString("Value:"));
            
            fValuText = new Text(inner, SWT.BORDER | SWT.LEAD | SWT.SINGLE);
            fValuText.setText(dialog.fParamValu);
            GridData valuTextData = new GridData(GridData.FILL_HORIZONTAL | GridData.BEGINNING);
            valuTextData.widthHint = 200;
            fValuText.setLayoutData(valuTextData);
            
            LocalModifyListener ml = new LocalModifyListener();
            fNameText.addModifyListener(ml);
            fValuText.addModifyListener(ml);
            
            return composite;
        }
        protected Control createContents(Composite parent) {
            Control control = super.createContents(parent);
            validate();
            return control;
        }
        /**
         * Copies both texts into the outer dialog on every call, so the outer fields change even
         * if the user later cancels. OK is enabled only when the name is non-blank, and the label
         * is rewritten only when the message changes.
         */
        private void validate() {
            String oldMsg = fMsg;
            fMsg = "";
            dialog.fParamName = fNameText.getText();
            dialog.fParamValu = fValuText.getText();
            if(isEmpty(dialog.fParamName)) {
                fMsg = Local.getString("Parameter name must be specified");
            }
            getButton(IDialogConstants.OK_ID).setEnabled(fMsg.length() == 0);
            if(!oldMsg.equals(fMsg)) {
                fMsgLabel.setText(fMsg);
            }
        }
        /**
         * True for an empty string or one made only of characters at or below the space character,
         * for example "  \t" gives true and " a" gives false.
         */
        private boolean isEmpty(String s) {
            int n = s.length();
            if (n == 0) {
                return true;
            }
            int i = 0;
            do {
                if (i >= n) {
                    break;
                }
                if (s.charAt(i) > ' ') {
                    return false;
                }
                i++;
            }
            while (true);
            return true;
        }
        /**
         * One instance listens to both text fields, so any edit re-runs validate().
         */
        private class LocalModifyListener implements ModifyListener {
            LocalModifyListener() {
            }
            public void modifyText(ModifyEvent e) {
                validate();
            }
        }
    }

}
