package com.ralnonor.xmleditor.actions;

import com.ralnonor.xmleditor.XMLPlugin;

/**
 * Licence prompt for the features that need a PRO licence.
 */
public class VersionAction {

    /**
     * Asks the user for a licence key through the licence dialog, opened over the active
     * workbench window's shell as LicenseAction does.
     */
    public static void promptForLicense() {
        // The callers close the PRO editor or skip the wizard once this returns, so a dialog
        // that fails is logged rather than thrown past them.
        try {
            // Any RuntimeException here is caught below and logged. That includes a
            // NullPointerException when there is no active workbench window.
            LicenseDialog dlg = new LicenseDialog
                    (XMLPlugin
                     .getDefault()
                     .getWorkbench()
                     .getActiveWorkbenchWindow()
                     .getShell());
            dlg.show();
        }
        catch (RuntimeException e) {
            XMLPlugin.log(e);
        }
    }
}
