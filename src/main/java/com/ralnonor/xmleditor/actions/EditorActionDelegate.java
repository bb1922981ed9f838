package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.BaseEditor;

import java.util.ArrayList;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorActionDelegate;

/**
 * Base for action delegates that act on the selection of a text editor,
 * rather than on the resource.
 */

public abstract class EditorActionDelegate implements IEditorActionDelegate
{

	/** Current action */
	private IAction fAction;
	/** A list of all action delegates */
	private static ArrayList fDelegates = new ArrayList();

	/** Constructor.  */
	public EditorActionDelegate()
	{
		// Every delegate registers itself on construction. Nothing here ever removes one, so each
		// stays referenced by the static list.
		addActionDelegate(this);
	}
	/** Add a single action to the list of delegates. */
	private static synchronized void addActionDelegate(EditorActionDelegate delegate)
	{
		fDelegates.add(delegate);
	}

	/** Set the editor action. */
	protected void setAction(IAction action)
	{
		fAction = action;
	}
	/** Get the editor action. */
	protected IAction getAction()
	{
		return fAction;
	}

	/** Enable/disable fAction */
	protected void setEnabled(IAction action, boolean enabled)
	{
		// Enabling also records the action, which is later handed back in selectionChanged.
		setAction(action);

		if (fAction != null) {
			fAction.setEnabled(enabled);
		}
	}

	/**
	 * Notify action delegates about the current selection of the specified editor.
	 */
	public static synchronized void selectionChanged(BaseEditor editor)
	{
		// Notify each action delegate about changes
		ISourceViewer viewer = editor.getViewer();
		// Without a viewer or document no delegate is notified.
		if (viewer == null) return;

		IDocument document = viewer.getDocument();
		if (document == null) return;

		Point point = viewer.getTextWidget().getSelectionRange();
		TextSelection selection = new TextSelection(document, point.x, point.y);

		int size = fDelegates.size();
		// Each delegate is given the editor before the selection, so its selectionChanged sees the
		// new editor.
		for (int i=0; i < size; i++) {
			EditorActionDelegate delegate = (EditorActionDelegate)fDelegates.get(i);
			delegate.setActiveEditor(delegate.getAction(), editor);
			delegate.selectionChanged(delegate.getAction(), selection);
		}
	}
}
