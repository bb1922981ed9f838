/*
 * Tokenizes a name-class range for coloring. Names and a lone * become identifiers, and element or
 * attribute at the very start of the range become keywords. Quoted literals, # comments, operator
 * characters, brackets and escaped names each get their own rule. Rules run in list order with the
 * first token other than UNDEFINED winning, so the name rule sees each character first.
 */
package com.ralnonor.rnceditor.color;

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

public class NameClassScanner extends MarkScanner {
    /**
     * Scratch space for the name rule's keyword check. It is emptied after each use, so no
     * characters carry over between calls.
     */
    private StringBuffer buffer = new StringBuffer();

    public NameClassScanner(IEditorEnvironment env) {
	IToken defaultToken = new Token(new DeferredTextAttribute(env,
		"com.ralnonor.rnc.default"));
	final IToken commentToken = new Token(new DeferredTextAttribute(env,
		"com.ralnonor.rnc.comment"));
	final IToken keywordToken = new Token(new DeferredTextAttribute(env,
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

	// Names; "element" and "attribute" at the start of the range are
	// keywords.
	rules.add(new IRule() {
	    public IToken evaluate(ICharacterScanner sc) {
		int s = getPos();
		int start = getStartPos();

		int c = sc.read();

		// Only when the position equals the range start is a word beginning with 'e' or 'a'
		// collected into buffer and compared whole. "element" gives keywordToken, while "elements"
		// or "a" gives idToken.
		if (s == start && (c == 'e' || c == 'a')) {
		    do {
			buffer.append((char) c);
			c = sc.read();
		    } while (XMLCharacter.isIDPart(c));
		    // Gives back the first non-name character so the next token starts there.
		    sc.unread();
		    String word = buffer.toString();
		    buffer.setLength(0);
		    if (word.equals("element") || word.equals("attribute"))
			return keywordToken;
		    return idToken;
		} else if (XMLCharacter.isIDStart(c)) {
		    do {
			c = sc.read();
		    } while (XMLCharacter.isIDPart(c));
		    sc.unread();
		    return idToken;
		} else if (c == '*') {
		    // '*' is consumed on its own as an identifier. The operator set below leaves it out,
		    // so this rule is the one that claims it.
		    return idToken;
		} else {
		    sc.unread();
		    return Token.UNDEFINED;
		}
	    }
	});

	WordRule wordRule = new WordRule(new XMLWordDetector(), idToken);

	rules.add(new IRule() {
	    public IToken evaluate(ICharacterScanner sc) {
		int c = sc.read();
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
		    // Ends at CR, LF or end of file, leaving that character unread for the whitespace
		    // rule.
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

	rules.add(new CharSetRule(",|&?+-=", opToken));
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
		    // Whitespace after the backslash is skipped. With no name start after it, setPos(s)
		    // rewinds to just after the backslash and the final unread returns the backslash too,
		    // so the rule yields UNDEFINED.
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
