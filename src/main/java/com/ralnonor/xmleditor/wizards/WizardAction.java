/*
 * Base workbench-window action that opens a new-file wizard built by a subclass. selectionChanged
 * keeps the current structured selection and enables the action only when there is one. run then
 * does one of two things. For an action flagged as PRO on an install without a PRO license, it
 * shows a reminder and prompts for a license. Otherwise it initialises the wizard with the
 * workbench and that selection and shows it in a WizardDialog. init must supply the window before
 * selections are resolved, since the editor fallback reads its active page.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.xmleditor.Config;
import com.ralnonor.xmleditor.actions.OkDialog;
import com.ralnonor.xmleditor.actions.VersionAction;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public abstract class WizardAction implements IWorkbenchWindowActionDelegate {
  private IWorkbenchWindow      fWindow;
  private IStructuredSelection  fSelection;
  /**
   * True when the wizard needs a PRO license; it is checked against Config.pro() on each run.
   */
  private boolean               fPro;
  
  public WizardAction(boolean pro) {
    fPro = pro;
  }

  public void dispose() {
    fWindow = null;
    fSelection = null;
  }

  public void init(IWorkbenchWindow window) {
    fWindow = window;
  }

  public void run(IAction action) {
    if (fSelection == null) {
      return;
    }
    if (fPro && !Config.pro()) {
      OkDialog dialog = new OkDialog("License Reminder", "Sorry, this feature requires a PRO license.");
      dialog.open();
      VersionAction.promptForLicense();
    }
    else {
      INewWizard wizard = createWizard();
      wizard.init(fWindow.getWorkbench(), fSelection);
      // create builds the dialog's controls before open shows it.
      WizardDialog dialog = new WizardDialog(fWindow.getShell(), wizard);
      dialog.create();
      dialog.open();
    }
  }

  public void selectionChanged(IAction action, ISelection selection) {
    fSelection = getStructuredSelection(selection);
    action.setEnabled(fSelection != null);
  }
  
  /**
   * A non-structured selection, such as text in an editor, is replaced by a one-element selection
   * holding the active editor's file. The result is null when there is no active editor or its
   * input is not a file.
   */
  protected IStructuredSelection getStructuredSelection(ISelection selection) {
    IStructuredSelection structuredSelection = null;
    if (selection instanceof IStructuredSelection) {
      structuredSelection = (IStructuredSelection) selection;
    }
    else {
      IWorkbenchPage wpage = fWindow.getActivePage();
      IEditorPart epart = wpage.getActiveEditor();
      if (epart != null) {
        IEditorInput input = epart.getEditorInput();
        if (input instanceof IFileEditorInput) {
          List<IFile> list = new LinkedList<IFile>();
          list.add(((IFileEditorInput) input).getFile());
          structuredSelection = new StructuredSelection(list);
         }
      }
    }
    return structuredSelection;
  }
  
  protected abstract INewWizard createWizard();

  protected abstract String getText();
}
