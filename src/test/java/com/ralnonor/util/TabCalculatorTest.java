/*
 * Tests TabCalculator at tab width 4, once writing tabs and once spaces: measuring leading
 * whitespace in columns where a tab advances to the next tab stop, building an indent of a given
 * width, adding one indent level, and the indent prefixes and minimum shift used when lines are
 * shifted.
 */
package com.ralnonor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TabCalculatorTest {
	private final TabCalculator tabs = new TabCalculator(4, false);
	private final TabCalculator spaces = new TabCalculator(4, true);

	@Test
	public void settingsAndTab() {
		assertEquals(4, tabs.getTabWidth());
		assertEquals(false, tabs.getSpacesForTabs());
		assertEquals(true, spaces.getSpacesForTabs());
		assertEquals("\t", tabs.getTab());
		assertEquals("    ", spaces.getTab());
		// A width of 0 is raised to 1.
		assertEquals(1, new TabCalculator(0, false).getTabWidth());
	}

	@Test
	public void countLeadingWhitespaceExpandsTabsToTabStops() {
		int[] r = new int[2];
		// r[0] is the column reached and r[1] where scanning stopped: two spaces then a tab reach
		// column 4 after 3 characters.
		tabs.countLeadingWhitespace("  \t<a>", r);
		assertEquals(4, r[0]);
		assertEquals(3, r[1]);
		tabs.countLeadingWhitespace("\t  x", r);
		// A leading tab gives 4, then two spaces give 6.
		assertEquals(6, r[0]);
		assertEquals(3, r[1]);
		tabs.countLeadingWhitespace("   ", r);
		assertEquals(3, r[0]);
		assertEquals(3, r[1]);
		// char[] form starts at pos and stops at a line break
		char[] text = "a\n \t\nb".toCharArray();
		// Starting at index 2, the space and tab reach column 4; r[1] is the array index 4 of the
		// newline, not a count of 2.
		tabs.countLeadingWhitespace(text, 2, r);
		assertEquals(4, r[0]);
		assertEquals(4, r[1]);
	}

	@Test
	public void countToStringUsesTabsOrSpaces() {
		// Width 10 is two tabs (8 columns) plus two spaces; zero or negative widths give an empty
		// string.
		assertEquals("\t\t  ", tabs.countToString(10));
		assertEquals("          ", spaces.countToString(10));
		assertEquals("", tabs.countToString(0));
		assertEquals("", tabs.countToString(-3));
	}

	@Test
	public void tabInAddsOneLevelWithoutRounding() {
		// One tab width is added as is: 3 becomes 7, not the next stop 8.
		assertEquals(7, tabs.tabIn(3));
		assertEquals(8, tabs.tabIn(4));
		assertEquals("\t\t", tabs.tabIn("\t"));
		// Two spaces plus 4 is column 6, written as one tab and two spaces.
		assertEquals("\t  ", tabs.tabIn("  "));
		assertEquals("      ", spaces.tabIn("  "));
		assertEquals("    ", spaces.tabIn(""));
		// only the leading whitespace is measured
		assertEquals("\t\t", tabs.tabIn("\t<a>"));
	}

	@Test
	public void tabInWholeMeasuresTextToo() {
		// The whole line is measured: "  <a>" ends at column 5, plus 4 makes 9.
		assertEquals("         ", spaces.tabInWhole("  <a>"));
		assertEquals("\t\t ", tabs.tabInWhole("  <a>"));
		assertEquals("\t\t  ", tabs.tabInWhole("\tab"));
	}

	@Test
	public void roundUpToTabBoundary() {
		assertEquals(0, tabs.roundUp(0));
		assertEquals(4, tabs.roundUp(1));
		assertEquals(4, tabs.roundUp(4));
		assertEquals(8, tabs.roundUp(5));
	}

	@Test
	public void countWholeLine() {
		assertEquals(5, tabs.countWholeLine("hello"));
		// ab reaches 2, the tab jumps to 4, cde ends at 7.
		assertEquals(7, tabs.countWholeLine("ab\tcde"));
		// Trailing line break characters are not counted.
		assertEquals(2, tabs.countWholeLine("ab\r\n"));
	}

	@Test
	public void normalizeLeadingWhitespaceKeepsWidthAndRest() {
		// Four spaces reach 4, the tab 8, the space 9: two tabs and a space, then the rest
		// unchanged.
		assertEquals("\t\t x", tabs.normalizeLeadingWhitespace("    \t x"));
		assertEquals("         x", spaces.normalizeLeadingWhitespace("    \t x"));
		assertEquals("", tabs.normalizeLeadingWhitespace(""));
	}

	@Test
	public void minShiftCountSkipsBlankLinesAndIsCappedAtTabWidth() {
		// The smallest indent among non-blank lines is 2; empty and whitespace-only lines are
		// ignored.
		assertEquals(2, tabs.computeMinShiftCount("  a\n\t b\n\n   \n".toCharArray()));
		// Both lines are indented 8 columns, but the result is capped at the tab width, 4.
		assertEquals(4, tabs.computeMinShiftCount("\t\ta\r\n        b\r\n".toCharArray()));
		assertEquals(0, tabs.computeMinShiftCount("  a\nb\n".toCharArray()));
		assertEquals(0, tabs.computeMinShiftCount("   \n".toCharArray()));
		assertEquals(0, tabs.computeMinShiftCount(new char[0]));
	}

	@Test
	public void indentPrefixesLikeThePlatformDefault() {
		// In tab mode, a tab after zero to three spaces, then four spaces, then empty; spaces mode
		// puts the first five in reverse order.
		assertArrayEquals(new String[] { "\t", " \t", "  \t", "   \t", "    ", "" },
				tabs.calculateIndentPrefixes());
		assertArrayEquals(new String[] { "    ", "   \t", "  \t", " \t", "\t", "" },
				spaces.calculateIndentPrefixes());
	}
}
