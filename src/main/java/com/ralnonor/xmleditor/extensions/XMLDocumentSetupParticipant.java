package com.ralnonor.xmleditor.extensions;

import com.ralnonor.xmleditor.partition.PartitionUtils;
import com.ralnonor.xmleditor.partition.XMLPartitionScanner;
import com.ralnonor.xmleditor.partition.XMLPartitioner;
import com.ralnonor.xmleditor.resources.XMLConstants;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;

/**
 * Sets up the XML document partitioner for a document (which must be
 * an XML document).
 *
 */
public class XMLDocumentSetupParticipant implements IDocumentSetupParticipant {
    /**
     * One scanner is shared by the partitioners created for every document.
     */
    private static XMLPartitionScanner fScanner = new XMLPartitionScanner();

    /**
     * Zero-args constructor as required for extensions
     */
    public XMLDocumentSetupParticipant() {
    }

    /**
     * @see IDocumentSetupParticipant#setup
     */
    public void setup(IDocument document) {
	setupPartitioner(document);
    }

    /**
     * Static so callers can set up a document without an instance. Repeated calls keep the first
     * partitioner rather than creating another.
     */
    public static void setupPartitioner(IDocument document) {
	// Only set the XML partitioner if the document does not have one yet.
	if (PartitionUtils.getPartitioner(document, "com.ralnonor.xmlpartitioner") == null) {
	    PartitionUtils.setDocumentPartitioning(
		document,
		"com.ralnonor.xmlpartitioner",
		createXMLPartitioner()
		);
	}
    }

    private static IDocumentPartitioner createXMLPartitioner() {
	return new XMLPartitioner(fScanner, XMLConstants.TYPES);
    }
}
