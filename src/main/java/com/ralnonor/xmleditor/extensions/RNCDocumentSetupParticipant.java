package com.ralnonor.xmleditor.extensions;

import com.ralnonor.rnceditor.RNCConstants;
import com.ralnonor.rnceditor.partition.RNCPartitionScanner;
import com.ralnonor.rnceditor.partition.RNCPartitioner;
import com.ralnonor.xmleditor.partition.PartitionUtils;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;

/**
 * Sets up the RNC document partitioner for a document (which must be
 * an RNC document).
 *
 */
public class RNCDocumentSetupParticipant implements IDocumentSetupParticipant {
    /**
     * One scanner is shared by the partitioners created for every document.
     */
    private static RNCPartitionScanner fScanner = new RNCPartitionScanner();

    public RNCDocumentSetupParticipant() {
    }

    /**
     * @see IDocumentSetupParticipant#setup
     */
    public void setup(IDocument document) {
	setupPartitioner(document);
    }

    /**
     * Passes a new partitioner under com.ralnonor.rncpartitioner on every call, without checking
     * whether the document already has one. The XML participant does check.
     */
    public static void setupPartitioner(IDocument document) {
	PartitionUtils.setDocumentPartitioning(
	    document, 
	    "com.ralnonor.rncpartitioner", 
	    createRNCPartitioner());
    }

    private static IDocumentPartitioner createRNCPartitioner() {
	return new RNCPartitioner(fScanner, RNCConstants.TYPES);
    }
}
