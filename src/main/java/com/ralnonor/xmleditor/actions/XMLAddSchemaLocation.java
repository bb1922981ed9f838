/*
 * Editor action delegate that runs the active XMLEditor's add-schema-location action, accepting
 * only editors whose getEditorKind() is 0. The action is enabled while noSchemaLocation() holds,
 * checked again on each editor switch and each selection change.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.XMLEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class XMLAddSchemaLocation implements IEditorActionDelegate {

    private XMLEditor fEditor;

    public XMLAddSchemaLocation() {
    }

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        if (targetEditor instanceof XMLEditor) {
            XMLEditor editor = (XMLEditor)targetEditor;
            if (editor.getEditorKind() == 0) {
                fEditor = editor;
            }
            else
                fEditor = null;
        }
        else    
            fEditor = null;
        // For an ineligible editor the enabled state is left unchanged here and run does nothing.
        if (fEditor != null)
            action.setEnabled(fEditor.noSchemaLocation());
            
    } 

    public void run(IAction action) {
        if (fEditor == null)
            return;
        // The action itself comes from the editor, which does the actual insertion.
        IAction actx = (IAction) fEditor.getAddSchemaLocationAction();
        actx.run();
    }

    /**
     * With no eligible editor the enabled state is not touched.
     */
    public void selectionChanged(IAction action, ISelection selection) {
        if (fEditor == null)
            return;
        action.setEnabled(fEditor.noSchemaLocation());
    }

 }
