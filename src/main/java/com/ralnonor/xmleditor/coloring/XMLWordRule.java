package com.ralnonor.xmleditor.coloring;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Rule matching a fixed word.
 */
public class XMLWordRule implements IRule {
    private IToken fToken;
    private String fWord;
    /**
     * XMLWordRule class constructor.
     * @param word  The word.
     * @param token The token for the word.
     */
    public XMLWordRule(final String word, final IToken token) {
        fWord = word;
        fToken = token;
    }
    
    /**
     * Evaluate the current rule.
     * @param scanner  The scanner.
     * @return The token for the word, or Token.UNDEFINED if the word does not match.
     */
    public IToken evaluate( final ICharacterScanner scanner ) {
        // An empty word matches without reading anything.
        final int length = fWord.length();
        int i = 0;
        for ( ; i < length; i++) {
            final int c = scanner.read();
            if ( c != fWord.charAt( i ) ) {
                break;
            }
        }
        // On a mismatch, i is the index of the failing character, so i + 1 characters were read.
        // For example, 'abc' against 'abx' stops at i = 2 and gives back 3.
        if ( i < length ) {
            // Give back the matched characters and the mismatching one.
            for ( int j = 0; j <= i; j++ ) {
                scanner.unread();
            }
            return Token.UNDEFINED;
        }
        return fToken;
    }
}
