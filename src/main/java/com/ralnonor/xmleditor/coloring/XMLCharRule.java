package com.ralnonor.xmleditor.coloring;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Rule matching one fixed character.
 */
public class XMLCharRule implements IRule {
    private char   fChar;
    private IToken fToken;
    /**
     * XMLCharRule class constructor.
     * @param c     The character.
     * @param token The token for the character.
     */
    public XMLCharRule(final char c, final IToken token) {
        fChar = c;
        fToken = token;
    }

    /**
     * Evaluate the current rule.
     * @param scanner  The scanner.
     * @return The token when the next character is the rule's character, otherwise
     *         Token.UNDEFINED with the character given back.
     */
    public IToken evaluate( final ICharacterScanner scanner ) {
        // At EOF read returns ICharacterScanner.EOF, which never equals a char, so EOF is declined
        // too.
        if ( scanner.read() == fChar ) {
            return fToken;
        }
        // A declining rule must leave the scanner where it found it, so that the next rule starts
        // on the same character.
        scanner.unread();
        return Token.UNDEFINED;
    }
}
