package com.ralnonor.xmleditor.actions;

import org.eclipse.jface.text.source.SourceViewer;

/**
 * Left adjust the XML source being edited if the
 * current selection spans onto multiple lines, otherwise
 * remove the last indent level at the current cursor position.
 */
public class XMLShiftLeftAction extends XMLShiftActionBase {

	/**
	 * Constructor.
	 */
	public XMLShiftLeftAction() {
		// With SHIFT_LEFT, run calls shiftLeft for multi-line selections and tabLeft otherwise.
		super(SourceViewer.SHIFT_LEFT);
	}

	private static XMLShiftLeftAction fAction;

	public static XMLShiftLeftAction getDelegate() {
		// One shared instance, created on the first call.
		if (fAction == null)
			fAction = new XMLShiftLeftAction();
		return (fAction);
	}
}
