/*
 * Limits repainting to the edited text when partitioning is unchanged; otherwise it repaints the
 * whole partition.
 */
package com.ralnonor.xmleditor.partition;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.ITokenScanner;

public class SpecialCaseDamagerRepairer extends DefaultDamagerRepairer {
    public SpecialCaseDamagerRepairer(ITokenScanner scanner) {
        super(scanner);
    }

    public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent e, boolean documentPartitioningChanged) {
        if (documentPartitioningChanged == false) {           
            // Damage is the overlap of the partition with the inserted text: partition 10-30 and
            // "abc" inserted at 15 give start 15, end min(30, 18) = 18, region (15, 3); a pure
            // deletion yields length 0.
            int start = Math.max(partition.getOffset(), e.getOffset());

            int replaceEndOffset = e.getOffset() + (e.getText() == null ? 0 : e.getText().length());
            int partitionEndOffset = partition.getOffset() + partition.getLength();
            
            int end = Math.min(partitionEndOffset, replaceEndOffset);
            return new TypedRegion(start, end - start, partition.getType());
        } else {
            return partition;
        }
    }
}
