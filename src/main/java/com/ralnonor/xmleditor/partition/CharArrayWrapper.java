/*
 * Answers text and line queries straight from a char array, treating '\r', '\n' and the pair
 * "\r\n" each as one line break.
 */
package com.ralnonor.xmleditor.partition;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

public class CharArrayWrapper implements IAbstractDocument {
  private char[] fBuf;   

  public CharArrayWrapper(char[] buf) {
    fBuf = buf;
  }

  public int getLength() {
    return fBuf.length;
  }

  public String get(int offset, int length) throws BadLocationException {
    // A negative length or an overflowing sum makes offset + length fall below offset, so both are
    // rejected, along with ranges past the end.
    if ((offset < 0) 
        || (((offset + length) < offset) || ((offset + length) > getLength()))) {
      throw new BadLocationException(new StringBuffer("offset ").append(offset)
                                     .append(" length ").append(length).toString());
    }
    return new String(fBuf, offset, length);
  }

  public int getLineOfOffset(int offset) throws BadLocationException {
    int lineNum = 0;
    for (int i = 0; i < fBuf.length; i++) {
      if (i == offset) {
        return lineNum;
      }      
      char c = fBuf[i];
      if (c == '\r') {
        lineNum++;
        if (i+1 < fBuf.length) {
          if (fBuf[i+1] == '\n') {
            i++;
          }
        }      
      }      
      else if (c == '\n') {
        lineNum++;
      }
    }
    return lineNum;
  }

  public IRegion getLineInformationOfOffset(int offset) throws BadLocationException {
    int lineStart = 0;
    boolean reachedOffset = false;
    for (int i = 0; i < fBuf.length; i++) {
      if (i == offset) {
        reachedOffset = true;
      }
      char c = fBuf[i];
      if (c == '\r') {
        if ((i+1 < fBuf.length) && fBuf[i+1] == '\n') {
          i++;
        }
        // Returned regions include the delimiter: for "ab\ncd", offset 1 gives (0, 3), while
        // offset 4 finds no later break and falls through to (3, 2).
        if (reachedOffset) {
          return new Region(lineStart, i - lineStart + 1);
        }
        else {
          lineStart = i + 1;
        }
      }      
      else if (c == '\n') {
        if (reachedOffset) {
          return new Region(lineStart, i - lineStart + 1);
        }
        else {
          lineStart = i+1;
        }
      }
    }
    return new Region(lineStart, fBuf.length - lineStart);
  }
}
