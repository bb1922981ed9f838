/*
 * Exposes the transform as an editor action that is enabled only while the active editor reports
 * kind 6, which it keeps as an XSLEditor. setActiveEditor stores or clears that editor and sets
 * enablement, selectionChanged reapplies the same enablement, and run builds a TransformAction on
 * the stored editor.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.XSLEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class TransformActionDelegate implements IEditorActionDelegate
{
	/**
	 * @see IEditorActionDelegate#setActiveEditor(IAction, IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor)
	{
		// Editor kind 6 is an XSLT editor.
		if (targetEditor instanceof BaseEditor
			&& ((BaseEditor)targetEditor).getEditorKind() == 6)
		{
			fEditor = (XSLEditor) targetEditor;
		}
		else {
			// Any other editor, or a null part, clears the field so run does nothing.
			fEditor = null;
		}

		action.setEnabled(fEditor != null);
	}
	
	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action)
	{
		if (fEditor == null) {
			return;
		}
		
		// A new action is built on every run and only its run method is used.
		TransformAction transformAction =
			new TransformAction(fEditor);
		
		transformAction.run();
	}
	
	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		// Enablement comes only from the editor stored by setActiveEditor; the selection itself is
		// ignored.
		action.setEnabled(fEditor != null);
	}

	/**
	 * The editor this action applies to.
	 */
	private XSLEditor fEditor;
}
