/*
 * Menu action that builds a NewXMLWizard on demand and gives it a localized label.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;

import org.eclipse.ui.INewWizard;

public class NewXMLWizardAction extends WizardAction {

	public NewXMLWizardAction()
	{
	    super(false);
	}
	
	protected INewWizard createWizard()
	{
	    return new NewXMLWizard();
	}

	protected String getText() { return Local.getString("NewXMLWizard.desc"); }
}
