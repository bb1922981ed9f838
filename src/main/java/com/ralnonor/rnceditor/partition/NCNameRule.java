/*
 * Matches the exact string chars when no identifier character follows it, leaving the scanner just
 * after it; otherwise it unreads everything read and returns Token.UNDEFINED.
 */
package com.ralnonor.rnceditor.partition;

import com.ralnonor.xml.XMLCharacter;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

public class NCNameRule
  implements IRule
{
  private char[] chars;
  private IToken token;

  public NCNameRule(String chars, IToken token)
  {
    this.chars = chars.toCharArray();
    this.token = token;
  }

  public IToken evaluate(ICharacterScanner scanner) {
    int i = 0;
    while ((i < this.chars.length) && (this.chars[i] == scanner.read()))
      i++;
    if ((i == this.chars.length) && (!XMLCharacter.isIDPart(scanner.read()))) {
      scanner.unread();
      return this.token;
    }
    // Unreads i + 1 characters: the matched prefix plus the mismatched or identifier character.
    while (i-- >= 0)
      scanner.unread();
    return Token.UNDEFINED;
  }
}
