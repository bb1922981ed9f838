/*
 * Wizard that creates a new .xsd file from a named template, using two parameter pages that share
 * one variables map. fParams lists each template parameter with its map key, type and default, and
 * initVariables fills the map from it through WizardUtils before the pages use it.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public class NewXSDWizard extends FileCreationWizard {

	/**
	 * Flat array read four entries at a time: parameter name, map key, value type, default; six
	 * parameters make 24 entries.
	 */
	private static final Object[] fParams = {
	// PARAM, KEY, TYPE, DEFAULT VALUE
			"xsd.tns", "tns", Boolean.class,
			Boolean.FALSE, 
			"xsd.ns", "ns", String.class,
			"",
			"xsd.usefile", "usefile", Boolean.class,
			Boolean.FALSE,
			"xsd.file", "file", String.class, "",
			"xsd.xmlon", "xmlon", Boolean.class,
			Boolean.TRUE,
			"xsd.encoding", "encoding", String.class,
			"UTF-8" };

	public NewXSDWizard() {
		// Passes the file-name prompt, the template resource name and the file extension to
		// FileCreationWizard.
		super(Local.getString("New schema name:"), "newxsd.template",
				".xsd");
	}

	/**
	 * Both pages get the same fVariables map; the namespace page is added first, so getNextPage
	 * leads from it to the declaration page.
	 */
	public void addPages() {
		super.addPages();

		NewXSDFileParametersPage1 page = new NewXSDFileParametersPage1(this,
				"params", fVariables, Local
						.getString("Target namespace:"));
		page.setTitle(Local.getString("XML Schema Initial Values"));
		addPage(page);

		NewXSDFileParametersPage2 page2 = new NewXSDFileParametersPage2(this,
				"params", fVariables);
		page2.setTitle(Local.getString("XML Declaration"));
		addPage(page2);

	}

	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		super.init(workbench, currentSelection);
		setWindowTitle(Local.getString("New XML Schema"));
	}

	protected Object[] getParams() {
		return fParams;
	}

	protected void initVariables() {
		WizardUtils.getDialogSettings(fVariables, fParams);
	}

}
