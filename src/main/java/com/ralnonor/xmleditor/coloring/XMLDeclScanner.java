package com.ralnonor.xmleditor.coloring;

import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.XMLEditorEnvironment;
import com.ralnonor.xmleditor.util.DeferredTextAttribute;
import com.ralnonor.xmleditor.util.XMLAnyWordDetector;
import com.ralnonor.xmleditor.util.XMLWhitespaceDetector;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Colors the XML declaration: "<?xml" and "?>" as a tag, the pseudo-attribute names and '=' as
 * attributes, and the quoted values as values.
 */
public class XMLDeclScanner extends RuleBasedScanner {
    /**
     * XMLDeclScanner class constructor.
     * @param environment The current editor environment.
     */
    public XMLDeclScanner(final XMLEditorEnvironment environment) {
        final Token tag   =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.tag"));
        final Token attr  =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.attr"));
        final Token value =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.value"));
        // Order matters here. "?>" is tried before the single '?' and '>' rules, so it comes out
        // as one tag token. The '<' rule runs before the name rule, so a tag name is never
        // coloured as an attribute.
        setRules(new IRule[] {
            new WhitespaceRule(new XMLWhitespaceDetector()),
            new IRule() {
	            // '<' and the name after it, up to '>', whitespace or EOF. A '>' is included in the
	            // tag; whitespace and EOF are given back. '<?xml version' yields '<?xml'.
	            public IToken evaluate( final ICharacterScanner scanner ) {
	                int ch = scanner.read();
	                if ( ch != '<' ) {
	                    scanner.unread();
	                    return Token.UNDEFINED;
	                }
	                while ( (ch = scanner.read()) != '>' ) {
	                    // The loop condition stops only at '>', and read keeps returning EOF at
	                    // the end of the range. Without the EOF test, an unclosed "<?xml" would
	                    // never leave the loop.
	                    if ( XMLCharacter.isWhitespace(ch) || ch == ICharacterScanner.EOF ) {
	                        scanner.unread();
	                        break;
	                    }
	                }
	                // A lone '<' followed by whitespace still yields a one-character tag token.
	                return tag;
	            }
            },
            new XMLWordRule("?>", tag),
            new MultiLineRule("\"", "\"", value),
            new MultiLineRule("'", "'", value),
            // '=', '?' and '>' have their own rules, so names stop before them.
            new WordRule(new XMLAnyWordDetector("=?>"), attr),
            new XMLCharRule('=', attr),
            new XMLCharRule('?', tag),
            new XMLCharRule('>', tag)
        });
    }
}
