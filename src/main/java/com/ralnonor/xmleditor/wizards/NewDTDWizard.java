/*
 * Wizard that creates a ".dtd" file from "newdtd.template" and adds a page for the XML
 * declaration, the encoding and the template-file choice. WizardUtils.getDialogSettings fills the
 * starting values from the fParams table, and the same table is used when they are saved on
 * finish.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public class NewDTDWizard extends FileCreationWizard {

	private NewDTDFileParametersPage fParamPage;

	public NewDTDWizard() {
	    super(Local.getString("New DTD"), "newdtd.template", ".dtd");
	}

	public void addPages() {
		super.addPages();
		// Passes fVariables to the page, which edits it in place.
		fParamPage = new NewDTDFileParametersPage(this, "params", fVariables);
		fParamPage.setTitle(Local.getString("Encoding Declaration"));
		addPage(fParamPage);
	}

    public void init(IWorkbench workbench, IStructuredSelection selection) {
        super.init(workbench, selection);
        setWindowTitle(Local.getString("New DTD"));
    }

    protected void initVariables() {
    	WizardUtils.getDialogSettings(fVariables, fParams);
    }

    protected Object[] getParams() {
    	return fParams;
    }

	/**
	 * Groups of four: a "dtd."-prefixed key, the variables key the page uses, the value type and a
	 * default.
	 */
	private static final Object[] fParams = {
		"dtd.encoding", "encoding", String.class, "UTF-8",
		"dtd.xmlon", "xmlon", Boolean.class, Boolean.TRUE,
		"dtd.usefile", "usefile", Boolean.class, Boolean.FALSE,
		"dtd.file", "file", String.class, "",
    };
 }
