package com.ralnonor.xmleditor.coloring;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.XMLEditorEnvironment;
import com.ralnonor.xmleditor.util.DeferredTextAttribute;
import com.ralnonor.xmleditor.util.XMLWhitespaceDetector;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;

/**
 * Colours a whole partition with one category. Each run of non-whitespace is a single token.
 */
public class XMLAnyScanner extends RuleBasedScanner {
    /**
     * XMLAnyScanner class constructor.
     * @param environment The current editor environment.
     * @param category    The preference id of the color, e.g. "com.ralnonor.xmleditor.color.comment".
     */
    public XMLAnyScanner(final XMLEditorEnvironment environment, final String category) {
        final IToken defToken = new Token(new DeferredTextAttribute(environment, category));
        // This rule comes first, so the whitespace rule only ever sees what this one declines.
        setRules(new IRule[] {
            new IRule() {
	            public IToken evaluate( final ICharacterScanner scanner ) {
	                // The loop reads one character past the run, and n counts only the run. For
	                // "ab c" three characters are read and n is 2.
	                int c = scanner.read();
	                int n = 0;
	                while (c != ICharacterScanner.EOF && !XMLCharacter.isWhitespace(c)) {
	                    c = scanner.read();
	                    n++;
	                }
	                // The whitespace or EOF that ended the run is given back. An empty run declines
	                // and leaves the whitespace to the rule below.
	                scanner.unread();
	                return n == 0 ? Token.UNDEFINED : defToken;
	            }
            },
            new WhitespaceRule(new XMLWhitespaceDetector())
        });
    }
}
