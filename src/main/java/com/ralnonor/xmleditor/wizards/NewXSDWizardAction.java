/*
 * Action that opens the new-schema wizard, passing true to WizardAction and taking its label from
 * a localized key.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;

import org.eclipse.ui.INewWizard;

public class NewXSDWizardAction extends WizardAction {

    public NewXSDWizardAction() {
        super(true);
    }

    protected INewWizard createWizard() {
        return new NewXSDWizard();
    }
    
    protected String getText() {
        return Local.getString("NewXSDWizard.desc");
    }

}
