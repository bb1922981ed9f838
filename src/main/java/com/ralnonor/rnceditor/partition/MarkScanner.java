/*
 * RuleBasedScanner that reads each \x{hex} escape as one character carrying the escape's value.
 * Each decoded escape pushes its start and end offsets as a pair onto fPositions. setPos, and
 * unread through it, pop every pair whose end lies beyond the target and move to that escape's
 * start. setRange clears the stack for each new range.
 */
package com.ralnonor.rnceditor.partition;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.RuleBasedScanner;

public class MarkScanner extends RuleBasedScanner
  implements IMarkScanner
{
  private int fStartPos;
  private int[] fPositions;
  private int fPosIndex;

  public int getPos()
  {
    return this.fOffset;
  }

  public void setPos(int pos) {
    int lowerBound = pos;
    // Example: a six-character escape at offsets 10 to 16 leaves the pair (10, 16) and offset 16;
    // unread calls setPos(15), which pops the pair and moves to 10.
    while ((this.fPosIndex > 0) && (pos < this.fPositions[(this.fPosIndex - 1)])) {
      this.fPosIndex -= 2;
      lowerBound = this.fPositions[this.fPosIndex];
    }
    this.fOffset = Math.min(pos, lowerBound);
  }

  public int getStartPos() {
    return this.fStartPos;
  }

  public void setRange(IDocument document, int offset, int length) {
    super.setRange(document, offset, length);
    this.fStartPos = offset;
    this.fPositions = new int[4];
    this.fPosIndex = 0;
  }

  private void pushPos(int pos) {
    if (this.fPositions.length < this.fPosIndex + 2) {
      int[] tem = new int[Math.max(this.fPositions.length * 2, this.fPosIndex + 2)];
      System.arraycopy(this.fPositions, 0, tem, 0, this.fPosIndex);
      this.fPositions = tem;
    }
    this.fPositions[(this.fPosIndex++)] = pos;
    this.fPositions[(this.fPosIndex++)] = getPos();
  }

  // Decodes \x{hex} escapes into a single character, remembering the
  // escape's start and end so unread() can step back over it as a unit.
  public int read()
  {
    int startPos = getPos();
    int c = super.read();
    if (c < 0)
      c = -1;
    if (c == 92) {
      int next = super.read();
      if (next == 120) {
        next = super.read();
        if (next == 123) {
          int val = 0;
          for (;;)
          {
            // Reads hex digits up to the first non-digit, which must be '}' for a match; "\x{}"
            // decodes to 0.
            int digit = hex(next = super.read());
            if (digit < 0)
              break;
            val = val * 16 + digit;
          }
          if (next == 125) {
            pushPos(startPos);
            return val;
          }
        }
      }
      // Not a full escape: rewind to just after the backslash so it is returned alone and the
      // following characters are read again.
      setPos(startPos + 1);
    }
    return c;
  }

  protected int hex(int c)
  {
    if ((c >= 48) && (c <= 57))
      return c - 48;
    if ((c >= 97) && (c <= 102))
      return c - 97 + 10;
    if ((c >= 65) && (c <= 70))
      return c - 65 + 10;
    return -1;
  }

  public void unread() {
    setPos(getPos() - 1);
  }
}
