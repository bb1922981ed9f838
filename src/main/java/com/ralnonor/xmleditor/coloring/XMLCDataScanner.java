package com.ralnonor.xmleditor.coloring;

import com.ralnonor.xmleditor.XMLEditorEnvironment;
import com.ralnonor.xmleditor.util.DeferredTextAttribute;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * Colors a CDATA section: the "<![CDATA[" and "]]>" delimiters, and the contents between them.
 */
public class XMLCDataScanner extends RuleBasedScanner {
    /**
     * XMLCDataScanner class constructor.
     * @param environment The current editor environment.
     */
    public XMLCDataScanner(final XMLEditorEnvironment environment) {
        final Token tag  =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.cdatatag"));
        final Token text =
            new Token(new DeferredTextAttribute(environment, "com.ralnonor.xmleditor.color.cdatatext"));
        // The delimiter rules come first, so the contents rule never starts on "<![CDATA[" or
        // "]]>". At "]]>" it would stop at once and decline anyway.
        setRules(new IRule[] {
            new XMLWordRule("<![CDATA[", tag),
            new XMLWordRule("]]>", tag),
            new IRule() {
	            // The contents run up to "]]>" or EOF, whitespace and markup included. For
	            // "a]b]]>" the token is "a]b".
	            public IToken evaluate( final ICharacterScanner scanner ) {
	                int n = 0;
	                int ch;
	                while ( (ch = scanner.read()) != ICharacterScanner.EOF ) {
	                    if ( ch == ']' ) {
	                        // Two characters are peeked and both given back, which leaves the
	                        // scanner just past this ']'. A ']' not followed by "]>" counts as
	                        // content.
	                        final int ch1 = scanner.read();
	                        final int ch2 = scanner.read();
	                        scanner.unread(); scanner.unread();
	                        if ( ch1 == ']' && ch2 == '>' ) {
	                            break;
	                        }
	                    }
	                    n++;
	                }
	                // Gives back the ']' that opens "]]>", or the EOF.
	                scanner.unread();
	                // n is 0 only at EOF, because a "]]>" at the start is taken by the rule above.
	                return n == 0 ? Token.UNDEFINED : text;
	            }
            }
        });
    }
}
