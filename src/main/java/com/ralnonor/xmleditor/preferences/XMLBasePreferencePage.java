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
 * XMLBasePreferencePage is the base class for XML Default Schemas preference pages.
 **/
public class XMLBasePreferencePage extends ValidatingPreferencePage
{
	/**
	 * XMLBasePreferencePage constructor
	 **/
	public XMLBasePreferencePage(String aId, String aDisplayName, String aTitle)
	{
		super(aTitle);
		init(aId, aDisplayName);
	}

	/**
	 * XMLBasePreferencePage constructor
	 **/
	public XMLBasePreferencePage(String aId, String aDisplayName,
								   String aTitle, ImageDescriptor aImage)
	{
		super(aTitle, aImage);
		init(aId, aDisplayName);
	}

	/**
	 * XMLBasePreferencePage constructor
	 **/
	public XMLBasePreferencePage(String aId, String aDisplayName)
	{
		init(aId, aDisplayName);
	}

	/**
	 * init initializes the class
	 **/
	private void init(String aId, String aDisplayName)
	{
		fXMLSchemaSettings = new XMLSchemaSettings(aId); 
		fType = aDisplayName;
	}

	/**
	 * validate checks for validity of the current input
	 **/
	@Override
    protected void validate()
	{
		boolean enable =	   fName.getSelection() ||
							   fNs.getSelection()	||
							   fBoth.getSelection();
		boolean selected = enable && (fTable.getSelectionCount() > 0);

		// Table is only enabled if the user wants to use one of the
		// associations. I.e., not Never.
		fTable.setEnabled(enable);
		fNewButton.setEnabled(enable);
		fEditButton.setEnabled(enable && selected);
		fRemoveButton.setEnabled(enable && selected);
	}

	/**
	* performDefaults will load the Root, Namespace  & Schema Location fields with default values.
	**/
	@Override
    protected void performDefaults()
	{
		String match = fXMLSchemaSettings.getDefaultMatch();
		// Each radio is on only for its exact stored string; an unknown value leaves all four off,
		// which performOk then saves as "no".
		fName.setSelection(match.equals("root"));
		fNs.setSelection(match.equals("ns"));
		fBoth.setSelection(match.equals("rootandns"));
		fNever.setSelection(match.equals("no"));

		// Existing rows are disposed first, otherwise the default rows would be appended after the
		// current ones.
		TableItem[] items = fTable.getItems();
		for (int i = 0; i < items.length; i++)
		{
			items[i].dispose();
		}

		fillTable(fXMLSchemaSettings.getDefaultMatchRows());

		super.performDefaults();
	}

	/**
	 * performOk saves settings and returns true if successful.
	 **/
	@Override
    public boolean performOk()
	{
		// The index must line up with fMatches: name gives 1 ("root"), namespace 2 ("ns"), both 0
		// + 3 = 3 ("rootandns"), never or none 0 ("no"). This relies on the radios allowing at
		// most one selection.
		int selection = ((fName.getSelection() ? 1 : 0) +
						 (fNs.getSelection() ? 2 : 0));
		if (fBoth.getSelection())
		{
			selection += 3;
		}

		fXMLSchemaSettings.setMatch(fMatches[selection]);

		ArrayList list = new ArrayList();
		TableItem[] items = fTable.getItems();
		for (int i = 0; i < items.length; i++)
		{
			TableItem item = items[i];
			// Each row is saved as exactly three strings, one per column (root, namespace, schema
			// location), the same shape fillTable reads back.
			String[] values = new String[3];
			for (int count = 0; count < values.length; count++)
			{
				values[count] = item.getText(count);
			}

			list.add(values);
		}

		fXMLSchemaSettings.setMatchRows(list);

		// Return whether settings were applied successfully.
		return super.performOk();
	}

	/**
	 * performApply does nothing here
	 **/
	@Override
    protected void performApply()
	{
	}

	/**
	 * createContents creates the actual content of the preference page.
	 **/
	@Override
    protected Control createContents(Composite parent)
	{
		// Return value is not used here.
		ActionUtils.isActionable();

		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData());

		Label label = new Label(composite, SWT.LEFT);
		label.setText(Local.format("Assume {0} if...", fType));
		GridData gridLayout = new GridData(GridData.FILL_HORIZONTAL);
		gridLayout.horizontalSpan = 2;
		label.setLayoutData(gridLayout);

		String match = fXMLSchemaSettings.getMatch();
		fName = new Button(composite, SWT.RADIO | SWT.LEFT);
		fName.setText(Local.getString("Root name matches table"));
		fName.setSelection(match.equals("root"));
		gridLayout = new GridData();
		gridLayout.horizontalAlignment = GridData.BEGINNING;
		gridLayout.horizontalIndent = 10;
		fName.setLayoutData(gridLayout);

		fNs = new Button(composite, SWT.RADIO | SWT.LEFT);
		fNs.setText(Local.getString("Root namespace matches table"));
		fNs.setSelection(match.equals("ns"));
		gridLayout = new GridData();
		gridLayout.horizontalAlignment = GridData.BEGINNING;
		gridLayout.horizontalIndent = 10;
		fNs.setLayoutData(gridLayout);

		fBoth = new Button(composite, SWT.RADIO | SWT.LEFT);
		fBoth.setText(Local.getString("Root name and namespace match table"));
		fBoth.setSelection(match.equals("rootandns"));
		gridLayout = new GridData();
		gridLayout.horizontalAlignment = GridData.BEGINNING;
		gridLayout.horizontalIndent = 10;
		fBoth.setLayoutData(gridLayout);

		fNever = new Button(composite, SWT.RADIO | SWT.LEFT);
		fNever.setText(Local.getString("Never"));
		fNever.setSelection(match.equals("no"));
		gridLayout = new GridData();
		gridLayout.horizontalAlignment = GridData.BEGINNING;
		gridLayout.horizontalIndent = 10;
		fNever.setLayoutData(gridLayout);

		// Create table for root/namespace/schema location input
		Composite tableComp = new Composite(composite, SWT.LEFT);
		tableComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		layout = new GridLayout();
		layout.numColumns = 2;
		tableComp.setLayout(layout);

		// SWT.SINGLE keeps the selection to at most one row, which is what the Edit branch of
		// buttonClicked expects when it takes items[0].
		fTable = new Table(tableComp, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL |
							SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.LEFT);
		fTable.setLinesVisible(true);
		fTable.setHeaderVisible(true);
		gridLayout = new GridData(GridData.FILL_BOTH);
		gridLayout.horizontalIndent = 10;
		fTable.setLayoutData(gridLayout);

		// Column weights 1:2:2 with minimum widths 50, 100 and 100 pixels.
		TableLayout tl = new TableLayout();
		tl.addColumnData(new ColumnWeightData(1, 50));
		tl.addColumnData(new ColumnWeightData(2, 100));
		tl.addColumnData(new ColumnWeightData(2, 100));
		fTable.setLayout(tl);

		TableColumn root = new TableColumn(fTable, SWT.NONE);
		root.setText(Local.getString("Root"));

		TableColumn pub = new TableColumn(fTable, SWT.NONE);
		pub.setText(Local.getString("Namespace"));

		TableColumn sys = new TableColumn(fTable, SWT.NONE);
		sys.setText(Local.getString("Schema Location"));

		fillTable(fXMLSchemaSettings.getMatchRows());
		fTable.addSelectionListener(getMultiplexListener());

		Composite buttonComp = new Composite(tableComp, SWT.LEFT);
		gridLayout = new GridData();
		gridLayout.horizontalAlignment = GridData.BEGINNING;
		gridLayout.verticalAlignment = GridData.BEGINNING;
		gridLayout.horizontalIndent = 5;
		buttonComp.setLayoutData(gridLayout);

		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.marginTop = 0;
		rowLayout.marginBottom = 6;
		rowLayout.pack = false;
		buttonComp.setLayout(rowLayout);

		fNewButton = new Button(buttonComp, SWT.CENTER);
		fNewButton.setText(Local.getString("New..."));

		fEditButton = new Button(buttonComp, SWT.CENTER);
		fEditButton.setText(Local.getString("Edit..."));

		fRemoveButton = new Button(buttonComp, SWT.CENTER);
		fRemoveButton.setText(Local.getString("Remove"));

		fName.addSelectionListener(getMultiplexListener());
		fNs.addSelectionListener(getMultiplexListener());
		fBoth.addSelectionListener(getMultiplexListener());
		fNever.addSelectionListener(getMultiplexListener());
		fTable.addSelectionListener(getMultiplexListener());

		ButtonListener bl = new ButtonListener();
		fNewButton.addSelectionListener(bl);
		fEditButton.addSelectionListener(bl);
		fRemoveButton.addSelectionListener(bl);

		// Runs last because it reads the radios, the table and all three row buttons. It sets
		// their initial enabled state from the stored match.
		validate();

		return composite;
	}

	/**
	 * fillTable fills the table with the root, namespace and schema location rows.
	 **/
	private void fillTable(ArrayList aRows)
	{
		// Each row must be a String[] no longer than the three columns. An empty list leaves the
		// table empty and fTableRows at 0.
		fTableRows = aRows.size();
		for (Iterator iterator = aRows.iterator(); iterator.hasNext();)
		{
			TableItem item = new TableItem(fTable, SWT.NONE);

			String[] values = (String[])iterator.next();
			for (int count = 0; count < values.length; count++)
			{
				item.setText(count, values[count]);
			}
		}
	}

	/**
	 * buttonClicked is called when a row button is clicked.
	 **/
	private void buttonClicked(Button aButton)
	{
		if (aButton == fNewButton)
		{
			// The constructor copies these initial values into fRoot, fPub and fSys. The dialog
			// writes edits back into the same fields, so they are read only after OK.
			RowDialog dialog = new RowDialog(this, getShell(), "", "", "");
			if (dialog.open() == Dialog.OK)
			{
				// New rows are always appended at the end of the table.
				TableItem item = new TableItem(fTable, SWT.NONE);
				item.setText(0, fRoot);
				item.setText(1, fPub);
				item.setText(2, fSys);
			}
		}
		else if (aButton == fEditButton)
		{
			TableItem[] items = fTable.getSelection();
			if (items.length > 0)
			{
				TableItem item = items[0];
				RowDialog dialog = new RowDialog(this, getShell(),
								item.getText(0), item.getText(1), item.getText(2));
				if (dialog.open() == Dialog.OK)
				{
					item.setText(0, fRoot);
					item.setText(1, fPub);
					item.setText(2, fSys);
				}
			}
		}
		else if (aButton == fRemoveButton)
		{
			TableItem[] items = fTable.getSelection();
			for (int i = 0; i < items.length; i++)
			{
				items[i].dispose();
			}
		}
	}

	private class ButtonListener implements SelectionListener
	{
		@Override
        public void widgetDefaultSelected(SelectionEvent e)
		{
		}

		@Override
        public void widgetSelected(SelectionEvent e)
		{
			// This listener is attached only to the three row buttons, so e.widget is always a
			// Button.
			buttonClicked((Button)e.widget);
		}
	}

	/**
	 * RowDialog is the dialog for creating and editing table rows.
	 **/
	private static class RowDialog extends Dialog
	{
		/**
		 * RowDialog constructor
		 **/
		public RowDialog(XMLBasePreferencePage aPage, Shell aShell, String aRoot,
												String aPub, String aSys)
		{
			super(aShell);
			page = aPage;
			fMsg = "";
			// The dialog shares its working values through the page's fields rather than its own,
			// so only one RowDialog should be open per page.
			page.fRoot = aRoot;
			page.fPub = aPub;
			page.fSys = aSys;
		}

		/**
		* createDialogArea creates the contents of the dialog.
		* If the row has no root, it is new. Otherwise it is an edit.
		**/
		@Override
        protected Control createDialogArea(Composite parent)
		{
			Composite composite = (Composite) super.createDialogArea(parent);

			// Decided once when the dialog opens, from the initial root. An edited row whose root
			// is empty is also titled "New".
			String title = page.fRoot.length() == 0 ? "New Default Schema" : "Edit Default Schema";

			parent.getShell().setText(Local.getString(title));

			Composite gridComp = new Composite(composite, SWT.NONE);
			gridComp.setLayout(new GridLayout(3, false));

			fMsgLabel = new Label(gridComp, SWT.LEFT);
			GridData gridLayout = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
			gridLayout.horizontalSpan = 3;
			// The label starts empty, so the width hint reserves room for a message that appears
			// later.
			gridLayout.widthHint = 300;
			fMsgLabel.setLayoutData(gridLayout);

			insertSpacer(gridComp, 3);

			Label label = new Label(gridComp, SWT.LEFT);
			label.setText(Local.getString("Root name:"));
			label.setLayoutData(new GridData());

			fRootText = new Text(gridComp, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
			fRootText.setText(page.fRoot);
			gridLayout = new GridData(GridData.FILL_HORIZONTAL);
			gridLayout.horizontalSpan = 2;
			fRootText.setLayoutData(gridLayout);

			label = new Label(gridComp, SWT.LEFT);
			label.setText(Local.getString("Namespace:"));
			label.setLayoutData(new GridData());
			fPubText = new Text(gridComp, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
			fPubText.setText(page.fPub);
			gridLayout = new GridData(GridData.FILL_HORIZONTAL);
			gridLayout.horizontalSpan = 2;
			fPubText.setLayoutData(gridLayout);

			label = new Label(gridComp, SWT.LEFT);
			label.setText(Local.getString("Schema location:"));
			label.setLayoutData(new GridData());
			fSysText = new Text(gridComp, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
			fSysText.setText(page.fSys);
			gridLayout = new GridData(GridData.FILL_HORIZONTAL);
			// No span of 2 here: the Browse button takes the third grid column.
			fSysText.setLayoutData(gridLayout);

			Button b = new Button(gridComp, SWT.PUSH);
			b.setText(Local.getString("Browse"));
			b.setLayoutData(new GridData());
			b.addSelectionListener(new WizardUtils.BrowseButtonListener(fSysText, getShell(), true));

			// Listeners are attached after the initial setText calls, so filling the fields does
			// not run validate before the OK button exists.
			LocalModifyListener ml = new LocalModifyListener();
			fRootText.addModifyListener(ml);
			fPubText.addModifyListener(ml);
			fSysText.addModifyListener(ml);

			return composite;
		}

		/**
		 * createButtonsForButtonBar creates the buttons and sets the initial OK state.
		 **/
		@Override
        protected void createButtonsForButtonBar(Composite parent)
		{
			super.createButtonsForButtonBar(parent);
			validate();
		}

		/**
		 * validate validates the contents of the dialog
		 **/
		private void validate()
		{
			// Copies every keystroke into the page's fields, even if the dialog is later
			// cancelled; the page reads them only after OK.
			String oldMsg = fMsg;
			fMsg = "";

			page.fRoot = fRootText.getText();
			page.fPub = fPubText.getText();
			page.fSys = fSysText.getText();

			// Only the schema location is required; root and namespace may be left empty.
			if (isEmpty(page.fSys))
			{
				fMsg = Local.getString("Schema location must be specified");
			}

			getButton(IDialogConstants.OK_ID).setEnabled(fMsg.length() == 0);
			// The label is reset only when the message changes, which avoids redundant updates on
			// every keystroke.
			if (!oldMsg.equals(fMsg))
			{
				fMsgLabel.setText(fMsg);
			}
		}

		/*
		 * isEmpty returns true if aString is "empty," meaning it is one of:
		 * the empty string, or a string containing only whitespace.
		 */
		private boolean isEmpty(String aString)
		{
			int length = aString.length();
			if (length == 0)
			{
				return true;
			}

			for (int i = 0; i < length; i++)
			{
				// Any character at or below a space counts as blank, including control characters,
				// so " \t" is empty and " a" is not. Non-ASCII spaces count as content.
				if (aString.charAt(i) > ' ')
				{
					return false;
				}
			}

			return true;
		}

		/*
		 * LocalModifyListener is a simple modify listener that
		 * calls validate when the modify event is triggered.
		 */
		private class LocalModifyListener implements ModifyListener
		{
			@Override
            public void modifyText(ModifyEvent e)
			{
				validate();
			}
		}
		// The parent
		private XMLBasePreferencePage page;

		// The current msg label text
		private String fMsg;

		// The msg label
		private Label fMsgLabel;

		// The root
		private Text fRootText;

		// The namespace
		private Text fPubText;

		// The schema location
		private Text fSysText;
	}

	// The schame type (the Display Name property of the extension point)
	// Used in the static label that reads "Assume {displayname} if..."
	private String fType;

	// local XMLSchemaSettings instance
	private XMLSchemaSettings fXMLSchemaSettings;

	// Radio button that represents name match
	private Button fName;

	// Radio button that represents namespace match
	private Button fNs;

	// Radio button that represents name and namespace match
	private Button fBoth;

	// Radio button that represents never
	private Button fNever;

	// The table containing the roots and the schema uris that are matched
	// against the current schemas
	private Table fTable;

	// Indicates whether or not editing of a Table is going on
	private boolean fEditing = false;

	// The number of rows loaded into the table
	private int fTableRows;

	// Table buttons
	private Button fNewButton;
	private Button fEditButton;
	private Button fRemoveButton;

	// Fields for new/edit row
	private String fRoot;
	private String fPub;
	private String fSys;

	// Match strings
	private static final String[] fMatches =
	{
		"no",
		"root",
		"ns",
		"rootandns"
	};
}
