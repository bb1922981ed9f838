package com.ralnonor.xmleditor;

import org.eclipse.jface.text.IDocument;

/**
 * Document provider that can tell the encoding of a document.
 */
public interface IEncodingProvider {
    /**
     * Returns the encoding of the document shown for the element.
     * 
     * @param element
     *            the editor input
     * @param doc
     *            the document of the element
     * @return the encoding name
     */
    public String getEncoding(Object element, IDocument doc);
}
