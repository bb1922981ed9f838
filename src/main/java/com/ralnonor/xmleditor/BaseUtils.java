package com.ralnonor.xmleditor;

import com.ralnonor.xmleditor.resources.XMLConstants;

import java.io.File;
import java.text.MessageFormat;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Editor-independent helpers. Save As lets the user choose between the
 * system's file dialog and the workspace's Save As dialog; the choice can
 * be remembered in the preferences.
 */
public class BaseUtils {

    /**
     * What BaseUtils needs from an editor.
     */
    public static abstract class EditorInfo {
        public abstract Shell getShell();

        public abstract IEditorInput getInput();

        public abstract IPreferenceStore getPreferenceStore();

        public abstract IDocumentProvider getDocumentProvider();

        public abstract void setInput(IEditorInput input);
    }

    private BaseUtils() {
    }

    /**
     * Saves the editor's document under a name the user chooses and makes
     * the saved file the editor's input. The monitor is set canceled when
     * the user cancels or the save fails.
     * 
     * @param monitor
     *            progress monitor, may be null
     * @param info
     *            the editor
     */
    public static void performSaveAs(IProgressMonitor monitor, EditorInfo info) {
        IDocumentProvider provider = info.getDocumentProvider();
        if (provider == null) // the editor has been closed
            return;
        Shell shell = info.getShell();
        IEditorInput input = info.getInput();
        IPreferenceStore store = info.getPreferenceStore();

        boolean system;
        // The system key is checked first, so when both keys are set the system dialog wins and
        // nothing is asked.
        if (store.getBoolean(XMLConstants.ID_ALWAYS_SHOW_SYSTEM_SAVE)) {
            system = true;
        } else if (store.getBoolean(XMLConstants.ID_ALWAYS_SHOW_WORKSPACE_SAVE)) {
            system = false;
        } else {
            ChooseDialog choose = new ChooseDialog(shell);
            if (choose.open() != Window.OK) {
                if (monitor != null)
                    monitor.setCanceled(true);
                return;
            }
            system = choose.fSystem;
            // The question only comes when both keys are false, so storing one of them leaves
            // exactly one set.
            if (choose.fRemember)
                store.setValue(system ? XMLConstants.ID_ALWAYS_SHOW_SYSTEM_SAVE
                        : XMLConstants.ID_ALWAYS_SHOW_WORKSPACE_SAVE, true);
        }

        // A null input from either dialog means the user backed out, and it ends like a cancel.
        IEditorInput newInput = system ? askSystemFile(shell, input) : askWorkspaceFile(shell, input);
        if (newInput == null) {
            if (monitor != null)
                monitor.setCanceled(true);
            return;
        }

        boolean success = false;
        try {
            // aboutToChange and the changed in finally always come in pairs, even when
            // saveDocument throws.
            provider.aboutToChange(newInput);
            // The document is taken from the old input and written to the new one. true overwrites
            // a file that exists; the system path has already asked the user about it.
            provider.saveDocument(monitor, newInput, provider.getDocument(input), true);
            success = true;
        } catch (CoreException x) {
            IStatus status = x.getStatus();
            // A canceled save shows no error dialog, but success stays false, so the monitor still
            // ends canceled.
            if (status == null || status.getSeverity() != IStatus.CANCEL)
                ErrorDialog.openError(shell, Messages.saveAsTitle, null, status);
        } finally {
            provider.changed(newInput);
            // The editor takes the new input only after the save completed.
            if (success)
                info.setInput(newInput);
        }
        // The caller sees a failed or canceled save as a canceled monitor.
        if (monitor != null)
            monitor.setCanceled(!success);
    }

    /**
     * Asks for a file in the file system; an existing file is overwritten
     * only if the user agrees.
     * 
     * @return the input for the file, or null when canceled
     */
    private static IEditorInput askSystemFile(Shell shell, IEditorInput input) {
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setText(Messages.saveAsTitle);
        // Only a path input sets the starting folder: /a/b/c.xml starts in /a/b.
        if (input instanceof IPathEditorInput) {
            IPath path = ((IPathEditorInput) input).getPath();
            dialog.setFilterPath(path.removeLastSegments(1).toOSString());
        }
        dialog.setFileName(input.getName());
        String path = dialog.open();
        if (path == null)
            return null;

        File file = new File(path);
        // Answering no to the overwrite question is treated as a cancel.
        if (file.exists()
                && !MessageDialog.openQuestion(shell, Messages.overwriteFileTitle,
                        MessageFormat.format(Messages.overwriteFile, new Object[] { path })))
            return null;

        // A file inside the workspace is saved as a workspace file.
        IFileStore fileStore = EFS.getLocalFileSystem().fromLocalFile(file);
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        // Several workspace files can map to one location, and the first one is used.
        IFile[] files = root.findFilesForLocationURI(fileStore.toURI());
        if (files.length > 0)
            return new FileEditorInput(files[0]);
        // A file outside the workspace gets a file store input instead.
        return new FileStoreEditorInput(fileStore);
    }

    /**
     * Asks for a file in the workspace.
     * 
     * @return the input for the file, or null when canceled
     */
    private static IEditorInput askWorkspaceFile(Shell shell, IEditorInput input) {
        SaveAsDialog dialog = new SaveAsDialog(shell);
        // A workspace file preselects its folder and name. Any other input only suggests its name.
        if (input instanceof IFileEditorInput)
            dialog.setOriginalFile(((IFileEditorInput) input).getFile());
        else
            dialog.setOriginalName(input.getName());
        dialog.create();
        if (dialog.open() != Window.OK)
            return null;
        IPath path = dialog.getResult();
        // A null result is handled like a cancel.
        if (path == null)
            return null;
        // getFile gives a handle, and the file need not exist yet.
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
        return new FileEditorInput(file);
    }

    /**
     * Asks which Save As dialog to use, and whether to remember the choice.
     */
    private static class ChooseDialog extends Dialog {
        /**
         * The fields start at what the dialog first shows. They change only in okPressed, so after
         * a cancel they hold these defaults.
         */
        boolean fSystem = true;
        boolean fRemember;
        private Button fSystemButton;
        private Button fRememberButton;

        ChooseDialog(Shell shell) {
            super(shell);
        }

        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText(Messages.chooseDialogTitle);
        }

        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            fSystemButton = new Button(area, SWT.RADIO);
            fSystemButton.setText(Messages.useSystemLabel);
            fSystemButton.setSelection(true);
            // The workspace button is not kept: radios in one parent exclude each other, so an
            // unselected system button means workspace.
            Button workspace = new Button(area, SWT.RADIO);
            workspace.setText(Messages.useWorkspaceLabel);
            fRememberButton = new Button(area, SWT.CHECK);
            fRememberButton.setText(Messages.dontAskAgain);
            return area;
        }

        protected void createButtonsForButtonBar(Composite parent) {
            // OK is the default button.
            createButton(parent, IDialogConstants.OK_ID, Messages.OK, true);
            createButton(parent, IDialogConstants.CANCEL_ID, Messages.Cancel, false);
        }

        protected void okPressed() {
            // The selections are copied before super.okPressed closes the dialog, because the
            // buttons cannot be read once it is closed.
            fSystem = fSystemButton.getSelection();
            fRemember = fRememberButton.getSelection();
            super.okPressed();
        }
    }
}
