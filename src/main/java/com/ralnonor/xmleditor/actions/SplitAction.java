/*
 * Editor action that splits the current element in an XMLEditor. It tracks the active editor,
 * clearing it for any other kind of editor, and is enabled only while that editor reports a
 * splittable element name.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.XMLEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;

public class SplitAction extends EditorActionDelegate {
    
	private XMLEditor fEditor;

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (targetEditor instanceof XMLEditor) {
			fEditor = (XMLEditor) targetEditor;
		} else {
			fEditor = null;
		}
	}

	public void run(IAction action) {
		if (fEditor != null) {
			fEditor.splitElement();
		}
	}
    
	public void selectionChanged(IAction action, ISelection selection) {
		setEnabled(action, (fEditor != null && fEditor.splittableElementName() != null));
	}
}
