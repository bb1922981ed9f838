package com.ralnonor.rnceditor.partition;

import org.eclipse.jface.text.rules.ICharacterScanner;

/**
 * ICharacterScanner over a String, so the RuleUtils helpers can read text outside a document. Like
 * RuleBasedScanner, a read at the end returns EOF and still advances, so it can be unread.
 */
public class StringScanner
  implements ICharacterScanner
{
  /**
   * CRLF comes first so it is taken as one delimiter rather than a lone CR.
   */
  private static final char[][] DELIMITERS = { { '\r', '\n' }, { '\n' }, { '\r' } };

  private String text;
  private int pos;

  /**
   * The scan starts at pos.
   */
  public StringScanner(String text, int pos)
  {
    this.text = text;
    this.pos = pos;
  }

  public char[][] getLegalLineDelimiters()
  {
    return DELIMITERS;
  }

  /**
   * Characters between the last line break before the current position and that position.
   */
  public int getColumn()
  {
    // pos can be past the end after reads of EOF, so clamp it before indexing.
    int i = Math.min(this.pos, this.text.length());
    int column = 0;
    while ((i > 0) && (this.text.charAt(i - 1) != '\n') && (this.text.charAt(i - 1) != '\r')) {
      i--;
      column++;
    }
    return column;
  }

  public int read()
  {
    int c = (this.pos < this.text.length()) ? this.text.charAt(this.pos) : EOF;
    // Advances even at the end, so one unread undoes any read, EOF included.
    this.pos++;
    return c;
  }

  public void unread()
  {
    this.pos--;
  }
}
