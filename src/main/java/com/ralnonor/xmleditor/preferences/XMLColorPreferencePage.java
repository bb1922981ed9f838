package com.ralnonor.xmleditor.preferences;

import com.ralnonor.util.TabCalculator;
import com.ralnonor.xmleditor.BaseEditorEnvironment;
import com.ralnonor.xmleditor.IEditorEnvironment;
import com.ralnonor.xmleditor.XMLDocumentProvider;
import com.ralnonor.xmleditor.XMLEditor;
import com.ralnonor.xmleditor.XMLEditorEnvironment;
import com.ralnonor.xmleditor.XMLTextTools;
import com.ralnonor.xmleditor.format.XMLSourceViewerConfiguration;
import com.ralnonor.xmleditor.resources.XMLConstants;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

public class XMLColorPreferencePage extends ColorPreferencePage
{
	/**
	 * getListModel returns the model containing the list of displayable items.
	 *
	 * @return Object[][] A 2-dimensional array of table items (4 entries each)
	 *	First entry is the English name
	 *	Second entry is the ID name
	 *	The remaining entries start out empty
	 **/
	@Override
    protected Object[][] getListModel()
	{
		// The same static array is returned to every instance of this page.
		return fListModel;
	}

	/**
	 * makeEditorEnvironment returns the BaseEditorEnvironment based on this class.
	 *
	 * @param aPreferenceStore The PreferenceStore.
	 * @return An IEditorEnvironment instance.
	 **/
	@Override
    protected BaseEditorEnvironment makeEditorEnvironment(IPreferenceStore aPreferenceStore)
	{
		// Create the XML TextTools with the preference store.
		XMLTextTools tools = new XMLTextTools(aPreferenceStore);
		// The text tools are built on the store passed in, so the preview uses that store's color
		// settings.
		return new XMLEditorEnvironment(tools);
	}

	/**
	 * makeSourceViewerConfiguration returns the SourceViewerConfiguration based on this class.
	 *
	 * @param aEnv The IEditorEnvironment.
	 * @param aTabCalculator TheTabCalculaor.
	 * @return A SourceViewerConfiguration instance.
	 **/
	@Override
    protected SourceViewerConfiguration makeSourceViewerConfiguration(IEditorEnvironment aEnv,
																   TabCalculator aTabCalculator)
	{
		return new XMLSourceViewerConfiguration(aEnv, aTabCalculator);
	}

	/**
	 * makePreviewDocument returns the Document based on the file, ColorSettingPreviewCode.txt.
	 *
	 * @return A Document instance.
	 **/
	@Override
    protected IDocument makePreviewDocument()
	{
		return XMLDocumentProvider.createXMLDocument(
					loadPreviewContentFromFile("ColorSettingPreviewCode.txt"));
	}

	/**
	 * invalidatePresentations invalidates the presentations.
	 **/
	@Override
    protected void invalidatePresentations()
	{
		XMLEditor.invalidatePresentations();
	}
	//
	// Private
	//
	// The "model" containing the English names and ID names.
	private static Object[][] fListModel;

	static
	{
		// ENGLISH_NAMES must be index-aligned with IDS and at least as long, or this throws while
		// the class loads.
		int length = XMLConstants.IDS.length;

		fListModel = new Object[length][];
		for (int i = 0; i < length; i++)
		{
			// Each row is {English name, ID, null, null}. The two trailing slots are left empty
			// here.
			fListModel[i] = new Object[]
				{
					XMLConstants.ENGLISH_NAMES[i], XMLConstants.IDS[i], null, null
				};
		}
	}
}
