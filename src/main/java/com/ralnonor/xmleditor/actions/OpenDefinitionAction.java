/*
 * Editor action delegate that calls openDefinition on the active editor when that editor is a
 * BaseEditor. setActiveEditor records the editor or null, and both it and selectionChanged enable
 * the action exactly when an editor is recorded; run does nothing otherwise.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.BaseEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;

public class OpenDefinitionAction extends EditorActionDelegate {

  private BaseEditor fEditor;

  public void setActiveEditor(IAction action, IEditorPart targetEditor) {
    if (targetEditor instanceof BaseEditor)
      fEditor = (BaseEditor)targetEditor;
    else
      fEditor = null;
    setEnabled(action, this.isEnabled());
  }

  private boolean isEnabled() {
    if (fEditor != null)
      return true;
    return false;
  }

  public void run(IAction action) {
    if (fEditor != null)
      fEditor.openDefinition();
  }

  public void selectionChanged(IAction action, ISelection selection) {
    setEnabled(action, isEnabled());
  }
}
