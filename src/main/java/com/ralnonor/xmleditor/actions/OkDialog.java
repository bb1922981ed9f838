/*
 * Shows a modal message with a single button, parented on the active workbench window's shell;
 * show builds and opens it in one call.
 */
package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.XMLPlugin;

import org.eclipse.jface.dialogs.MessageDialog;

public class OkDialog extends MessageDialog {

  public static void show(String title, String message) {
    new OkDialog(title, message).open();
  }

  public OkDialog(String title, String message) {
    super(XMLPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
        title, null, message, NONE, new String[] { "" }, 0);
  }
}
