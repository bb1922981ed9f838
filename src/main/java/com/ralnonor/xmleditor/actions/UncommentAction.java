/*
 * Editor action delegate that calls uncomment() on the active XML editor; it is enabled only while
 * that editor reports canUncomment(), and with no XMLEditor active it is disabled and run does
 * nothing.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.XMLEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;

public class UncommentAction extends EditorActionDelegate {
    
    private XMLEditor fEditor;

    /**
     * Any editor that is not an XMLEditor clears fEditor, which later disables the action.
     */
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        if (targetEditor instanceof XMLEditor)
            fEditor = (XMLEditor)targetEditor;
        else    
            fEditor = null;
} 

    public void run(IAction action) {
        if (fEditor == null)
            return;
        fEditor.uncomment();
    }

    public void selectionChanged(IAction action, ISelection selection) {
        if (fEditor != null) {
            boolean enabled = fEditor.canUncomment();
            setEnabled(action, enabled);
        }
        else {
            setEnabled(action, false);
        }        
    }

}
