/*
 * Reports damage as the whole partition that contains an edit, so any change repaints that full
 * partition with the given token scanner.
 */
package com.ralnonor.xmleditor.partition;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.ITokenScanner;

public class DamagerRepairer extends DefaultDamagerRepairer
{
  public DamagerRepairer(ITokenScanner changes) {
    super(changes);
  }
  
  public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent e, boolean documentPartitioningChanged) {
    return partition;
  }
}
