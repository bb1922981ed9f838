/*
 * Base for new-file wizards: a subclass supplies a description, a template name, an extension and
 * a parameter table through getParams. The workbench calls init, which stores the selection and
 * lets the subclass fill the shared fVariables map. addPages then builds the folder-and-name page
 * from that stored selection, so init must come first. Subclass pages read and write the same map.
 * On finish the map is saved as dialog settings and handed to the main page, which creates the
 * file at its container plus its final file name.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;
import com.ralnonor.xmleditor.XMLPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public abstract class FileCreationWizard extends Wizard implements INewWizard {

	protected IWorkbench fWorkbench;
	protected IStructuredSelection fSelection;
	protected NewXMLFileCreationPage fMainPage;
	/**
	 * Key-to-value settings shared by every page; created in the constructor so initVariables can
	 * fill it before any page exists.
	 */
	protected HashMap fVariables;

	private String fDesc;
	private String fTemplate;
	private String fExtension;

    protected FileCreationWizard(String description, String template, String extension) {
    	fVariables = new HashMap();
    	fDesc = description;
    	fTemplate = template;
    	fExtension = extension;
    }

    public void init(IWorkbench workbench, IStructuredSelection selection) {
    	this.fWorkbench = workbench;
    	this.fSelection = selection;
    	initVariables();
    }

    public IPath getContainerFullPath() {
    	return fMainPage.getContainerFullPath();
    }

    /**
     * Called from init, before addPages, to load starting values into fVariables.
     */
    protected abstract void initVariables();
    protected abstract Object[] getParams();

    /**
     * Hook run after a successful finish with the created file; empty here.
     */
    protected void setProperties(Map variables, IFile file) {
    }

    public void addPages() {
		super.addPages();
		fMainPage = new NewXMLFileCreationPage("main", fSelection, fTemplate, fDesc, fExtension);
		fMainPage.setTitle(Local.getString("Folder and File Name"));
		addPage(fMainPage);
    }

    /**
     * Settings are saved before the file is created, so choices persist even if creation then
     * fails. Properties are applied only when the main page reports success, then the new file
     * opens in its default editor.
     */
    public boolean performFinish() {
    	WizardUtils.putDialogSettings(fVariables, getParams());
		if (fMainPage.finish(fVariables)) {
			setProperties(fVariables, getNewFile());
			try {
				IDE.openEditor(fWorkbench.getActiveWorkbenchWindow().getActivePage(), getNewFile());
			}
			catch (PartInitException e) {
				XMLPlugin.log(e);
			}
			return true;
		}
		return false;
    }

    public IFile getNewFile() {
		// Joins the main page's container with its final file name and resolves the result against
		// the workspace root.
		IPath path = getContainerFullPath().append(fMainPage.getFinalFileName());
		IWorkspaceRoot root = XMLPlugin.getWorkspace().getRoot();
		return root.getFile(path);
    }

    public IPath getNewFilePath() {
		return getContainerFullPath().append(fMainPage.getFinalFileName());
    }
}
