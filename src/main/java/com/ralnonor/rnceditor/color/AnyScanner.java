/*
 * Colors every run of non-whitespace characters with the single attribute named by category and
 * leaves whitespace to the WhitespaceRule.
 */
package com.ralnonor.rnceditor.color;

import com.ralnonor.rnceditor.RNCEditorEnvironment;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.util.DeferredTextAttribute;
import com.ralnonor.xmleditor.util.XMLWhitespaceDetector;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;

public class AnyScanner extends RuleBasedScanner {
    public AnyScanner(RNCEditorEnvironment m, String category) {
	final IToken defToken = new Token(new DeferredTextAttribute(m, category));
	setRules(new IRule[] {

	new IRule() {
	    public IToken evaluate(ICharacterScanner sc) {
		int c = sc.read();
		int n = 0;
		while (c != -1 && !XMLCharacter.isWhitespace(c)) {
		    c = sc.read();
		    n++;
		}
		// Gives back the whitespace or end-of-file read that ended the run, and n counts the run.
		// For example, "ab c" yields a two-character token, while input starting with whitespace
		// or at end gives n = 0 and UNDEFINED.
		sc.unread();
		return n == 0 ? Token.UNDEFINED : defToken;
	    }
	},

	new WhitespaceRule(new XMLWhitespaceDetector()) });
    }
}
