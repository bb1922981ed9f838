/*
 * Picks between shifting whole lines and tabbing at the caret, depending on whether the selection
 * crosses a line boundary. The operation code fixed at construction chooses the direction, and
 * setActiveEditor must have stored a BaseEditor before run or selectionChanged does anything.
 * isEnabled is a hook called from selectionChanged, so a subclass can narrow enablement after the
 * read-only check.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xml.parsers.IErrorHandler;
import com.ralnonor.xmleditor.BaseEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditorExtension;

/**
 * Base for both left and right adjust actions.
 */
public class XMLShiftActionBase implements IEditorActionDelegate, IErrorHandler {

	/**
	 * Only SourceViewer.SHIFT_RIGHT or SHIFT_LEFT trigger an edit in run; any other value makes
	 * run do nothing.
	 */
	private int fOperationCode;

	private BaseEditor fEditor;

	/**
	 * Constructor.
	 * 
	 * @param operationCode org.eclipse.jface.text.source.SourceViewer.SHIFT_RIGHT or SHIFT_LEFT
	 */
	public XMLShiftActionBase(int operationCode) {
		fOperationCode = operationCode;
	}

	/**
	 * @see IEditorActionDelegate#setActiveEditor(IAction, IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (targetEditor instanceof BaseEditor)
			fEditor = (BaseEditor) targetEditor;
		else
			fEditor = null;
	}

	/**
	 * @see IErrorHandler#error(String)
	 */
	public boolean error(String message) {
		return false;
	}


	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		if (fEditor == null)
			return;
		int operationCode = fOperationCode;
		// A selection spanning lines shifts every covered line; otherwise the edit applies at the
		// cursor only.
		if (isMultiLineSelection()) {
			if (operationCode == SourceViewer.SHIFT_RIGHT) {
				fEditor.shiftRight();
			} else if (operationCode == SourceViewer.SHIFT_LEFT) {
				fEditor.shiftLeft();
			}
		} else {
			if (operationCode == SourceViewer.SHIFT_RIGHT) {
				fEditor.tabRight();
			} else if (operationCode == SourceViewer.SHIFT_LEFT) {
				fEditor.tabLeft();
			}
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		boolean enabled = false;
		if (fEditor != null) {
			if (fEditor instanceof ITextEditorExtension) {
				ITextEditorExtension textEditorExtension = (ITextEditorExtension) fEditor;
				// A read-only input always disables the action, whatever isEnabled returns.
				enabled = !textEditorExtension.isEditorInputReadOnly();
				enabled = isEnabled(enabled);
			}
		}
		action.setEnabled(enabled);
	}

	public boolean isEnabled(boolean enabled) {
		return enabled;
	}

	public boolean isMultiLineSelection() {
		if (fEditor != null) {
			ISourceViewer sourceViewer = fEditor.getViewer();
			if (sourceViewer != null) {
				StyledText styledText = sourceViewer.getTextWidget();
				IDocument doc = sourceViewer.getDocument();
				if (styledText != null && doc != null) {
					// The Point holds the selection offset in x and its length in y.
					return isMultiLineSelection(styledText.getSelectionRange(), doc);
				}
			}
		}
		return false;
	}

	private boolean isMultiLineSelection(Point selection, IDocument doc) {
		try {
			int line1 = doc.getLineOfOffset(selection.x);
			// The end offset is included, so offset 10 with length 5 on a line ending at 12
			// compares the line of 10 with the line of 15 and counts as multi-line.
			int line2 = doc.getLineOfOffset(selection.x + selection.y);
			return line1 != line2;
		} catch (BadLocationException x) {
		}
		// An offset outside the document is reported as a single-line selection.
		return false;
	}
}
