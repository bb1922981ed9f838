/*
 * Minimal read-only text contract, covering length, substrings and line lookup, met by both
 * CharArrayWrapper and DocumentWrapper.
 */
package com.ralnonor.xmleditor.partition;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;

public interface IAbstractDocument {
  public int getLength();
  public String get(int start, int length) throws BadLocationException;
  public int getLineOfOffset(int offset) throws BadLocationException;
  public IRegion getLineInformationOfOffset(int offset) throws BadLocationException;
}
