package com.ralnonor.xmleditor;

import com.ralnonor.util.Misc;
import com.ralnonor.xmleditor.actions.IReaderStorage;
import com.ralnonor.xmleditor.extensions.XMLDocumentSetupParticipant;

import java.io.IOException;
import java.io.Reader;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;

/**
 * XML Document Provider: documents with the XML partitioner, read from
 * files, storages or IReaderStorage inputs.
 */
public class XMLDocumentProvider extends BaseDocumentProvider {

    public XMLDocumentProvider() {
        super();
    }

    /**
     * Creates a new document object and sets its content and partitioner.
     * 
     * @see org.eclipse.ui.texteditor.AbstractDocumentProvider#createDocument(Object)
     */
    protected IDocument createDocument(Object element) throws CoreException {
        IDocument doc = super.createDocument(element);
        // A null document from super is returned as is, without a partitioner.
        if (doc != null)
            XMLDocumentSetupParticipant.setupPartitioner(doc);
        return doc;
    }

    /**
     * Creates a partitioned XML document holding the text.
     * 
     * @param text
     * @return the new document
     */
    public static IDocument createXMLDocument(String text) {
        IDocument doc = new Document(text);
        // Partitioned at once, so this document is set up like one from createDocument.
        XMLDocumentSetupParticipant.setupPartitioner(doc);
        return doc;
    }

    /**
     * IReaderStorage inputs are read from their character reader, so the
     * encoding is not used for them.
     * 
     * @see org.eclipse.ui.editors.text.StorageDocumentProvider#setDocumentContent(IDocument, IEditorInput, String)
     */
    protected boolean setDocumentContent(IDocument document, IEditorInput input, String encoding)
            throws CoreException {
        // Both overloads send IReaderStorage inputs to the reader. Such an input is read the same
        // way whether or not an encoding is given.
        if (input instanceof IReaderStorage)
            return setDocumentContent(document, ((IReaderStorage) input).getCharContents());
        return super.setDocumentContent(document, input, encoding);
    }

    /**
     * @see org.eclipse.ui.editors.text.StorageDocumentProvider#setDocumentContent(IDocument, IEditorInput)
     */
    protected boolean setDocumentContent(IDocument document, IEditorInput input)
            throws CoreException {
        if (input instanceof IReaderStorage)
            return setDocumentContent(document, ((IReaderStorage) input).getCharContents());
        return super.setDocumentContent(document, input);
    }

    /**
     * Sets the document's content from a reader; on a read error the
     * document is left unchanged.
     * 
     * @see BaseDocumentProvider#setDocumentContent(IDocument, Reader)
     */
    protected boolean setDocumentContent(IDocument document, Reader reader) {
        try {
            document.set(Misc.read(reader));
            return true;
        } catch (IOException e) {
            XMLPlugin.log(e);
            // The error is only logged. false tells the caller that no content was set.
            return false;
        }
    }

    /**
     * @see BaseDocumentProvider#getEditorEnvironment()
     */
    protected BaseEditorEnvironment getEditorEnvironment() {
        return XMLPlugin.getDefault().getEnvironment();
    }
}
