/*
 * Edits three outline checkboxes held in the page's preference store: sync on edit or selection
 * change, show the first attribute's value, and show the first words of text. Unlike the format
 * page, createContents reads the stored values itself and keeps them as the fInitial snapshots, so
 * the store must already be set on the page when it runs. performOk writes the three selections
 * back, performDefaults shows the store's defaults without saving them, and performCancel restores
 * the snapshots. validate has nothing to check and always leaves the page valid.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.Local;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The outline page preferences
 */
public class XMLOutlinePreferencePage extends ValidatingPreferencePage
{
  //--------------------------- Instance Properties ---------------------------

  private Button  fSyncButton;
  /**
   * Snapshot of the stored value taken in createContents; only performCancel uses it.
   */
  private boolean fInitialSync;
  private Button  fShowButton;
  private boolean fInitialShow;
  private Button  fShowTextButton;
  private boolean fInitialShowText;
  
  /**
   * Creates the controls
   * NOTE: called from base class
   * 
   * @param parent
   */
  protected Control createContents(Composite parent)
  {
    // This class never sets a store itself, so getPreferenceStore must already return the store
    // that holds these keys.
    IPreferenceStore store = getPreferenceStore();

    Composite container = new Composite(parent,SWT.NULL);
    GridLayout grid = new GridLayout();
    grid.numColumns = 2;
    grid.marginHeight = 5;
    grid.marginWidth = 0;
    container.setLayout(grid);

    fSyncButton = new Button(container,SWT.CHECK);
    GridData data = new GridData();
    data.horizontalSpan     = 2;
    data.verticalAlignment  = SWT.BEGINNING;
    fSyncButton.setLayoutData(data);
    fSyncButton.setText(Local.getString("pref_Synchronize_outline_on_edit_or_selection_change_1"));

    fInitialSync = store.getBoolean("com.ralnonor.xmleditor.syncoutline");
    fSyncButton.setSelection(fInitialSync);
    
    insertSpacer(container,2);

    fShowButton = new Button(container,SWT.CHECK);
    data = new GridData();
    data.horizontalSpan     = 2;
    data.verticalAlignment  = SWT.BEGINNING;
    fShowButton.setLayoutData(data);
    fShowButton.setText(Local.getString("Show value of first attribute in outline"));

    fInitialShow = store.getBoolean("com.ralnonor.xmleditor.showattr");
    fShowButton.setSelection(fInitialShow);
    
    fShowTextButton = new Button(container,SWT.CHECK);
    data = new GridData();
    data.horizontalSpan     = 2;
    data.verticalAlignment  = SWT.BEGINNING;
    fShowTextButton.setLayoutData(data);
    fShowTextButton.setText(Local.getString("Show first few words of text in outline"));

    fInitialShowText = store.getBoolean("com.ralnonor.xmleditor.showtext");
    fShowTextButton.setSelection(fInitialShowText);
    
    insertSpacer(container,2);

    container.setTabList(new Control[] {fSyncButton});
    

    return container;
  }
  
  /**
   * No control can hold an invalid value, so this only clears the messages.
   */
  protected void validate()
  {
    setMessages(null,null);
  }

  //--------------------------- PreferencePage API ---------------------------

  public boolean performOk()
  {
    IPreferenceStore store = getPreferenceStore();
    store.setValue("com.ralnonor.xmleditor.syncoutline",fSyncButton.getSelection());
    store.setValue("com.ralnonor.xmleditor.showattr",fShowButton.getSelection());
    store.setValue("com.ralnonor.xmleditor.showtext",fShowTextButton.getSelection());

    return super.performOk();
  }
  
  protected void performApply()
  {
  }

  protected void performDefaults()
  {
    IPreferenceStore store = getPreferenceStore();
    // Only the checkboxes change here; the store keeps its values until performOk.
    fSyncButton.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.syncoutline"));
    fShowButton.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.showattr"));
    fShowTextButton.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.showtext"));

    super.performDefaults();
  }

  public boolean performCancel()
  {
    // Restores the values captured when the controls were built, which undoes edits made since
    // then.
    fSyncButton.setSelection(fInitialSync);
    fShowButton.setSelection(fInitialShow);
    fShowTextButton.setSelection(fInitialShowText);

    return super.performCancel();
  }
}
