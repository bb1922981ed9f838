/*
 * Base for wizard option pages that edit the wizard's shared variables. Each time the page is
 * shown, setVisible points every registered Browse listener at the folder picked on the main page.
 * It then copies the variables into the widgets through doSetFromVariables and runs doValidate,
 * which reads the widgets back and sets messages. The fInValidate flag keeps widget change
 * listeners, which call validate, from running while widgets are being filled or while a
 * validation is already in progress. On the first showing an error is shown only as a plain
 * message, so an untouched page does not open in an error state.
 */
package com.ralnonor.xmleditor.wizards;

import com.ralnonor.util.Local;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class FileParametersPage extends WizardPage {

	private FileCreationWizard fWizard;
	private ArrayList fBrowseListeners;
	/**
	 * True while widgets are being filled or validated; validate returns at once when it is set.
	 */
	private boolean fInValidate;
	/**
	 * Cleared after the page first becomes visible.
	 */
	private boolean fFirstTime;

	public FileParametersPage(FileCreationWizard wizard, String pageName) {
		super(pageName);
		fFirstTime = true;
		fWizard = wizard;
	}

	public FileParametersPage(FileCreationWizard wizard, String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
		fFirstTime = true;
		fWizard = wizard;
	}

	public abstract void createControl(Composite parent);

	public boolean isExistingFile(String path) {
		// The path is checked relative to the folder chosen on the main page, read at call time.
		return WizardUtils.isExistingFile(fWizard.getContainerFullPath(), path);
	}

	/**
	 * An empty path is reported first, then a missing file; otherwise both messages clear. For
	 * label "Schema", an empty path gives "Schema file path must be specified".
	 */
	protected void validateFile(String path, String label) {
		if (path.length() == 0) {
			setMessages(Local.format("{0} file path must be specified", label), null);
		} else if (!isExistingFile(path)) {
			setMessages(Local.format("{0} file does not exist", label), null);
		} else {
			setMessages(null, null);
		}
	}

    protected void validateFile(String path) {
    	if (path.length() == 0) {
    		setMessages(Local.getString("File path must be specified"), null);
    	} else if (!isExistingFile(path)) {
    		setMessages(Local.getString("File does not exist"), null);
    	} else {
    		setMessages(null, null);
    	}
    }

    /**
     * Either argument may be null to clear that slot.
     */
    protected void setMessages(String errorMessage, String message) {
    	setMessage(message);
    	setErrorMessage(errorMessage);
    }

    /**
     * Moves the current error text into the plain message slot and clears the error, so the text
     * stays visible but no longer shows as an error.
     */
    protected void downgradeMessages() {
    	setMessages(null, getErrorMessage());
    }

	/**
	 * Adds an invisible label spanning hspan grid columns; its single-space text gives the row a
	 * line's height, which leaves a blank gap between groups.
	 */
	public static void insertSpacer(Composite control, int hspan) {
		Label spacer = new Label(control, SWT.LEFT);
		GridData gd = new GridData();
		gd.horizontalSpan = hspan;
		spacer.setLayoutData(gd);
		spacer.setText(" ");
		spacer.setVisible(false);
	}

	public FileCreationWizard getFileCreationWizard() {
		return fWizard;
	}

	public IFile getNewFile() {
		return fWizard.getNewFile();
	}

	public IPath getNewFilePath() {
		return fWizard.getNewFilePath();
	}

	/**
	 * Keeps every listener it hands out, so setVisible can later tell each one which container to
	 * browse from.
	 */
	protected SelectionListener getBrowseButtonListener(Text text, boolean fileChooser) {
		SelectionListener listener = new WizardUtils.BrowseButtonListener(text, getShell(), fileChooser);
		if (fBrowseListeners == null) {
			fBrowseListeners = new ArrayList(1);
		}
		fBrowseListeners.add(listener);
		return listener;
	}

	public void setVisible(boolean visible) {
		if (visible) {
			IPath chosenFolder = fWizard.getContainerFullPath();
			if (fBrowseListeners != null) {
				int count = fBrowseListeners.size();
				for (int i = 0; i < count; i++) {
					WizardUtils.BrowseButtonListener l = (WizardUtils.BrowseButtonListener) fBrowseListeners.get(i);
					l.setContainer(chosenFolder);
				}
			}
			// The widgets are filled first and then validated, because validate reads the widgets
			// and must see the stored values.
			setFromVariables();
			validate();
			if (fFirstTime) {
				downgradeMessages();
				fFirstTime = false;
			}
		}
		super.setVisible(visible);
	}

	protected void setFromVariables() {
		fInValidate = true;
		// The finally block clears the flag even if a subclass throws; otherwise validation would
		// stay switched off.
		try {
			doSetFromVariables();
		} finally {
			fInValidate = false;
		}
	}

	protected abstract void doSetFromVariables();

	protected void validate() {
		if (fInValidate) {
			return;
		}
		fInValidate = true;
		try {
			// Clears old messages before doValidate, so only what this pass sets remains.
			setMessages(null, null);
			doValidate();
		} finally {
			fInValidate = false;
		}
	}

	protected abstract void doValidate();
}
