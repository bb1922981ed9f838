/*
 * Editor action that joins elements in the active XML editor; it is enabled only while that editor
 * reports a joinable element name.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.XMLEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;

/**
 * Joins elements in the active XML editor.
 */
public class JoinAction extends EditorActionDelegate {
    private XMLEditor fEditor;

    public void setActiveEditor (IAction action, 
                                  IEditorPart targetEditor) {
        // Any editor that is not an XMLEditor clears the target, which disables the action.
        if ( targetEditor instanceof XMLEditor )
            fEditor = (XMLEditor) targetEditor;
        else
            fEditor = null;
    }

    public void run (IAction action) {
        if ( fEditor != null )
            fEditor.joinElements();
    }

    public void selectionChanged (IAction a, ISelection s) {
        setEnabled( a, fEditor!=null && fEditor.joinableElementName()!=null );
    }
}
