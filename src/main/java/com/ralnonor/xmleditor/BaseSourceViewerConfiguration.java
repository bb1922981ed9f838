package com.ralnonor.xmleditor;

import com.ralnonor.util.TabCalculator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * Base configuration for a SourceViewer.
 */
public class BaseSourceViewerConfiguration extends SourceViewerConfiguration {
    private NotifyingUndoManager fUndoManager;
    protected IEditorEnvironment fEnv;
    protected ContentAssistant assistant;
    private TabCalculator fTabCalculator;


    public BaseSourceViewerConfiguration(IEditorEnvironment fEnv, TabCalculator fTabCalculator) {
        this.fEnv = fEnv;
        this.fTabCalculator = fTabCalculator;
    }

    /**
     * Resets the assistant to what is specified in the preferences.
     * Should be called when preferences have changed.
     */
    public void resetAssistant() {
        IPreferenceStore store = fEnv.getStore();
        // Assumes the assistant field has been set elsewhere first; here it is only reconfigured.
        assistant.enableAutoActivation(store.getBoolean("com.ralnonor.xmleditor.autoassist"));
        assistant.setAutoActivationDelay(store.getInt("com.ralnonor.xmleditor.assistdelay"));
        assistant.enableAutoInsert(store.getBoolean("com.ralnonor.xmleditor.autoinsert"));
    }    

    public void setTabCalculator(TabCalculator tabCalculator) {
        fTabCalculator = tabCalculator;
    }

    /**
     * Get tab width in spaces.
     */
    public int getTabWidth(ISourceViewer sourceViewer) {
        return fTabCalculator.getTabWidth();
    }

    /**
     * Create indent prefixes based on the tabs and spaces setting.
     */
    public String[] getIndentPrefixes(ISourceViewer sourceViewer, String contentType) {
        return fTabCalculator.calculateIndentPrefixes();
    }

    /**
     * Gets an undo manager
     * @return IUndoManager
     */
    public IUndoManager getUndoManager(ISourceViewer sourceViewer) {
        // Created once and reused, so the undo level is read from preferences only on first
        // request.
        if (fUndoManager == null) {
            //Undo manager used to determine behavior of undo action. Undo level comes from the preferences.
            fUndoManager = new NotifyingUndoManager(XMLPlugin.getDefault().getPreferenceStore().getInt("com.ralnonor.xmleditor.undolevels"));
        }
        return fUndoManager;
    }
}
