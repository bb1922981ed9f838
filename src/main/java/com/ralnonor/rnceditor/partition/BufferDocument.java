/*
 * Wraps a char array as a read-only IDocument that answers character, substring and line queries.
 * The constructor scans the array once and records each line's start offset in lines.
 * getLineOfOffset binary-searches that table through findLine, and the other line methods index it
 * directly. A line ends at \r, \n or \r\n, with \r\n counting as one delimiter. Editing, listener,
 * position, partitioning and search methods, getNumberOfLines(int, int) and computeNumberOfLines
 * throw UnimplementedException.
 */
package com.ralnonor.rnceditor.partition;

import com.ralnonor.util.UnimplementedException;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IDocumentPartitioningListener;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;

public class BufferDocument
  implements IDocument
{
  /**
   * The caller's array itself, not a copy; lines is derived from it only once, in the constructor.
   */
  private char[] buf;
  /**
   * Start offset of each line in ascending order. lines[0] is 0, so even an empty buffer has one
   * line, and a trailing delimiter adds a final empty line starting at buf.length.
   */
  private int[] lines;

  public BufferDocument(char[] buf)
  {
    this.buf = buf;
    computeLineStarts();
  }

  private void computeLineStarts()
  {
    // The working table starts at 1024 entries, doubles when full and is trimmed into lines at the
    // end.
    int[] lineStarts = new int[1024];
    int lineStartsLen = 1;
    lineStarts[0] = 0;
    for (int i = 0; i < buf.length; i++) {
      char c = buf[i];
      if (c == '\r' || c == '\n') {
        // For \r\n, step over the \n so the pair makes one line break; for "a\r\nb", i moves from
        // 1 to 2 and the next line starts at 3.
        if ((c == '\r') && (i + 1 < buf.length) && (buf[(i + 1)] == '\n'))
          i++;
        if (lineStartsLen >= lineStarts.length) {
          int[] tem = new int[lineStarts.length * 2];
          System.arraycopy(lineStarts, 0, tem, 0, lineStarts.length);
          lineStarts = tem;
        }
        // Records the offset after the delimiter; for "a\n" this gives lines {0, 2}, with a
        // second, empty line.
        lineStarts[(lineStartsLen++)] = (i + 1);
      }
    }
    this.lines = new int[lineStartsLen];
    System.arraycopy(lineStarts, 0, this.lines, 0, lineStartsLen);
  }

  /**
   * Returns the index of the last line whose start is at or before offset, found by binary search
   * over lines.
   */
  private int findLine(int offset)
  {
    int left = 0;
    int right = this.lines.length - 1;
    while (left < right) {
      // Shifts bind looser than addition, so this is (left + right + 1) / 2. Rounding up makes
      // left = mid always move left forward, where rounding down would loop forever once right is
      // left + 1.
      int mid = left + right + 1 >> 1;
      int lineStart = this.lines[mid];
      if (offset > lineStart)
        left = mid;
      else if (offset < lineStart)
        right = mid - 1;
      else
        return mid;
    }
    return left;
  }

  public char getChar(int offset)
    throws BadLocationException
  {
    if ((offset < 0) || (offset >= this.buf.length))
      throw new BadLocationException();
    return this.buf[offset];
  }

  public int getLength()
  {
    return this.buf.length;
  }

  public String get()
  {
    return String.copyValueOf(this.buf);
  }

  public String get(int offset, int length)
    throws BadLocationException
  {
    // The range may end exactly at the buffer end, and length 0 yields an empty string.
    if ((offset < 0) || (length < 0) || (offset + length > this.buf.length))
      throw new BadLocationException();
    return String.copyValueOf(this.buf, offset, length);
  }

  public void set(String text)
  {
    throw new UnimplementedException();
  }

  public void replace(int offset, int length, String text)
    throws BadLocationException
  {
    throw new UnimplementedException();
  }

  public void addDocumentListener(IDocumentListener listener)
  {
    throw new UnimplementedException();
  }

  public void removeDocumentListener(IDocumentListener listener)
  {
    throw new UnimplementedException();
  }

  public void addPrenotifiedDocumentListener(IDocumentListener listener)
  {
    throw new UnimplementedException();
  }

  public void removePrenotifiedDocumentListener(IDocumentListener listener) {
    throw new UnimplementedException();
  }

  public void addPositionCategory(String category) {
    throw new UnimplementedException();
  }

  public void removePositionCategory(String category) throws BadPositionCategoryException
  {
    throw new UnimplementedException();
  }

  public String[] getPositionCategories() {
    throw new UnimplementedException();
  }

  public boolean containsPositionCategory(String category) {
    throw new UnimplementedException();
  }

  public void addPosition(Position position) throws BadLocationException
  {
    throw new UnimplementedException();
  }

  public void removePosition(Position position) {
    throw new UnimplementedException();
  }

  public void addPosition(String category, Position position) throws BadLocationException, org.eclipse.jface.text.BadPositionCategoryException
  {
    throw new UnimplementedException();
  }

  public void removePosition(String category, Position position) throws org.eclipse.jface.text.BadPositionCategoryException
  {
    throw new UnimplementedException();
  }

  public Position[] getPositions(String category) throws org.eclipse.jface.text.BadPositionCategoryException
  {
    throw new UnimplementedException();
  }

  public boolean containsPosition(String category, int offset, int length)
  {
    throw new UnimplementedException();
  }

  public int computeIndexInCategory(String category, int offset) throws BadLocationException, org.eclipse.jface.text.BadPositionCategoryException
  {
    throw new UnimplementedException();
  }

  public void addPositionUpdater(IPositionUpdater updater)
  {
    throw new UnimplementedException();
  }

  public void removePositionUpdater(IPositionUpdater updater) {
    throw new UnimplementedException();
  }

  public void insertPositionUpdater(IPositionUpdater updater, int index) {
    throw new UnimplementedException();
  }

  public IPositionUpdater[] getPositionUpdaters() {
    throw new UnimplementedException();
  }

  public String[] getLegalContentTypes() {
    throw new UnimplementedException();
  }

  public String getContentType(int offset) throws BadLocationException
  {
    throw new UnimplementedException();
  }

  public ITypedRegion getPartition(int offset) throws BadLocationException
  {
    throw new UnimplementedException();
  }

  public ITypedRegion[] computePartitioning(int offset, int length) throws BadLocationException
  {
    throw new UnimplementedException();
  }

  public void addDocumentPartitioningListener(IDocumentPartitioningListener listener)
  {
    throw new UnimplementedException();
  }

  public void removeDocumentPartitioningListener(IDocumentPartitioningListener listener) {
    throw new UnimplementedException();
  }

  public void setDocumentPartitioner(IDocumentPartitioner partitioner) {
    throw new UnimplementedException();
  }

  public IDocumentPartitioner getDocumentPartitioner() {
    throw new UnimplementedException();
  }

  public int getLineLength(int line) throws BadLocationException
  {
    if ((line < 0) || (line >= this.lines.length))
      throw new BadLocationException();
    if (line == this.lines.length - 1)
      return this.buf.length - this.lines[(this.lines.length - 1)];
    return this.lines[(line + 1)] - this.lines[line];
  }

  public int getLineOfOffset(int offset) throws BadLocationException
  {
    // Unlike getChar, offset may equal the buffer length, which findLine maps to the last line.
    if ((offset < 0) || (offset > this.buf.length))
      throw new BadLocationException();
    return findLine(offset);
  }

  public int getLineOffset(int line) throws BadLocationException
  {
    if ((line < 0) || (line >= this.lines.length))
      throw new BadLocationException();
    return this.lines[line];
  }

  public IRegion getLineInformation(int line) throws BadLocationException
  {
    if ((line < 0) || (line >= this.lines.length))
      throw new BadLocationException();
    int offset = this.lines[line];
    // Same span as getLineLength: up to the next line's start, so the region includes the
    // delimiter.
    int len = line == this.lines.length - 1 ? this.buf.length : this.lines[(line + 1)];
    len -= offset;
    return new Region(offset, len);
  }

  public IRegion getLineInformationOfOffset(int offset) throws BadLocationException
  {
    int line = getLineOfOffset(offset);
    return getLineInformation(line);
  }

  public int getNumberOfLines()
  {
    return this.lines.length;
  }

  public int getNumberOfLines(int offset, int length) throws BadLocationException
  {
    throw new UnimplementedException();
  }

  public int computeNumberOfLines(String text) {
    throw new UnimplementedException();
  }

  public String[] getLegalLineDelimiters() {
    return new String[] { "\r\n", "\n", "\r" };
  }

  public String getLineDelimiter(int line) throws BadLocationException
  {
    if ((line < 0) || (line >= this.lines.length))
      throw new BadLocationException();
    // The last line has no following line start, hence no delimiter.
    if (line == this.lines.length - 1)
      return "";
    // pos is the last character of this line's delimiter. A \r there can only be a lone \r, since
    // a \r\n pair would have put the next line start after the \n.
    int pos = this.lines[(line + 1)] - 1;
    if (this.buf[pos] == '\r')
      return "\r";
    // Otherwise pos holds \n; with lines {0, 3} for "a\r\nb", pos is 2 and buf[1] is \r, giving
    // \r\n.
    if ((pos > 0) && (this.buf[(pos - 1)] == '\r'))
      return "\r\n";
    return "\n";
  }

  public int search(int startOffset, String findString, boolean forwardSearch, boolean caseSensitive, boolean wholeWord) throws BadLocationException
  {
    throw new UnimplementedException();
  }
}
