/*
 * Matches a keyword not directly followed by an identifier character, then passes the next
 * character through RuleUtils.skipWS and keeps the result only if it is '{' (123).
 */
package com.ralnonor.rnceditor.partition;

import com.ralnonor.xml.XMLCharacter;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

public class KeyRule
  implements IRule
{
  private char[] keyword;
  private IToken token;

  public KeyRule(String keyword, IToken token)
  {
    this.keyword = keyword.toCharArray();
    this.token = token;
  }

  public IToken evaluate(ICharacterScanner scanner) {
    int i = 0;
    for (; (i < this.keyword.length) && (this.keyword[i] == scanner.read()); i++) {
    }
    if (i == this.keyword.length) {
      int c = scanner.read();
      if (!XMLCharacter.isIDPart(c)) {
        int c1 = RuleUtils.skipWS(c, scanner);
        if (c1 != 123)
          scanner.unread();
        return this.token;
      }
    }
    // Unreads i + 1 characters: the matched ones plus the mismatched or identifier character that
    // ended the match.
    while (i-- >= 0)
      scanner.unread();
    return Token.UNDEFINED;
  }
}
