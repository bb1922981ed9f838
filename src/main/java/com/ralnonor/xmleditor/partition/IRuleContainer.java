/*
 * Exposes the scanning rules a scanner holds, as XMLPartitionScanner does.
 */
package com.ralnonor.xmleditor.partition;

import org.eclipse.jface.text.rules.IRule;

public interface IRuleContainer {
  public IRule[] getRules();
}
