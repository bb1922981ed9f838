/*
 * Runs validation of the active editor's content by handing the editor to a fresh
 * XMLValidationShell and calling validate. Nothing happens unless setActiveEditor last received a
 * BaseEditor.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.validate.XMLValidationShell;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class XMLValidateAction implements IEditorActionDelegate {

	private BaseEditor fEditor;

	/**
	 * Constructor.
	 */
	public XMLValidateAction() {
	}

	/**
	 * @see IEditorActionDelegate#setActiveEditor(IAction, IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (targetEditor instanceof BaseEditor)
			fEditor = (BaseEditor) targetEditor;
		else
			fEditor = null;
	}


	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		if (fEditor != null) {
			// A new shell is built on each run, so no validation state carries over between runs.
			XMLValidationShell validationShell = new XMLValidationShell(fEditor);
			validationShell.validate();
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * Shared instance returned by getDelegate, created on its first call and reused after that.
	 */
	private static XMLValidateAction fDelegate;

	/**
	 * Returns the delegate instance to ensure singularity.
	 */
	public static XMLValidateAction getDelegate() {
		if (fDelegate == null)
			fDelegate = new XMLValidateAction();
		return (fDelegate);
	}
}
