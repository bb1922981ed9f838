/*
 * Adapts a live IDocument to IAbstractDocument by forwarding each call unchanged, so the same
 * callers can use either a document or a CharArrayWrapper. setDocument can retarget the wrapper,
 * and a document must be set before any query.
 */
package com.ralnonor.xmleditor.partition;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

public class DocumentWrapper implements IAbstractDocument {
    
  private IDocument fDocument;
  
  public DocumentWrapper(IDocument doc) {
      setDocument(doc);
  }
  
  public void setDocument(IDocument doc) {
      fDocument = doc;
  }

  public int getLength() {
      return fDocument.getLength();
  }

  public String get(int offset, int length) throws BadLocationException {
      return fDocument.get(offset, length);
  }

  public int getLineOfOffset(int offset) throws BadLocationException {
      return fDocument.getLineOfOffset(offset);
  }
  
  public IRegion getLineInformationOfOffset(int offset) throws BadLocationException {
      return fDocument.getLineInformationOfOffset(offset);
  }

}
