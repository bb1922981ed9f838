/*
 * Matches a keyword not followed by an identifier character, then lets skipNameClass consume the
 * name class after it. That name class is '*' or a name (plain, prefix:name or prefix:*), either
 * optionally followed by '-' and another name class, or a parenthesized name class, with
 * alternatives joined by '|'.
 */
package com.ralnonor.rnceditor.partition;

import com.ralnonor.xml.XMLCharacter;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

public class NameClassRule
  implements IRule
{
  protected char[] keyword;
  protected IToken token;

  public NameClassRule(String keyword, IToken token)
  {
    this.keyword = keyword.toCharArray();
    this.token = token;
  }

  public IToken evaluate(ICharacterScanner scanner) {
    int i = 0;
    while ((i < this.keyword.length) && (this.keyword[i] == scanner.read()))
      i++;
    if ((i == this.keyword.length) && (!XMLCharacter.isIDPart(scanner.read()))) {
      scanner.unread();
      // skipNameClass returns the first character past the name class, already read; it is kept
      // only if it is '{'.
      int c = skipNameClass(scanner);
      if (c != 123)
        scanner.unread();
      return this.token;
    }
    while (i-- >= 0)
      scanner.unread();
    return Token.UNDEFINED;
  }

  protected int skipNameClass(ICharacterScanner scanner) {
    int c = RuleUtils.skipWS(scanner);
    if (c == 42) {
      c = RuleUtils.skipWS(scanner);
      if (c == 45)
        c = skipNameClass(scanner);
    }
    else if (c == 40) {
      c = skipNameClass(scanner);
      if (c == 41)
        c = scanner.read();
    }
    else if ((XMLCharacter.isIDStart(c)) || (c == 92))
    {
      do
      {
        c = scanner.read();
      }
      while ((XMLCharacter.isIDPart(c)) && (c != 58));
      if (c == 58) {
        c = scanner.read();
        if (c == 42)
          c = scanner.read();
        else if ((XMLCharacter.isIDStart(c)) || (c == 92)) {
          do
          {
            c = scanner.read();
          }
          while ((XMLCharacter.isIDPart(c)) && (c != 58));
        }
      }

      c = RuleUtils.skipWS(c, scanner);
      if (c == 45)
        c = skipNameClass(scanner);
    }
    c = RuleUtils.skipWS(c, scanner);
    if (c == 124) {
      RuleUtils.skipWS(scanner);
      // The character after the whitespace is unread so the recursive call reads it again.
      scanner.unread();
      c = skipNameClass(scanner);
    }
    return c;
  }
}
