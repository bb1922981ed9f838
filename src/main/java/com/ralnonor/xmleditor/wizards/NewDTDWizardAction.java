/*
 * Action that opens a NewDTDWizard, labelled with the localized "NewDTDWizard.desc" string.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;

import org.eclipse.ui.INewWizard;

public class NewDTDWizardAction extends WizardAction {
	public NewDTDWizardAction() {
		super(false);
	}
	protected INewWizard createWizard() {
		return new NewDTDWizard();
	}
	protected String getText() {
		return Local.getString("NewDTDWizard.desc");
	}
 }
