package com.ralnonor.xmleditor.partition;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextUtilities;

/**
 * Access to a document's partitioners by partitioning name, such as "com.ralnonor.xmlpartitioner"
 * or "com.ralnonor.rncpartitioner".
 */
public class PartitionUtils {

    /**
     * Returns the partition of the given partitioning at offset, as the partitioner made it (an
     * XMLNode or RNCNode for this plug-in's partitioners), or null when offset is not in the
     * document.
     */
    public static ITypedRegion getPartition(IDocument document, String partitioning, int offset,
                                            boolean preferOpenPartitions) {
        // TextUtilities handles documents with and without named partitionings, so this path needs
        // no IDocumentExtension3 cast.
        try {
            return TextUtilities.getPartition(document, partitioning, offset, preferOpenPartitions);
        } catch (BadLocationException e) {
            // A BadLocationException means offset lies outside the document. Callers get null
            // instead and must check for it.
            return null;
        }
    }

    /**
     * Returns the partitioner set for partitioning, or null when there is none.
     */
    public static IDocumentPartitioner getPartitioner(IDocument document, String partitioning) {
        // The cast throws ClassCastException for a document that does not implement
        // IDocumentExtension3.
        return ((IDocumentExtension3) document).getDocumentPartitioner(partitioning);
    }

    /**
     * Connects partitioner to the document and sets it as the document's partitioner for
     * partitioning. It is connected first, so listeners told of the new partitioning can already
     * ask it for partitions.
     */
    public static void setDocumentPartitioning(IDocument document, String partitioning,
                                               IDocumentPartitioner partitioner) {
        partitioner.connect(document);
        ((IDocumentExtension3) document).setDocumentPartitioner(partitioning, partitioner);
    }
}
