/*
 * Editor action delegate that clears validation results for the active BaseEditor by creating an
 * XMLValidationShell on it and calling clear(false); with no BaseEditor active it does nothing,
 * and it ignores selection changes.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.validate.XMLValidationShell;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class XMLClearValidateAction implements IEditorActionDelegate {
  private BaseEditor fEditor;

  public XMLClearValidateAction() {
  }

  public void setActiveEditor(IAction action, IEditorPart targetEditor) {
    if(targetEditor instanceof BaseEditor) {
      fEditor = (BaseEditor) targetEditor;
    }
    else {
      fEditor = null;
    }
  }

  public void run(IAction action) {
    if(fEditor != null && fEditor instanceof BaseEditor) {
      XMLValidationShell validator = new XMLValidationShell(fEditor);
      validator.clear(false);
    }
  }

  public void selectionChanged(IAction action, ISelection selection) {
  }

  private static XMLClearValidateAction fDelegate;

  /**
   * Creates one shared instance on the first call and returns that same instance afterwards; it is
   * separate from any instance built through the public constructor.
   */
  public static XMLClearValidateAction getDelegate() {
    if(fDelegate == null) {
      fDelegate = new XMLClearValidateAction();
    }
    return fDelegate;
  }

}
