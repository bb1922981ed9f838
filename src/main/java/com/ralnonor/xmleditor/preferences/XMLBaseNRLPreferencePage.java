/*
 * Builds a preference page that picks whether a schema is assumed for an XML document: never, or
 * through a table matching a root name or namespace to a schema location. createContents loads the
 * mode and rows from an XMLSchemaSettings object into two radio buttons and an SWT table, and
 * keeps fTableRows parallel to the table items; fillTable, addTableRow, setTableRow and
 * removeTableRow change both together. New and Edit open a RowDialog that writes its field values
 * into the page's fRoot, fPub, fSys and fPrefix, which buttonClicked reads once the dialog returns
 * OK. performOk writes the mode and rows back, and performDefaults reloads the defaults.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.actions.ActionUtils;
import com.ralnonor.xmleditor.wizards.WizardUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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

/**
 * validate, performDefaults and performOk use widgets and rows made in createContents, so the page
 * must have built its contents before any of them runs.
 */
public class XMLBaseNRLPreferencePage extends ValidatingPreferencePage {

	/**
	 * Inserted into the heading label text by createContents.
	 */
	private String fType;
	private XMLSchemaSettings fXMLSchemaSettings;

    private Button fBoth;
    private Button fNever;
    private Table fTable;
    /**
     * Must equal fTableRows.length; addTableRow and removeTableRow size their new arrays from this
     * count.
     */
    private int fNumTableRows;
    private boolean fEditing = false;
    private Button fNewButton;
    private Button fEditButton;
    private Button fRemoveButton;
    /**
     * Scratch values shared with RowDialog: its constructor seeds them, its validate overwrites
     * them on each edit, and buttonClicked reads them after the dialog closes with OK.
     */
    private String fRoot;
    private String fPub;
    private String fSys;
    private String fPrefix;
    /**
     * Index i here matches table item i, so a table selection index can be used directly into this
     * array.
     */
    private TableRow[] fTableRows;

    public XMLBaseNRLPreferencePage(String settings, String type) {
        init(settings, type);
    }

	public XMLBaseNRLPreferencePage(String settings, String type, String title) {
		super(title);
		init(settings, type);
	}
	
	public XMLBaseNRLPreferencePage(String settings, String type, String title, ImageDescriptor image) {
		super(title, image);
		init(settings, type);
	}

	/**
	 * Both the settings wrapper and the type string are needed before createContents runs.
	 */
	private void init(String settings, String type) {
		fXMLSchemaSettings = new XMLSchemaSettings(settings);
		fType = type;
	}
	
	/**
	 * The table and New are usable only while the match-table radio is chosen; Edit and Remove
	 * also need a selected row, since buttonClicked acts on the selection index.
	 */
	protected void validate() {
        boolean enabled = fBoth.getSelection();
        boolean selection = enabled && fTable.getSelectionCount() > 0;
        fTable.setEnabled(enabled);
        fNewButton.setEnabled(enabled);
        fEditButton.setEnabled(selection);
        fRemoveButton.setEnabled(selection);
	}

    protected void performDefaults() {
        String match =  fXMLSchemaSettings.getDefaultMatch();
        if (match != "no") {
            match = "rootorns";
        }
        fBoth.setSelection(match.equals("rootorns"));
        fNever.setSelection(match.equals("no"));
        // fillTable appends items rather than replacing them, so the existing items are disposed
        // first to avoid showing each row twice.
        TableItem[] items = fTable.getItems();
        for (int i = 0; i < items.length; i++) {
            items[i].dispose();
        }
        fillTable(fXMLSchemaSettings.getDefaultMatchRows());
	super.performDefaults();
    }

    public boolean performOk() {
        // Any state other than Never selected is saved as "rootorns".
        String match = fNever.getSelection() ? "no" : "rootorns";
            fXMLSchemaSettings.setMatch(match);
        ArrayList addedSchemas = new ArrayList();
        for (int i = 0; i < fTableRows.length; i++) {
            // Each row is stored as (root, namespace, schema location); a
            // prefix, if set, is stored in the root slot marked with "$".
            TableRow tableRow = fTableRows[i];
			// Example: a row with namespace N, location L and prefix "xs" is saved as {"$xs", N,
			// L}; fillTable turns the "$" form back into a prefix when the rows are loaded again.
			String[] schema = new String[3];
			schema[0] = tableRow.rootName;
			schema[1] = tableRow.namespace;
			schema[2] = tableRow.schemaLocation;
            if (tableRow.prefix.length() > 0) {
                schema[0] = "$" + tableRow.prefix;
            }
            addedSchemas.add(schema);
        }
        // The stored rows come only from fTableRows, so the table items are not read here.
        fXMLSchemaSettings.setMatchRows(addedSchemas);
		return super.performOk();
    }

    protected void performApply() {
    }

    protected Control createContents(Composite parent) {
        // The returned value is not used.
        ActionUtils.isActionable();

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData());

        Label label = new Label(composite, SWT.LEFT);
        label.setText(Local.format("Assume {0}...", fType));
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        label.setLayoutData(gridData);
        
        // The radio selections below start from the stored mode and the table from the stored
        // rows.
        String match = fXMLSchemaSettings.getMatch();
        if (match != "no") {
            match = "rootorns";
        }
        fNever = new Button(composite, SWT.RADIO | SWT.LEFT);
        fNever.setText(Local.getString("Never"));
        fNever.setSelection(match.equals("no"));
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.BEGINNING;
        gridData.horizontalIndent = 10;
        fNever.setLayoutData(gridData);

        fBoth = new Button(composite, SWT.RADIO | SWT.LEFT);
        fBoth.setText(Local.getString("Root name or namespace match table"));
        fBoth.setSelection(match.equals("rootorns"));
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.BEGINNING;
        gridData.horizontalIndent = 10;
        fBoth.setLayoutData(gridData);

        Composite composite2 = new Composite(composite, SWT.LEFT);
        composite2.setLayoutData(new GridData(GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_FILL | GridData.FILL_HORIZONTAL));
        GridLayout layout3 = new GridLayout();
        layout3.numColumns = 2;
        composite2.setLayout(layout3);

        // SWT.SINGLE allows one selected row, which is what buttonClicked and validate rely on
        // through getSelectionIndex and getSelectionCount.
        fTable = new Table(composite2, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.LEFT | SWT.FULL_SELECTION);
        fTable.setLinesVisible(true);
        fTable.setHeaderVisible(true);

        gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalIndent = 10;
        fTable.setLayoutData(gridData);

        // Weights 1:2:2 give the Root column half the width of each of the other two, with
        // minimums of 50, 100 and 100 pixels.
        TableLayout tl = new TableLayout();
        tl.addColumnData(new ColumnWeightData(1, 50));
        tl.addColumnData(new ColumnWeightData(2, 100));
        tl.addColumnData(new ColumnWeightData(2, 100));
        fTable.setLayout(tl);
        TableColumn col;
        col = new TableColumn(fTable, SWT.NONE);
        col.setText(Local.getString("Root"));
        col = new TableColumn(fTable, SWT.NONE);
        col.setText(Local.getString("Namespace"));
        col = new TableColumn(fTable, SWT.NONE);
        col.setText(Local.getString("Schema Location"));

        fillTable(fXMLSchemaSettings.getMatchRows());

        fTable.addSelectionListener(getMultiplexListener());

        Composite cl = new Composite(composite2, SWT.LEFT);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.verticalAlignment = GridData.BEGINNING;
        gridData.horizontalIndent = 5;
        cl.setLayoutData(gridData);
        RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
        rowLayout.marginTop = 0;
        rowLayout.marginBottom = 6;
        rowLayout.pack = false;
        cl.setLayout(rowLayout);
        fNewButton = new Button(cl, SWT.CENTER);
        fNewButton.setText(Local.getString("New..."));
        fEditButton = new Button(cl, SWT.CENTER);
        fEditButton.setText(Local.getString("Edit..."));
        fRemoveButton = new Button(cl, SWT.CENTER);
        fRemoveButton.setText(Local.getString("Remove"));
		fBoth.addSelectionListener(getMultiplexListener());
		fNever.addSelectionListener(getMultiplexListener());
        fTable.addSelectionListener(getMultiplexListener());
        // One listener serves all three buttons; buttonClicked tells them apart by identity.
        ButtonListener buttonListener = new ButtonListener();
        fNewButton.addSelectionListener(buttonListener);
        fEditButton.addSelectionListener(buttonListener);
        fRemoveButton.addSelectionListener(buttonListener);
		// Run once so the enabled state of the table and buttons matches the radio selection
		// loaded above.
		validate();
		return composite;
	}

    /**
     * Each entry must be a String array of at least three items: root (or "$" plus prefix),
     * namespace and schema location.
     */
    private void fillTable(ArrayList newLines) {
        fNumTableRows = newLines.size();
        fTableRows = new TableRow[fNumTableRows];
        Iterator iter = newLines.iterator();
        for (int i = 0; iter.hasNext(); ++i) {
            TableRow tableRow = new TableRow();
            fTableRows[i] = tableRow;
            String[] schema = (String[]) iter.next();
            // A prefix entry leaves rootName at its default "", so the Root column of that row
            // shows empty.
            if (schema[0].startsWith("$")) {
                tableRow.prefix = schema[0].substring(1);
            }
            else {
                tableRow.rootName = schema[0];
            }
            tableRow.namespace = schema[1];
            tableRow.schemaLocation = schema[2];
        }
        // Table items are added in array order, which sets up the index match between fTableRows
        // and the table.
        for (int i = 0; i < fTableRows.length; ++i) {
            TableItem tableItem = new TableItem(fTable, SWT.NONE);
            TableRow tableRow = fTableRows[i];
            tableItem.setText(0, tableRow.rootName);
            tableItem.setText(1, tableRow.namespace);
            tableItem.setText(2, tableRow.schemaLocation);
        }
    }

    private void buttonClicked(Button clicked) {
        if (clicked == fNewButton) {
            // Empty seed values make the dialog start blank; on OK the page fields hold what
            // validate last wrote.
            RowDialog newDialog = new RowDialog(this, getShell(), "", "", "", "");
            if (newDialog.open() == Dialog.OK) {
                addTableRow(fRoot, fPub, fSys, fPrefix);
            }
        }
        else if (clicked == fEditButton) {
            // The dialog is seeded from the array entry, not the table item, so the prefix, which
            // has no column, is carried into the edit.
            int sel = fTable.getSelectionIndex();
            if (sel >= 0) {
                TableRow oldRow = fTableRows[sel];
                RowDialog editDialog = new RowDialog(this, getShell(), oldRow.rootName, oldRow.namespace, oldRow.schemaLocation, oldRow.prefix);
                if (editDialog.open() == Dialog.OK) {
                    setTableRow(sel, fRoot, fPub, fSys, fPrefix);
                }
            }
        }
        else if (clicked == fRemoveButton) {
            int selection = fTable.getSelectionIndex();
            if (selection >= 0) {
                removeTableRow(selection);
            }
        }
    }

    /**
     * Example: with 5 rows and row 2 removed, the count becomes 4, rows 0 and 1 are copied to 0
     * and 1, and rows 3 and 4 are copied (4 - 2 = 2 of them) to slots 2 and 3.
     */
    private void removeTableRow(int row) {
        // Disposing the item removes it from the table, so later items shift up by one, matching
        // the array shift below.
        fTable.getItem(row).dispose();
        --fNumTableRows;
        TableRow[] newTable = new TableRow[fNumTableRows];
        System.arraycopy(fTableRows, 0, newTable, 0, row);
        System.arraycopy(fTableRows, row + 1, newTable, row, fNumTableRows - row);
        fTableRows = newTable;
    }

    private void setTableRow(int row, String root, String pub, String sys, String prefix) {
        TableItem tableItem = fTable.getItem(row);
        // Only three columns exist; the prefix is kept in the array row alone.
        tableItem.setText(new String[] { root, pub, sys });
        TableRow tableRow = fTableRows[row];
        tableRow.rootName = root;
        tableRow.namespace = pub;
        tableRow.schemaLocation = sys;
        tableRow.prefix = prefix;
    }

    private void addTableRow(String root, String pub, String sys, String prefix) {
        TableItem tableItem = new TableItem(fTable, SWT.NONE);
        tableItem.setText(new String[] { root, pub, sys });

        // The array is rebuilt one larger each time; the post-increment below both places the row
        // at the old count and brings the count up to the new length.
        TableRow[] newTable = new TableRow[fNumTableRows + 1];
        System.arraycopy(fTableRows, 0, newTable, 0, fNumTableRows);

        TableRow tableRow = new TableRow();
        tableRow.rootName = root;
        tableRow.namespace = pub;
        tableRow.schemaLocation = sys;
        tableRow.prefix = prefix;
        newTable[fNumTableRows++] = tableRow;
        fTableRows = newTable;
    }

    /**
     * Fields start as "" so a row loaded without a root or prefix still has text to give to the
     * table.
     */
    private static class TableRow { 
        public String rootName = "";
        public String namespace = "";
        public String schemaLocation = "";
        public String prefix = "";
        TableRow() { }
    }

    private class ButtonListener implements SelectionListener {
        ButtonListener() {}
        public void widgetDefaultSelected(SelectionEvent e) {}
        public void widgetSelected(SelectionEvent e) {
            buttonClicked((Button)e.widget);
        }
    }

    /**
     * Edits one row's root name, namespace, schema location and prefix, passing its results back
     * through the page's scratch fields rather than through getters.
     */
    private static class RowDialog extends Dialog {
        private Text fPrefixText;
        private Text fRootText;
        private Text fPubText;
        private Text fSysText;
        private String fMsg;
        private Label fMsgLabel;
		final XMLBaseNRLPreferencePage page;
        /**
         * Seeding the page fields here is what createDialogArea reads to fill the text boxes.
         */
        public RowDialog(XMLBaseNRLPreferencePage page, Shell shell, String root, String pub, String sys, String prefix) {
            super(shell);
			this.page = page;
            fMsg = "";
            this.page.fRoot = root;
            this.page.fPub = pub;
            this.page.fSys = sys;
            this.page.fPrefix = prefix;
        }
        protected Control createDialogArea(Composite parent) {
            Composite composite = (Composite)super.createDialogArea(parent);
            String title;
            // The title depends only on whether the seeded root name is empty.
            if (page.fRoot.length() == 0) {
                title = Local.getString("New Default Schema");
            }
            else {
                title = Local.getString("Edit Default Schema");
            }
            parent.getShell().setText(title);
            
            Composite mainComposite = new Composite(composite, SWT.NONE);
            GridLayout mainLayout = new GridLayout(3, false);
            mainComposite.setLayout(mainLayout);
            
            fMsgLabel = new Label(mainComposite, SWT.LEFT);
            GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.BEGINNING);
            gridData.horizontalSpan = 3;
            gridData.widthHint = 300;
            fMsgLabel.setLayoutData(gridData);
            
            XMLBaseNRLPreferencePage.insertSpacer(mainComposite, 3);

            Label label = new Label(mainComposite, SWT.LEFT);
            label.setText(Local.getString("Root name:"));
            label.setLayoutData(new GridData());
            fRootText = new Text(mainComposite, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
            fRootText.setText(page.fRoot);
            // Each field starts with its whole text selected, so typing replaces it.
            fRootText.setSelection(0, page.fRoot.length());
            gridData = new GridData(GridData.FILL_HORIZONTAL);
            gridData.horizontalSpan = 2;
            fRootText.setLayoutData(gridData);
            
            label = new Label(mainComposite, SWT.LEFT);
            label.setText(Local.getString("Namespace:"));
            label.setLayoutData(new GridData());
            fPubText = new Text(mainComposite, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
            fPubText.setText(page.fPub);
            fPubText.setSelection(0, page.fPub.length());
            gridData = new GridData(GridData.FILL_HORIZONTAL);
            gridData.horizontalSpan = 2;
            fPubText.setLayoutData(gridData);
            
            label = new Label(mainComposite, SWT.LEFT);
            label.setText(Local.getString("Schema location:"));
            label.setLayoutData(new GridData());
            fSysText = new Text(mainComposite, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
            fSysText.setText(page.fSys);
            fSysText.setSelection(0, page.fSys.length());
            gridData = new GridData();
            gridData.widthHint = 300;
            fSysText.setLayoutData(gridData);
            Button button = new Button(mainComposite, SWT.PUSH);
            button.setText(Local.getString("Browse"));
            button.setLayoutData(new GridData());
            // The Browse button fills fSysText, which fires the modify listener and so re-runs
            // validate.
            button.addSelectionListener(new WizardUtils.BrowseButtonListener(fSysText, getShell(), true));
            label = new Label(mainComposite, SWT.LEFT);
            label.setText(Local.getString("Default prefix:"));
            label.setLayoutData(new GridData());
            fPrefixText = new Text(mainComposite, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
            fPrefixText.setText(page.fPrefix);
            fPrefixText.setSelection(0, page.fPrefix.length());
            gridData = new GridData();
            gridData.horizontalSpan = 2;
            gridData.widthHint = 40;
            fPrefixText.setLayoutData(gridData);

            LocalModifyListener modifyListener = new LocalModifyListener();
            fRootText.addModifyListener(modifyListener);
            fPubText.addModifyListener(modifyListener);
            fSysText.addModifyListener(modifyListener);
            fPrefixText.addModifyListener(modifyListener);
            
            // Tab order skips the Browse button and moves through the four text fields only.
            mainComposite.setTabList(new Control[] {fRootText, fPubText, fSysText, fPrefixText});
            return composite;
        }
        /**
         * validate needs the OK button from getButton, which exists only after
         * super.createContents has built the button bar, so it runs afterward.
         */
        protected Control createContents(Composite parent) {
            Control contents = super.createContents(parent);
            validate();
            return contents;
        }
        /**
         * Recomputes enabling, the page's result fields and the message on each text change; OK is
         * enabled only when the message is empty.
         */
        private void validate() {
            String oldMsg = fMsg;
            fMsg = "";
            String root = fRootText.getText().trim();
            String pub = fPubText.getText().trim();
            String sys = fSysText.getText().trim();
            String prefix = fPrefixText.getText().trim();
            boolean hasRoot = root.length() > 0;
            boolean hasPub = pub.length() > 0;
            boolean hasSys = sys.length() > 0;
            boolean hasPrefix = prefix.length() > 0;
            // A namespace takes precedence over a root name; the prefix only applies to a namespace.
            fRootText.setEnabled(!hasPub);
            // Example: root "book" and namespace "" disables the namespace field; namespace
            // "urn:a" disables the root field and makes fRoot "" whatever root text remains.
            fPubText.setEnabled(hasPub || !hasRoot);
            fPrefixText.setEnabled(hasPub);
            page.fRoot = hasPub ? "" : root;
            // With a root and no namespace this becomes "", so a row never keeps both a root and a
            // namespace.
            page.fPub = hasPub || !hasRoot ? pub : "";
            page.fSys = sys;
            page.fPrefix = hasPub ? prefix : "";
            // Missing root and namespace is reported before a missing location, so only one
            // message shows at a time.
            if (!hasRoot && !hasPub) {
                fMsg = Local.getString("Root name or namespace must be specified");
            }
            else if (!hasSys) {
                fMsg = Local.getString("Schema location must be specified");
            }
            Button button = getButton(IDialogConstants.OK_ID);
            button.setEnabled(fMsg.length() == 0);
            // The label is updated only when the message changes.
            if (!oldMsg.equals(fMsg)) {
                fMsgLabel.setText(fMsg);
            }
        }
        /**
         * Counts a string as empty when it has no characters above the space character, e.g. ""
         * and "  \t" are both empty.
         */
        private boolean isEmpty(String s) {
            int slen = s.length();
            if (slen == 0) {
                return true;
            }
            for (int i = 0; i < slen; ++i) {
                if (s.charAt(i) > ' ') {
                    return false;
                }
            }
            return true;
        }
        /**
         * Attached to all four text fields, so any edit in any of them re-runs the dialog's
         * validate.
         */
        private class LocalModifyListener implements ModifyListener {
            LocalModifyListener() {}
            public void modifyText(ModifyEvent e) {
                validate();
            }
        }
    }

}
