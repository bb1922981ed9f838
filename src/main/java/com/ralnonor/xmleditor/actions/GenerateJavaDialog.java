/*
 * Dialog built on AbstractDialog that passes the parent shell, type and color through, and leaves
 * its body, validation and initialization hooks empty.
 */
package com.ralnonor.xmleditor.actions;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class GenerateJavaDialog extends AbstractDialog {

	public GenerateJavaDialog(Shell parentShell, String type, RGB color) {
		super(parentShell, type, color);
	}

	protected void createDialogBody(Composite body) {
	}

	protected void doValidate() {
	}

	protected void doInit() {
	}

}
