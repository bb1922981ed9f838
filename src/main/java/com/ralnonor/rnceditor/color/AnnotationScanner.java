/*
 * Tokenizes text for coloring. Every word, escaped name and each of the characters [ ] = < takes
 * the annotation attribute, while quoted literals and # comments take their own. Rules are tried
 * in list order and the first token other than UNDEFINED wins, so whitespace is taken before
 * anything else. A character no rule matches falls to the bad token set as the default return
 * token.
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

public class AnnotationScanner extends MarkScanner {

    public AnnotationScanner(IEditorEnvironment env) {
	final IToken annoToken = new Token(new DeferredTextAttribute(env, "com.ralnonor.rnc.anno"));
	final IToken commentToken = new Token(new DeferredTextAttribute(env, "com.ralnonor.rnc.comment"));
	final IToken stringToken = new Token(new DeferredTextAttribute(env, "com.ralnonor.rnc.string"));
	IToken badToken = new Token(new DeferredTextAttribute(env, "com.ralnonor.rnc.bad"));

	List<IRule> rules = new LinkedList<IRule>();

	rules.add(new WhitespaceRule(new XMLWhitespaceDetector()));

	// Listed keywords and every other word the detector accepts both map to annoToken, so they
	// color alike.
	WordRule wordRule = new WordRule(new XMLWordDetector(), annoToken);
	for (int i = 0; i < RNCConstants.KEYWORDS.length; i++) {
	    wordRule.addWord(RNCConstants.KEYWORDS[i], annoToken);
	}
	rules.add(wordRule);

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
		// Stops at CR, LF or end of file, and the unread leaves that character out of the comment
		// for the whitespace rule to scan next.
		if (c == '#') {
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

	rules.add(new CharSetRule("[]=<", annoToken));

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
		    // If no name start follows the backslash and any whitespace, setPos(s) rewinds to the
		    // mark taken just after the backslash, and the unread below gives the backslash back,
		    // yielding UNDEFINED.
		    if (XMLCharacter.isIDStart(c)) {
			do {
			    c = sc.read();
			} while (XMLCharacter.isIDPart(c));
			sc.unread();
			return annoToken;
		    } else
			setPos(s);
		}
		sc.unread();
		return Token.UNDEFINED;
	    }
	});

	setRules(rules.toArray(new IRule[rules.size()]));
	setDefaultReturnToken(badToken);
    }
}
