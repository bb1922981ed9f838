/*
 * Scans short texts with a RuleBasedScanner holding only an XMLElementRule for "<" and ">", and
 * checks each token's kind, offset and length: quoted ">" is skipped, an unclosed tag runs to the
 * end, and other text is declined.
 */
package com.ralnonor.xmleditor.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.junit.Test;

public class XMLElementRuleTest {
	private static final IToken TAG = new Token("tag");

	private static RuleBasedScanner scanner(String text) {
		RuleBasedScanner s = new RuleBasedScanner();
		s.setRules(new IRule[] { new XMLElementRule(TAG, "<", ">") });
		s.setRange(new Document(text), 0, text.length());
		return s;
	}

	@Test
	public void quotedEndCharacterDoesNotEndTheTag() {
		RuleBasedScanner s = scanner("<a b=\">\" c='>'>text");
		assertSame(TAG, s.nextToken());
		// 15 is the whole tag through its last ">", so the ">" inside both the double and the
		// single quotes was passed over.
		assertEquals(15, s.getTokenLength());
	}

	@Test
	public void unclosedTagRunsToEndOfInput() {
		RuleBasedScanner s = scanner("<a b=\"x");
		assertSame(TAG, s.nextToken());
		// All 7 characters, open quote included, belong to the tag, so only EOF is left.
		assertEquals(7, s.getTokenLength());
		assertSame(Token.EOF, s.nextToken());
	}

	@Test
	public void otherTextIsLeftToTheNextRule() {
		// The rule declines at 'x' and gives it back, so the scanner steps over one character.
		RuleBasedScanner s = scanner("x<a>");
		s.nextToken();
		assertEquals(1, s.getTokenLength());
		assertSame(TAG, s.nextToken());
		assertEquals(1, s.getTokenOffset());
		assertEquals(3, s.getTokenLength());
	}
}
