package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.Local;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class XMLBuddyPreferencePage extends ValidatingPreferencePage
{
	/**
	 * XMLBuddyPreferencePage constructor
	 **/
	public XMLBuddyPreferencePage()
	{
	}

	/**
	 * createContents creates the actual content of the preference page.
	 *
	 * @param aParent The parent composite.
	 * @return The contents or Control.
	 **/
	@Override
    protected Control createContents(Composite aParent)
	{
		IPreferenceStore store = getPreferenceStore();

		Composite composite = new Composite(aParent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 5;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.LEFT);
		label.setText("XMLBuddy(tm) 2.0.72");
		GridData gridLayout = new GridData();
		gridLayout.horizontalSpan = 2;
		label.setLayoutData(gridLayout);

		insertSpacer(composite, 2);

		label = new Label(composite, SWT.LEFT);
		label.setText(Local.getString("Number of undo levels:"));
		label.setLayoutData(new GridData());
		fUndo = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
		gridLayout = new GridData();
		gridLayout.widthHint = 50;
		gridLayout.horizontalAlignment = GridData.BEGINNING;
		fUndo.setLayoutData(gridLayout);
		// Kept so performCancel can put the field back to the value the page opened with.
		fInitialUndo = store.getInt("com.ralnonor.xmleditor.undolevels");
		// Filled before the modify listener is added, so the initial value does not go through it.
		setUndo(fInitialUndo);
		fUndo.addModifyListener(getModifyListener());

		label = new Label(composite, SWT.LEFT);
		label.setText(Local.getString("(Must close file and re-open to change)"));
		gridLayout = new GridData();
		gridLayout.horizontalSpan = 2;
		label.setLayoutData(gridLayout);

		// The tab order holds only the undo field; the labels take no focus.
		composite.setTabList(new Control[]{fUndo});

		return composite;
	}

	/**
	 * setUndo sets the undo level in the control.
	 **/
	private void setUndo(int aValue)
	{
	   fUndo.setText(Integer.toString(aValue));
	   // The whole text is selected so that typing replaces the number instead of inserting into
	   // it.
	   fUndo.setSelection(0, fUndo.getText().length());
	}

	/**
	 * validate checks for validity of the current input
	 **/
	@Override
    protected void validate()
	{
		String undo = fUndo.getText();

		String message = null;
		// Accepted values are 10 to 100000 inclusive, e.g. 9 and 100001 are both rejected.
		if (!isDigits(undo))
		{
			message = Local.getString("Must contain only digits");
		}
		else
		{
			int level = getInt(undo);
			// A digits-only string that getInt turns into a negative value gets the upper-limit
			// message.
			if (level >= 0)
			{
				if (level < 10)
				{
					message = Local.getString("Must be 10 levels or greater");
				}
				else if (level > 100000)
				{
					message = Local.getString("Must be 100,000 levels or less");
				}
			}
			else
			{
				message = Local.getString("Must be 100,000 levels or less");
			}
		}

		setMessages(message, null);
	}

	/**
	 * performOk will save the undo level in the preference store.
	 * @return boolean Whether or not the performOk succeded.
	*/
	@Override
    public boolean performOk()
	{
		// Stores getInt of whatever text the field holds when OK is pressed.
		getPreferenceStore().setValue("com.ralnonor.xmleditor.undolevels",
										getInt(fUndo.getText()));

		return super.performOk();
	}

	/**
	 * performApply does nothing here
	 **/
	@Override
    protected void performApply()
	{
	}

	/** performDefaults will reset the undo level to its default value.
	**/
	@Override
    protected void performDefaults()
	{
		setUndo(getPreferenceStore().getDefaultInt("com.ralnonor.xmleditor.undolevels"));

		super.performDefaults();
	}

	/**
	 * performCancel restores the initial undo level.
	 * @return boolean Whether or not the performCancel succeded.
	*/
	@Override
    public boolean performCancel()
	{
		// Only the field text is restored; the preference store is not written here.
		setUndo(fInitialUndo);
		return super.performCancel();
	}
	private Text fUndo;
	private int fInitialUndo;
}
