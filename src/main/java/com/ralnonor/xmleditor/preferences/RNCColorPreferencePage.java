/*
 * Supplies the RNC-specific parts of a color preference page: the list of color ids with their
 * English names, an RNC editor environment, an RNC source viewer configuration, a preview document
 * loaded from ColorSettingPreviewRNC.txt, and presentation invalidation forwarded to RNCEditor.
 */
package com.ralnonor.xmleditor.preferences;

import com.ralnonor.rnceditor.RNCConstants;
import com.ralnonor.rnceditor.RNCDocumentProvider;
import com.ralnonor.rnceditor.RNCEditor;
import com.ralnonor.rnceditor.RNCEditorEnvironment;
import com.ralnonor.rnceditor.RNCSourceViewerConfiguration;
import com.ralnonor.util.TabCalculator;
import com.ralnonor.xmleditor.BaseEditorEnvironment;
import com.ralnonor.xmleditor.IEditorEnvironment;
import com.ralnonor.xmleditor.actions.ActionUtils;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class RNCColorPreferencePage extends ColorPreferencePage {
    /**
     * One row per RNC id, built once for the class and shared by every page instance; getListModel
     * returns this same array.
     */
    private static Object[][] fListModel = new Object[RNCConstants.IDS.length][];

    static {
        for (int i = 0; i < RNCConstants.IDS.length; i++) {
            // each row holds four slots; only the name and id are set here
            Object[] row = new Object[4];
            row[0] = RNCConstants.ENGLISH_NAMES[i];
            row[1] = RNCConstants.IDS[i];
            fListModel[i] = row;
        }
    }

    protected Object[][] getListModel() {
        return fListModel;
    }

    protected BaseEditorEnvironment makeEditorEnvironment(IPreferenceStore store) {
        BaseEditorEnvironment env = new RNCEditorEnvironment(store);
        return env;
    }

    protected SourceViewerConfiguration makeSourceViewerConfiguration(IEditorEnvironment env, TabCalculator tabCalc) {
        return new RNCSourceViewerConfiguration(env, tabCalc);
    }

    protected IDocument makePreviewDocument() {
        return RNCDocumentProvider.createXMLDocument(loadPreviewContentFromFile("ColorSettingPreviewRNC.txt"));
    }

    protected void invalidatePresentations() {
        RNCEditor.invalidatePresentations();
    }

    protected Control createContents(Composite parent) {
        ActionUtils.isActionable();
        return super.createContents(parent);
    }
}
