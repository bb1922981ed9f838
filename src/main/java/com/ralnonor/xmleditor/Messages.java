package com.ralnonor.xmleditor;

import org.eclipse.osgi.util.NLS;

/**
 * Text constants uses throughout plugin.
 */
public class Messages extends NLS {
    public static String rulesNotFound = "Format rules file not found: {0}";
    public static String formatRuleDialogTitle = "Format Rules File Location";
    public static String rulesLocation = "Format rules path:";
    public static String rulesFileNotExist = "File does not exist";
    public static String rulesFileIsDir = "Path is a directory";
    public static String pathNameMissing = "Path name must be specified";
    public static String formatPathColumnTitle = "Format Config (*.fmt) File Path";
    public static String formatFileExtension = "*.fmt";
    public static String browseButtonLabel = "Browse...";
    public static String newButtonLabel = "New...";
    public static String editButtonLabel = "Edit...";
    public static String removeButtonLabel = "Remove...";
    public static String xpathSearchError = "Error(s) occurred during XPath search";
    public static String searchErrorTitle = "Search Error";

    //Used in SaveDialog
    public static String chooseDialogTitle = "Choose Save Dialog";
    public static String useSystemLabel = "System Save dialog";
    public static String useWorkspaceLabel = "Workspace Save dialog";
    public static String dontAskAgain = "Remember this selection";
    public static String saveAsTitle = "Save As";
    public static String overwriteFileTitle = "Overwrite file?";
    public static String overwriteFile = "Do you want to overwrite existing file {0}?";
    public static String OK = "OK";
    public static String Cancel = "Cancel";

    static {
        // Runs on class load, so values are replaced before any other code can read a field.
        // NLS reads com/ralnonor/xmleditor/messages.properties; a field without a key there is
        // set to an "NLS missing message" text, so the file must list every field above.
        NLS.initializeMessages("com.ralnonor.xmleditor.messages", Messages.class);
    }
}
