package com.ralnonor.xmleditor;

import com.ralnonor.xmleditor.resources.XMLConstants;

import java.io.Reader;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * Common base of the plugin's file document providers.
 */
public abstract class BaseDocumentProvider extends FileDocumentProvider {

    public BaseDocumentProvider() {
        super();
    }

    /**
     * isCheckMarker
     * 
     * @param annotation
     * @return true if the annotation shows a marker of the background check
     *         (XMLConstants.XML_CHECK_MARKER)
     */
    public static boolean isCheckMarker(Annotation annotation) {
        // Only a marker annotation can show a marker, and null is no instance, so it gives false.
        // With the constant as the receiver, a null marker type gives false rather than an
        // exception.
        if (annotation instanceof MarkerAnnotation) {
            // getMarkerType gives null for a marker that no longer exists.
            return XMLConstants.XML_CHECK_MARKER.equals(MarkerUtilities
                    .getMarkerType(((MarkerAnnotation) annotation).getMarker()));
        }
        return false;
    }

    /**
     * Sets the document's content from a reader.
     * 
     * @return false if reading failed
     */
    protected abstract boolean setDocumentContent(IDocument document, Reader reader);

    /**
     * @return the environment of the editors this provider serves
     */
    protected abstract BaseEditorEnvironment getEditorEnvironment();
}
