/*
 * Tokenizes text for general syntax coloring. Each listed keyword gets the keyword attribute, and
 * other words and escaped names get the identifier attribute. Quoted literals, # comments,
 * operator characters and bracket delimiters each take their own attribute. Rules run in list
 * order and the first token other than UNDEFINED wins, so whitespace and words are claimed before
 * literals, comments or single characters.
 */
package com.ralnonor.rnceditor.color;

import com.ralnonor.rnceditor.RNCConstants;
import com.ralnonor.rnceditor.partition.CharSetRule;
import com.ralnonor.rnceditor.partition.MarkScanner;
import com.ralnonor.rnceditor.partition.RuleUtils;
import com.ralnonor.xml.XMLCharacter;
import com.ralnonor.xmleditor.IEditorEnvironment;
import com.ralnonor.xmleditor.util.DeferredTextAttribute;
import com.ralnonor.xmleditor.util.XMLWhitespaceDetector;
import com.ralnonor.xmleditor.util.XMLWordDetector;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;

public class GeneralScanner extends MarkScanner {

    public GeneralScanner(IEditorEnvironment env) {
	IToken defaultToken = new Token(new DeferredTextAttribute(env,
		"com.ralnonor.rnc.default"));
	final IToken commentToken = new Token(new DeferredTextAttribute(env,
		"com.ralnonor.rnc.comment"));
	IToken keywordToken = new Token(new DeferredTextAttribute(env,
		"com.ralnonor.rnc.keyword"));
	final IToken stringToken = new Token(new DeferredTextAttribute(env,
		"com.ralnonor.rnc.string"));
	final IToken idToken = new Token(new DeferredTextAttribute(env,
		"com.ralnonor.rnc.id"));
	IToken opToken = new Token(new DeferredTextAttribute(env,
		"com.ralnonor.rnc.op"));
	IToken delimToken = new Token(new DeferredTextAttribute(env,
		"com.ralnonor.rnc.delim"));
	IToken badToken = new Token(new DeferredTextAttribute(env,
		"com.ralnonor.rnc.bad"));

	List<IRule> rules = new LinkedList<IRule>();

	rules.add(new WhitespaceRule(new XMLWhitespaceDetector()));

	// Words found in RNCConstants.KEYWORDS get keywordToken, and any other word the detector
	// accepts falls back to idToken.
	WordRule wordRule = new WordRule(new XMLWordDetector(), idToken);
	for (int i = 0; i < RNCConstants.KEYWORDS.length; i++) {
	    wordRule.addWord(RNCConstants.KEYWORDS[i], keywordToken);
	}
	rules.add(wordRule);

	rules.add(new IRule() {
	    public IToken evaluate(ICharacterScanner sc) {
		int c = sc.read();
		// Either quote character starts a literal. The quote read is handed to
		// RuleUtils.skipLiteral, and whatever that call reads joins the single string token.
		if (c == '\'' || c == '"') {
		    RuleUtils.skipLiteral(c, sc);
		    return stringToken;
		} else {
		    sc.unread();
		    return Token.UNDEFINED;
		}
	    }
	});
	rules.add(new IRule() {
	    public IToken evaluate(ICharacterScanner sc) {
		int c = sc.read();
		if (c == '#') {
		    // Stops at CR, LF or end of file. The unread after the loop keeps that character out
		    // of the comment, so a line break is scanned by the whitespace rule next.
		    while ((c = sc.read()) != -1 && (c != '\r' && c != '\n'))
			;
		    sc.unread();
		    return commentToken;
		} else {
		    sc.unread();
		    return Token.UNDEFINED;
		}
	    }
	});

	rules.add(new CharSetRule(",|&?*+-=", opToken));
	rules.add(new CharSetRule("(){}[]", delimToken));

	rules.add(new IRule() {
	    public IToken evaluate(ICharacterScanner sc) {
		// An escaped name is a normal token.
		int c = sc.read();
		if (c == '\\') {
		    int s = getPos();
		    c = sc.read();
		    while (XMLCharacter.isWhitespace(c)) {
			c = sc.read();
		    }
		    // Whitespace after the backslash is skipped, so "\ foo" still colors as an identifier.
		    // If no name start follows, setPos(s) rewinds to just after the backslash and the
		    // final unread gives the backslash back, yielding UNDEFINED.
		    if (XMLCharacter.isIDStart(c)) {
			do {
			    c = sc.read();
			} while (XMLCharacter.isIDPart(c));
			sc.unread();
			return idToken;
		    } else
			setPos(s);
		}
		sc.unread();
		return Token.UNDEFINED;
	    }
	});

	setRules(rules.toArray(new IRule[rules.size()]));
    }

}
