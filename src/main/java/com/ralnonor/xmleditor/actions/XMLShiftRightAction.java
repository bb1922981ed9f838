package com.ralnonor.xmleditor.actions;

import org.eclipse.jface.text.source.SourceViewer;

/**
 * Right adjust the XML source being edited if the
 * current selection spans onto multiple lines, otherwise
 * add indent to cursor position.
 */
public class XMLShiftRightAction extends XMLShiftActionBase {

	/**
	 * Constructor.
	 */
	public XMLShiftRightAction() {
		// With SHIFT_RIGHT, run calls shiftRight for multi-line selections and tabRight otherwise.
		super(SourceViewer.SHIFT_RIGHT);
	}

	private static XMLShiftRightAction fAction;

	public static XMLShiftRightAction getDelegate() {
		// One shared instance, created on the first call.
		if (fAction == null)
			fAction = new XMLShiftRightAction();
		return (fAction);
	}
}
