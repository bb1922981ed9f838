/*
 * Editor action delegate that tracks the active BaseEditor and, on each selection change, enables
 * itself only for editor kinds 0, 2, 3 and 4.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.BaseEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class GenerateJavaAction implements IEditorActionDelegate {
	private BaseEditor fEditor;

	public GenerateJavaAction() {
	}

	/**
	 * Only records the editor; the enabled state is refreshed later in selectionChanged.
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (targetEditor instanceof BaseEditor) {
			fEditor= (BaseEditor) targetEditor;
		} else {
			fEditor= null;
		}
	}

	public void run(IAction action) {
		isEnabled();
	}

	/**
	 * Returns true if the active editor is of one of the supported editor kinds.
	 */
	private boolean isEnabled() {
		// A null editor short-circuits to false before any kind is queried.
		return fEditor!=null
		&&
			(fEditor.getEditorKind()==0
			||
			fEditor.getEditorKind()==3
			||
			fEditor.getEditorKind()==2
			||
			fEditor.getEditorKind()==4
			);
	}

	public void selectionChanged(IAction action, ISelection selection) {
		action.setEnabled(isEnabled());
	}
}
