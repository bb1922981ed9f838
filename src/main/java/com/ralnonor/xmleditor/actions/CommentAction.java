/*
 * Editor action that comments text in the active XMLEditor. setActiveEditor keeps the editor only
 * when it is an XMLEditor. Each selection change enables the action only if that editor reports
 * canComment, and run does nothing without an editor.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.XMLEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;

public class CommentAction extends EditorActionDelegate {
    private XMLEditor fEditor;
    
    public void setActiveEditor( IAction action, IEditorPart part ) {
        if ( part instanceof XMLEditor ) {
            fEditor = (XMLEditor) part;
        } else {
            fEditor = null;
        }
    }

    public void run( IAction action ) {
        if ( fEditor != null ) {
            fEditor.comment();
        }
    }

    public void selectionChanged( IAction action, ISelection selection ) {    
        setEnabled( action, fEditor != null && fEditor.canComment() );        
    }
}
