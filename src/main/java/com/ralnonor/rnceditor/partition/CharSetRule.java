/*
 * Matches one character against a set and returns its token, either the entry at the same index in
 * a parallel token array or one shared token; on no match it unreads the character and returns
 * Token.UNDEFINED.
 */
package com.ralnonor.rnceditor.partition;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

public class CharSetRule
  implements IRule
{
  private char[] chars;
  private IToken[] tokens;
  private IToken token;

  public CharSetRule(String chars, IToken[] tokens)
  {
    this.chars = chars.toCharArray();
    this.tokens = tokens;
    if (this.chars.length != tokens.length)
      throw new IllegalArgumentException("tokens array must be same length as string");
  }

  public CharSetRule(String chars, IToken token) {
    this.chars = chars.toCharArray();
    this.token = token;
  }

  public IToken evaluate(ICharacterScanner scanner) {
    int ch = scanner.read();
    for (int i = 0; i < this.chars.length; i++) {
      if (ch == this.chars[i]) {
        // tokens is null only when the single-token constructor was used.
        if (this.tokens != null)
          return this.tokens[i];
        return this.token;
      }
    }
    scanner.unread();
    return Token.UNDEFINED;
  }
}
