/*
 * Tests the RuleUtils helpers on a StringScanner: scanLiteral returns a quoted literal's text, or
 * null when it is never closed; skipLiteral leaves the scanner just past the closing quote; skipWS
 * returns the first non-whitespace character it consumed, or EOF.
 */
package com.ralnonor.rnceditor.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.junit.Test;

public class RuleUtilsTest {

	private static String literal(String text) {
		// The scan starts just past the opening quote, as RNCEditor does.
		return RuleUtils.scanLiteral(text.charAt(0), new StringScanner(text, 1));
	}

	@Test
	public void scanLiteralReadsSingleTripleAndEmptyLiterals() {
		assertEquals("a.rnc", literal("\"a.rnc\" rest"));
		assertEquals("it's", literal("\"it's\""));
		assertEquals("", literal("'' x"));
		// Three quotes open a triple-quoted literal, so single and doubled quotes inside are text
		// and only three in a row close it.
		assertEquals("a \"q\" \"\"b", literal("\"\"\"a \"q\" \"\"b\"\"\" rest"));
		assertNull(literal("\"unclosed"));
	}

	@Test
	public void skipLiteralStopsJustPastClosingQuote() {
		// The scanner starts after the first of three quotes; the lone quote in x'y does not close
		// the literal, so the next read is the space.
		StringScanner s = new StringScanner("'''x'y''' z", 1);
		RuleUtils.skipLiteral('\'', s);
		assertEquals(' ', s.read());
		s = new StringScanner("\"ab", 1);
		RuleUtils.skipLiteral('"', s);
		// An unclosed literal leaves the scanner at EOF, not past it.
		assertEquals(ICharacterScanner.EOF, s.read());
		// Reading EOF counts as a step, so two unreads are needed to get back onto the last
		// character b.
		s.unread();
		s.unread();
		assertEquals('b', s.read());
	}

	@Test
	public void skipWSReturnsFirstOtherCharacterConsumed() {
		StringScanner s = new StringScanner(" \t\r\n{x", 0);
		assertEquals('{', RuleUtils.skipWS(s));
		assertEquals('x', s.read());
		s = new StringScanner("a b", 0);
		// This form takes a character already read; one that is not whitespace comes back as is.
		assertEquals('a', RuleUtils.skipWS(s.read(), s));
		assertEquals(ICharacterScanner.EOF, RuleUtils.skipWS(new StringScanner("  ", 0)));
	}
}
