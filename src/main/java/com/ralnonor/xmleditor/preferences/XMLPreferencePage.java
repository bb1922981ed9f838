package com.ralnonor.xmleditor.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Top-level XML preference page with no controls of its own
 */
public class XMLPreferencePage extends ValidatingPreferencePage
{
  /**
   * Creates the controls
   * NOTE: called from base class
   * 
   * @param parent
   */
  protected Control createContents(Composite parent)
  {
    getPreferenceStore();

    // The grid layout is set, but no children are ever added, so the page shows empty.
    Composite container = new Composite(parent,SWT.NULL);
    GridLayout grid = new GridLayout();
    grid.numColumns = 2;
    grid.marginHeight = 5;
    grid.marginWidth = 0;
    container.setLayout(grid);

    return container;
  }
  
  protected void validate()
  {
    // There is nothing to check, so the page is always valid.
    setMessages(null,null);
  }

}
