/*
 * Thin static wrappers over the workbench's IDE and page calls for jumping to markers and opening
 * editors.
 */
package com.ralnonor.xmleditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Helpers for going to markers and opening editors.
 */
public class MigrationUtils {

    public static void gotoMarker(IEditorPart editor, IMarker marker) {
        IDE.gotoMarker(editor, marker);
    }

    /**
     * Opens without activating the editor; a PartInitException is logged rather than thrown.
     */
    public static void openEditor(IWorkbenchPage page, IMarker marker) {
        try {
            IDE.openEditor(page, marker,false);
        }
        catch (PartInitException e) {
            XMLPlugin.log(e);
        }
    }

    /**
     * Opens and activates the editor chosen for the file; failures propagate to the caller.
     */
    public static IEditorPart openEditor(IWorkbenchPage page, IFile file) throws PartInitException {
        return IDE.openEditor(page, (IFile) file, true);
    }

    /**
     * Uses the given editor id instead of the one the workbench would pick for the file.
     */
    public static IEditorPart openEditor(IWorkbenchPage page, IFile file, String editorId) throws PartInitException {
        IEditorInput input = new FileEditorInput(file);
        return page.openEditor(input, editorId);
    }
}
