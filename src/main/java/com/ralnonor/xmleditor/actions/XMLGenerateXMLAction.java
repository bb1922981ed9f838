/*
 * Enables and runs a GenerateXMLAction for the active editor when it is a BaseEditor of a
 * supported kind. setActiveEditor and selectionChanged both recompute enablement through
 * isEnabled, and run checks it again before building a new GenerateXMLAction for the stored
 * editor.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.BaseEditor;
import com.ralnonor.xmleditor.Config;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Runs GenerateXMLAction for the active editor when its kind is supported.
 */
public class XMLGenerateXMLAction
    implements IEditorActionDelegate
{
    private BaseEditor fEditor;

    /* (non-Javadoc)
     * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
     */
    public void setActiveEditor(IAction action, IEditorPart targetEditor)
    {
        if (targetEditor instanceof BaseEditor)
            fEditor = (BaseEditor) targetEditor;
        else
            fEditor = null;

        // Enablement is refreshed here as well as on selection change, so switching editors
        // updates the action at once.
        action.setEnabled(isEnabled());
    }

    private boolean isEnabled()
    {
        // False when Config.pro() is false or the active part is not a BaseEditor; otherwise only
        // kinds 1 to 4 qualify, so kind 0 gives false.
        if (!Config.pro() || fEditor == null)
            return false;

        int kind = fEditor.getEditorKind();
        return (
            kind == 1 ||
            kind == 4 ||
            kind == 2 ||
            kind == 3
        );
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action)
    {
        // Rechecked because the editor or configuration may have changed since enablement was last
        // set.
        if (!isEnabled())
            return;

        GenerateXMLAction generate = new GenerateXMLAction(fEditor);
        generate.run();
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection)
    {
        action.setEnabled(isEnabled());
    }
}
