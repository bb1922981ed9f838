package com.ralnonor.rnceditor.partition;

import com.ralnonor.xml.XMLCharacter;

import org.eclipse.jface.text.rules.ICharacterScanner;

/**
 * Helpers shared by the RNC rules: skipping whitespace and reading literals. Every method leaves
 * the scanner just past what it consumed.
 */
public class RuleUtils
{
  /**
   * Reads past whitespace and returns the first other character, which is consumed too (EOF
   * included).
   */
  public static int skipWS(ICharacterScanner scanner)
  {
    return skipWS(scanner.read(), scanner);
  }

  /**
   * Like skipWS(scanner), starting from c, the character already read. A c that is not whitespace
   * is returned as it is.
   */
  public static int skipWS(int c, ICharacterScanner scanner)
  {
    while (XMLCharacter.isWhitespace(c))
      c = scanner.read();
    return c;
  }

  /**
   * Consumes the rest of a literal whose opening quote has been read, through the closing quote.
   * A tripled opening quote (""" or ''') is closed by the same triple. An unclosed literal runs to
   * EOF.
   */
  public static void skipLiteral(int quote, ICharacterScanner scanner)
  {
    scanLiteral(quote, scanner, null);
  }

  /**
   * Reads a literal as skipLiteral does and returns its text without the quotes, or null when EOF
   * comes before the closing quote. The scanner starts just past the opening quote.
   */
  public static String scanLiteral(char quote, StringScanner scanner)
  {
    StringBuffer value = new StringBuffer();
    return scanLiteral(quote, scanner, value) ? value.toString() : null;
  }

  /**
   * Reads to the end of the literal, appending its text to value when value is not null. Returns
   * false when the literal is unclosed; the EOF is then given back.
   */
  private static boolean scanLiteral(int quote, ICharacterScanner scanner, StringBuffer value)
  {
    // closing is how many quotes in a row end the literal: 1, or 3 for a tripled quote.
    int closing = 1;
    int c = scanner.read();
    if (c == quote) {
      // Two quotes are the empty literal unless a third one follows.
      if ((c = scanner.read()) != quote) {
        // Gives back the character after the two quotes, so the caller reads it next.
        scanner.unread();
        return true;
      }
      closing = 3;
      c = scanner.read();
    }
    // run counts the quotes in a row, so """a""b""" closes only at the last three.
    for (int run = 0; c != ICharacterScanner.EOF; c = scanner.read()) {
      // A quote that does not complete the run is part of the text and is appended below.
      if (c != quote)
        run = 0;
      else if (++run == closing) {
        if (value != null)
          value.setLength(value.length() - (closing - 1));
        return true;
      }
      if (value != null)
        value.append((char) c);
    }
    // The EOF read also advanced the scanner, so one unread returns it to the caller.
    scanner.unread();
    return false;
  }
}
