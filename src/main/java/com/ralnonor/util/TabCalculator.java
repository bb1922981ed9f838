package com.ralnonor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts between leading whitespace and column counts for one tab width and one
 * "spaces for tabs" setting.
 * <ul>
 * <li>Counting: a space advances one column, a tab to the next multiple of the tab width
 * (tab width 4: "  \t" is 4 columns, "\t  " is 6).</li>
 * <li>Building: {@link #countToString(int)} writes n columns as n spaces when spaces are used for
 * tabs, otherwise as n / width tabs followed by n % width spaces. Zero or fewer columns give "".</li>
 * <li>One indentation level is tabWidth columns: {@link #tabIn(int)} adds tabWidth to a count,
 * {@link #tabIn(String)} adds it to the width of leading whitespace. Neither rounds to a tab stop;
 * {@link #roundUp(int)} does that for callers that want it.</li>
 * </ul>
 * A tab width below 1 is taken as 1.
 */
public class TabCalculator {
	private final int fTabWidth;
	private final boolean fSpacesForTabs;

	/**
	 * @param tabWidth columns per tab and per indentation level
	 * @param spacesForTabs true to indent with spaces only, false to use tabs where they fit
	 */
	public TabCalculator(int tabWidth, boolean spacesForTabs) {
		// A width below 1 becomes 1, so the divisions in advance, countToString and roundUp never
		// divide by zero.
		fTabWidth = Math.max(1, tabWidth);
		fSpacesForTabs = spacesForTabs;
	}

	public int getTabWidth() {
		return fTabWidth;
	}

	public boolean getSpacesForTabs() {
		return fSpacesForTabs;
	}

	/** The text one press of Tab inserts: tabWidth spaces, or a single tab character. */
	public String getTab() {
		return fSpacesForTabs ? spaces(fTabWidth) : "\t";
	}

	/**
	 * Indent prefixes for SourceViewerConfiguration.getIndentPrefixes, built the way the
	 * platform's default does: with tabs, "\t", " \t", "  \t", ..., tabWidth spaces, then "";
	 * with spaces, tabWidth spaces, tabWidth-1 spaces + "\t", ..., "\t", then "".
	 */
	public String[] calculateIndentPrefixes() {
		List list = new ArrayList();
		// Runs tabWidth + 1 times, and "" is added after, giving tabWidth + 2 prefixes. Each
		// non-empty prefix measures exactly tabWidth columns. With tab width 4 and tabs: "\t", "
		// \t", "  \t", "   \t", "    ", "".
		for (int i = 0; i <= fTabWidth; i++) {
			StringBuilder prefix = new StringBuilder();
			if (fSpacesForTabs) {
				// Entry i has tabWidth - i spaces and then a tab. Only entry 0 has no tab, so it
				// is a full level of spaces.
				for (int j = 0; j + i < fTabWidth; j++) prefix.append(' ');
				if (i != 0) prefix.append('\t');
			} else {
				for (int j = 0; j < i; j++) prefix.append(' ');
				// The last entry is tabWidth spaces with no tab. A tab after them would reach the
				// next tab stop.
				if (i != fTabWidth) prefix.append('\t');
			}
			list.add(prefix.toString());
		}
		list.add("");
		return (String[]) list.toArray(new String[list.size()]);
	}

	/** Column reached after the character c when it starts at column col. */
	private int advance(int col, char c) {
		// A tab starting on a tab stop still moves a full width. With width 4, column 4 goes to 8
		// and column 5 also goes to 8.
		return c == '\t' ? (col / fTabWidth + 1) * fTabWidth : col + 1;
	}

	private static boolean isBlank(char c) {
		return c == ' ' || c == '\t';
	}

	/**
	 * Measures the spaces and tabs at the start of s. result[0] receives the width in columns,
	 * result[1] the index of the first other character (s.length() if there is none).
	 */
	public void countLeadingWhitespace(String s, int[] result) {
		countLeadingWhitespace(s.toCharArray(), 0, result);
	}

	/**
	 * Measures the spaces and tabs in chars from pos (a line start, column 0). result[0] receives
	 * the width in columns, result[1] the index of the first other character (a line break, text,
	 * or chars.length).
	 */
	public void countLeadingWhitespace(char[] chars, int pos, int[] result) {
		int col = 0;
		int i = pos;
		// Stops at the first character that is not a space or tab, so a line break ends the count.
		// Columns start at 0, so pos must be a line start.
		while (i < chars.length && isBlank(chars[i])) {
			col = advance(col, chars[i]);
			i++;
		}
		result[0] = col;
		result[1] = i;
	}

	/**
	 * The smallest leading width among the lines of chars that hold something other than spaces
	 * and tabs, capped at tabWidth: the number of columns a shift-left can take from every line.
	 * Blank lines do not count. 0 when some line starts without whitespace or there is no such line.
	 */
	public int computeMinShiftCount(char[] chars) {
		// Starting at tabWidth caps the result at one level, even if every line is indented
		// deeper.
		int min = fTabWidth;
		boolean any = false;
		int[] ret = new int[2];
		int pos = 0;
		int end = chars.length;
		while (pos < end) {
			countLeadingWhitespace(chars, pos, ret);
			int p = ret[1];
			// Only lines with text count. Lines that are empty or hold only whitespace end at a
			// break or at the end.
			if (p < end && chars[p] != '\r' && chars[p] != '\n') {
				any = true;
				min = Math.min(min, ret[0]);
			}
			while (p < end && chars[p] != '\r' && chars[p] != '\n') p++;
			// Steps over the '\n' of "\r\n", so both characters end one line.
			if (p < end && chars[p] == '\r' && p + 1 < end && chars[p + 1] == '\n') p++;
			pos = p + 1;
		}
		return any ? min : 0;
	}

	/** Whitespace of the given width (see the class comment); "" for 0 or less. */
	public String countToString(int count) {
		if (count <= 0) return "";
		if (fSpacesForTabs) return spaces(count);
		StringBuilder sb = new StringBuilder();
		// Width 10 with tab width 4 gives two tabs and then two spaces.
		for (int i = count / fTabWidth; i > 0; i--) sb.append('\t');
		for (int i = count % fTabWidth; i > 0; i--) sb.append(' ');
		return sb.toString();
	}

	/** Display width of a whole line in columns, tabs expanded (the line break is not counted). */
	public int countWholeLine(String line) {
		int col = 0;
		for (int i = 0, n = line.length(); i < n; i++) {
			char c = line.charAt(i);
			// Stops at the first line break, so any text after it is not measured.
			if (c == '\r' || c == '\n') break;
			col = advance(col, c);
		}
		return col;
	}

	/**
	 * The leading spaces and tabs of s rewritten with {@link #countToString(int)} (same width,
	 * tabs or spaces as set); the rest of s is kept: with tab width 4 and tabs, "    \t x" gives
	 * "\t\t x".
	 */
	public String normalizeLeadingWhitespace(String s) {
		int[] ret = new int[2];
		countLeadingWhitespace(s, ret);
		// ret[1] is where the whitespace ends, so the rest of s is kept unchanged.
		return countToString(ret[0]) + s.substring(ret[1]);
	}

	/** The smallest multiple of the tab width that is &gt;= count (0 stays 0). */
	public int roundUp(int count) {
		if (count <= 0) return 0;
		// With tab width 4, 5 becomes 8 and 8 stays 8.
		return ((count + fTabWidth - 1) / fTabWidth) * fTabWidth;
	}

	/** One indentation level more: count + tabWidth. */
	public int tabIn(int count) {
		return count + fTabWidth;
	}

	/**
	 * The indent one level deeper than the leading whitespace of s: countToString(width of the
	 * leading spaces and tabs + tabWidth). Only the leading whitespace of s is measured.
	 */
	public String tabIn(String s) {
		int[] ret = new int[2];
		countLeadingWhitespace(s, ret);
		// With tab width 4 and spaces, "  \tx" measures 4, so the result is 8 spaces.
		return countToString(tabIn(ret[0]));
	}

	/**
	 * Like {@link #tabIn(String)} but measures all of s as display columns, text included: the
	 * indent one level deeper than the column where s ends (with tab width 4 and spaces,
	 * "  <a>" gives 9 spaces).
	 */
	public String tabInWhole(String s) {
		return countToString(tabIn(countWholeLine(s)));
	}

	private static String spaces(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) sb.append(' ');
		return sb.toString();
	}
}
