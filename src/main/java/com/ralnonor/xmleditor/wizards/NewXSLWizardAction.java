/*
 * Action whose createWizard opens a new XSLT stylesheet wizard, labelled with the localized
 * NewXSLWizard.desc text.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;

import org.eclipse.ui.INewWizard;

public class NewXSLWizardAction extends WizardAction
{
  public NewXSLWizardAction()
  {
    super(true);
  }
  
  protected INewWizard createWizard()
  {
    return new NewXSLWizard();
  }
  
  protected String getText()
  {
    return Local.getString("NewXSLWizard.desc");
  }
}
