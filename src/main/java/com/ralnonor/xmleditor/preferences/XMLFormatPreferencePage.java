/*
 * Edits five formatting preferences (tab width, spaces for tabs, wrap margin, long-line formatting
 * and paste formatting) held in the plugin's preference store. init copies the stored values into
 * the fInitial fields. createContents, which must run after init, builds the controls and fills
 * them from those fields. Every edit to either number field reruns validate, which sets an error
 * message and the page's validity through setMessages. performOk parses the fields and writes all
 * five values back, performDefaults loads the store's defaults into the controls, and
 * performCancel restores the values read in init.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.XMLPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Formatting preferences: tab width, spaces for tabs, wrap margin and
 * automatic formatting options.
 */
public class XMLFormatPreferencePage extends ValidatingPreferencePage
  implements IWorkbenchPreferencePage
{
  public XMLFormatPreferencePage()
  {
    super();
  }

  public XMLFormatPreferencePage(String title)
  {
    super(title);
  }

  public XMLFormatPreferencePage(String title, ImageDescriptor image)
  {
    super(title, image);
  }

  /**
   * Simple listener to respond to changes in the wrap or width textbox
   */
  private class WidthListener implements ModifyListener
  {
    /**
     * Responds to changes in the wrap or width textbox
     *
     * @param e
     */
    public void modifyText(ModifyEvent e)
    {
      // Runs on every text change, so the error message and page validity follow each keystroke in
      // the tab width or wrap margin field.
      validate();
    }
  }

  /**
   * Each control is paired with a value read from the store in init. initControls and
   * performCancel put these snapshots back into the controls, while performOk reads the controls,
   * not the snapshots.
   */
  private Text    fTabWidth;
  private int     fInitialWidth;
  private Button  fSpacesForTabs;
  private boolean fInitialSpacesForTabs;
  private Text    fWrapMargin;
  private int     fInitialMargin;
  private Button  fFlowLong;
  private boolean fInitialFlowLong;
  private Button  fFormatPasteInsert;
  private boolean fInitialFormatPaste;
  
  /**
   * Creates the controls.
   * NOTE: called from base class
   *
   * @param parent
   */
  protected Control createContents(Composite parent)
  {
    // Vertical gap in pixels that separates the tab settings, the wrap settings and the paste
    // option from one another.
    int VGAP = 20;

    Composite container = new Composite(parent,SWT.NULL);
    FormLayout form = new FormLayout();
    form.marginHeight = 5;
    form.marginWidth  = 0;
    container.setLayout(form);

    // The label gets no layout data, so FormLayout places it at the top-left of the container, and
    // the tab width field and checkbox below are positioned relative to it.
    Label tabWidthLabel = new Label(container,SWT.LEFT);
    tabWidthLabel.setText(Local.getString("Tab width:"));

    fTabWidth = new Text(container,SWT.LEFT | SWT.BORDER | SWT.SINGLE);
    FormData data = new FormData();
    // Centres the text box vertically on its label and puts it 5 pixels to the label's right; the
    // wrap margin field repeats this pattern.
    data.top      = new FormAttachment(tabWidthLabel,0,SWT.CENTER);
    data.left     = new FormAttachment(tabWidthLabel,5);
    fTabWidth.setLayoutData(data);

    fSpacesForTabs = new Button(container,SWT.CHECK | SWT.LEFT);
    fSpacesForTabs.setText(Local.getString("Use spaces for tabs"));
    data = new FormData();
    data.top      = new FormAttachment(fTabWidth,5);
    data.left     = new FormAttachment(0,0);
    fSpacesForTabs.setLayoutData(data);

    Label wrapLabel = new Label(container,SWT.LEFT);
    wrapLabel.setText(Local.getString("Wrap margin:"));
    data = new FormData();
    data.top      = new FormAttachment(fSpacesForTabs,VGAP);
    data.left     = new FormAttachment(0,0);
    wrapLabel.setLayoutData(data);

    fWrapMargin = new Text(container,SWT.LEFT | SWT.BORDER | SWT.SINGLE);
    data = new FormData();
    data.top      = new FormAttachment(wrapLabel,0,SWT.CENTER);
    data.left     = new FormAttachment(wrapLabel,5);
    fWrapMargin.setLayoutData(data);

    fFlowLong = new Button(container,SWT.CHECK | SWT.LEFT);
    fFlowLong.setText(Local.getString("Automatically format long lines"));
    data = new FormData();
    data.top      = new FormAttachment(wrapLabel,5);
    data.left     = new FormAttachment(0,0);
    fFlowLong.setLayoutData(data);
    
    fFormatPasteInsert = new Button(container,SWT.CHECK | SWT.LEFT);
    fFormatPasteInsert.setText(Local.getString("Automatically format pasted text"));
    data = new FormData();
    data.top      = new FormAttachment(fFlowLong,VGAP);
    data.left     = new FormAttachment(0,0);
    fFormatPasteInsert.setLayoutData(data);

    // Keyboard traversal visits only the five input controls, in top-to-bottom order, and skips
    // the labels.
    container.setTabList(new Control[] {fTabWidth,fSpacesForTabs,fWrapMargin,fFlowLong,fFormatPasteInsert});
    
    // The controls are filled before the listener is added, so these setText calls trigger no
    // validation; validate is called once explicitly afterwards.
    initControls();
    WidthListener listener = new WidthListener();
    fTabWidth.addModifyListener(listener);
    fWrapMargin.addModifyListener(listener);

    validate();
    // Clears whatever validate reported and marks the page valid, so the page opens with no error
    // shown even if the stored values fail the checks; the next edit of a number field runs
    // validate again.
    setMessages(null,null);

    return container;
  }

  /**
   * The error alone decides validity: a non-null newError makes the page invalid, while newMessage
   * is only informational.
   */
  public void setMessages(String newError, String newMessage)
  {
    setErrorMessage(newError);
    setMessage(newMessage);
    setValid(newError == null);

  }

  protected void validate()
  {
    // Start from a valid state with no messages, so an error left from a previous edit is dropped
    // before the checks below.
    setMessages(null,null);

    // Tab width must be a number between 1 and 16
    String tabWidth = fTabWidth.getText();
    if (tabWidth != null && tabWidth.length() != 0) {
      boolean numbers = true;
      // Accepts only ASCII digits, so signs, spaces and decimal points are rejected before
      // parsing; for example "-4" or " 4" gives the range message.
      for (int i = 0, n = tabWidth.length(); i < n; i++) {
        char ch = tabWidth.charAt(i);
        if (ch < '0' || ch > '9') {
          numbers = false;
          break;
        }
      }
      if (!numbers) {
        setMessages(Local.getString("Only numbers between 1 and 16 allowed"),null);
      }
      else {
        int n;
        try {
          n = Integer.parseInt(tabWidth);
        } catch (NumberFormatException e) {
          // A digit string too long for an int, such as "99999999999", falls back to 0 and so
          // fails the range check with the same message.
          n = 0;
        }
        // Leading zeros are accepted: "08" parses to 8 and passes, while "0" or "17" fails.
        if (n < 1 || n > 16)
          setMessages(Local.getString("Only numbers between 1 and 16 allowed"),null);
      }
    }
    else
      setMessages(Local.getString("Must specify tab width"),null);

    // Stop at the first failure so that only the tab width message is shown; the wrap margin is
    // checked only once the tab width is valid.
    if (isValid() == false)
      return;

    // Wrap margin must be a number that fits in an int (0 means unlimited)
    String wrap = fWrapMargin.getText();
    // Unlike the tab width, any non-negative int is accepted here, including 0.
    if (wrap != null && wrap.length() != 0) {
      boolean numbers = true;
      for (int i = 0, n = wrap.length(); i < n; i++) {
        char ch = wrap.charAt(i);
        if (ch < '0' || ch > '9') {
          numbers = false;
          break;
        }
      }
      if (!numbers) {
        setMessages(Local.getString("Only digits allowed (0=unlimited)"),null);
        return;
      }
      boolean in_range = false;
      try {
        // The parsed value is only used to test the range: "2147483647" passes, while "2147483648"
        // throws and sets the too-large message.
        Integer.parseInt(wrap);
        in_range = true;
      } catch (NumberFormatException e) {
      }
      if (!in_range) {
        setMessages(Local.getString("Number too large (0=unlimited)"),null);
        return;
      }
    }
    else {
      setMessages(Local.getString("Must specify wrap margin"),null);
      return;
    }

  }


  /**
   * Called on entry to the page
   */
  private void initControls()
  {
    fTabWidth.setText(Integer.toString(fInitialWidth));
    // Selecting the whole text lets the user's first keystroke replace the value.
    fTabWidth.setSelection(0,fTabWidth.getText().length());

    fSpacesForTabs.setSelection(fInitialSpacesForTabs);
    
    fWrapMargin.setText(Integer.toString(fInitialMargin));
    fWrapMargin.setSelection(0,fWrapMargin.getText().length());

    fFlowLong.setSelection(fInitialFlowLong);
    
    fFormatPasteInsert.setSelection(fInitialFormatPaste);
  }

  /**
   * Called when the Defaults button is used
   */
  private void defaultControls()
  {
    // Reads the store's default values, not the current ones, and only changes the controls;
    // nothing is written to the store until performOk.
    IPreferenceStore store = getPreferenceStore();

    int width = store.getDefaultInt("com.ralnonor.xmleditor.tabwidth");
    fTabWidth.setText(Integer.toString(width));
    fTabWidth.setSelection(0,fTabWidth.getText().length());
      
    fSpacesForTabs.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.spaces"));
    
    int wrapmax = store.getDefaultInt("com.ralnonor.xmleditor.wrapmax");
    fWrapMargin.setText(Integer.toString(wrapmax));
    fWrapMargin.setSelection(0,fWrapMargin.getText().length());

    fFlowLong.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.flowlong"));

    fFormatPasteInsert.setSelection(store.getDefaultBoolean("com.ralnonor.xmleditor.formatpaste"));
  }

  //--------------------------- IWorkbenchPreferencePage API ---------------------------

  public void init(IWorkbench workbench)
  {
    // Binds the page to the plugin's store before reading, so defaultControls and performOk later
    // use the same store.
    setPreferenceStore(XMLPlugin.getDefault().getPreferenceStore());
    IPreferenceStore store = getPreferenceStore();

    fInitialWidth        = store.getInt("com.ralnonor.xmleditor.tabwidth");
    fInitialSpacesForTabs= store.getBoolean("com.ralnonor.xmleditor.spaces");
    fInitialMargin       = store.getInt("com.ralnonor.xmleditor.wrapmax");
    fInitialFlowLong     = store.getBoolean("com.ralnonor.xmleditor.flowlong");
    fInitialFormatPaste  = store.getBoolean("com.ralnonor.xmleditor.formatpaste");
  }

  public boolean performOk()
  {
    IPreferenceStore store = getPreferenceStore();

    // Integer.parseInt throws on text that validate rejects, so saving depends on both fields
    // holding values that passed validation.
    int width = Integer.parseInt(fTabWidth.getText());
    store.setValue("com.ralnonor.xmleditor.tabwidth",width);
    store.setValue("com.ralnonor.xmleditor.spaces",fSpacesForTabs.getSelection());
    
    width = Integer.parseInt(fWrapMargin.getText());
    store.setValue("com.ralnonor.xmleditor.wrapmax",width);
    
    store.setValue("com.ralnonor.xmleditor.flowlong",fFlowLong.getSelection());
    store.setValue("com.ralnonor.xmleditor.formatpaste",fFormatPasteInsert.getSelection());

    return super.performOk();
  }

  protected void performApply()
  {
  }

  protected void performDefaults()
  {
    defaultControls();
    // The controls are reset first, and then the base class handling runs.
    super.performDefaults();
  }

  public boolean performCancel()
  {
    // Puts back the values read in init; the setText calls fire the modify listener, so validate
    // runs again on the restored values.
    initControls();
    return super.performCancel();
  }
}
