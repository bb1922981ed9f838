/*
 * Colors processing instructions: the '<' name part and the closing '?>' get the tag token, and
 * the words in between get the value token. Rules are tried in array order at each position.
 * Whitespace is split off first, and the two tag rules run before the word rule and the character
 * rule for '?'. Both tokens are built once in the constructor and shared by the rules.
 */
package com.ralnonor.xmleditor.coloring;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.XMLEditorEnvironment;
import com.ralnonor.xmleditor.util.DeferredTextAttribute;
import com.ralnonor.xmleditor.util.XMLAnyWordDetector;
import com.ralnonor.xmleditor.util.XMLWhitespaceDetector;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Colors processing instruction tags.
 */
public class XMLPIScanner extends RuleBasedScanner {
    /**
     * XMLPIScanner class constructor.
     * @param environment The current editor environment.
     */
    public XMLPIScanner(final XMLEditorEnvironment environment) {
        final Token tag   =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.tag"));
        final Token value =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.value"));
        setRules(new IRule[] {
            new WhitespaceRule(new XMLWhitespaceDetector()),
            new IRule() {
	            // From '<' the rule reads until '>', which is kept in the token, or until
	            // whitespace or end of input, which is given back. Example: in '<?xml version=' it
	            // returns '<?xml' as the tag token and leaves the space to the whitespace rule,
	            // while '<?x>' is taken whole.
	            public IToken evaluate( final ICharacterScanner scanner ) {
	                int ch = scanner.read();
	                if ( ch != '<' ) {
	                    scanner.unread();
	                    return Token.UNDEFINED;
	                }
	               ch = scanner.read();
	               while ( true ) {
	                   if ( ch == '>' ) {
	                       return tag;
	                   } else if ( XMLCharacter.isWhitespace(ch) || ch == ICharacterScanner.EOF ) {
	                       scanner.unread();
	                       return tag;
	                   }
	                   ch = scanner.read();
	               }
	            }
            },
            new IRule() {
	            // Matches '?>' as a tag token. When '?' is not followed by '>', both characters
	            // are unread so the later rules can take the '?'.
	            public IToken evaluate( final ICharacterScanner scanner ) {
	                int ch = scanner.read();
	                if ( ch != '?' ) {
	                    scanner.unread();
	                    return Token.UNDEFINED;
	                }
	                ch = scanner.read();
	                if ( ch != '>' ) {
	                    scanner.unread(); scanner.unread();
	                    return Token.UNDEFINED;
	                }
	                return tag;
	            }
            },
            new WordRule(new XMLAnyWordDetector('?'),value),
            new XMLCharRule('?', value)
        });
    }
}
