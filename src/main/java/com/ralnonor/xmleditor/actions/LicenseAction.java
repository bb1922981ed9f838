/*
 * Editor action that opens the license dialog over the active workbench window; it ignores the
 * editor and the selection.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.XMLPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;

// Shows the license dialog
public class LicenseAction extends EditorActionDelegate {
    public LicenseAction() {
    }

    public void setActiveEditor (IAction action, IEditorPart targetEditor) {
    }

    /**
     * The dialog opens on the active window's shell, so an editor need not be open.
     */
    public void run (IAction action) {
        LicenseDialog dlg = new LicenseDialog
                (XMLPlugin
                 .getDefault()
                 .getWorkbench()
                 .getActiveWorkbenchWindow()
                 .getShell());
        dlg.show();
    }

    public void selectionChanged (IAction a, ISelection s) {
    }
}
