package com.ralnonor.xmleditor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class XMLTextFileDocumentProvider
    extends TextFileDocumentProvider
    implements IEncodingProvider
{

    private String fEncoding;

    /**
     * Creates a basic document provider.
     */
    public XMLTextFileDocumentProvider() {
	super();
    }

    /**
     * Creates a decorator for the given document provider.
     * 
     * @param parentProvider
     *            the document provider to be decorated
     */
    public XMLTextFileDocumentProvider(IDocumentProvider parentProvider) {
	super(parentProvider);
    }

    /*
     * Determines the encoding through the plugin's encoding handler.
     */
    public String getEncoding(Object element, IDocument doc) {
	fEncoding = XMLPlugin.getEncodingHandler().getEncoding(element, doc);

	return fEncoding;
    }

}
