/*
 * Covers the string helpers behind the stored preferences: hex escaping of cells, packing arrays
 * into one string and back, and public-id whitespace normalization.
 */
package com.ralnonor.xmleditor.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrefUtilsTest {

    /**
     * Each cell is escaped before packing because unpacking splits on spaces ("html project" gives
     * two cells). An unescaped space or tab inside a cell would split it in two.
     */
    private static String[] roundTrip(String[] cells) {
        String[] escaped = new String[cells.length];
        for (int i = 0; i < cells.length; i++) {
            escaped[i] = PrefUtils.hexEscape(cells[i]);
        }
        String[] back = PrefUtils.unpackNormalizedArray(PrefUtils.packNormalizedArray(escaped));
        for (int i = 0; i < back.length; i++) {
            back[i] = PrefUtils.hexUnescape(back[i]);
        }
        return back;
    }

    @Test
    public void columnsRoundTripWithEmptyCellsSpacesAndPercent() {
        // The cases cover an empty array, one empty cell, a leading empty cell, and empty cells in
        // the middle and at the end next to a tab and a percent sign.
        String[][] columns = {
            {},
            {""},
            {"", "x"},
            {"-//W3C//DTD XHTML 1.0//EN", "", "50%\tdone", ""},
        };
        for (int i = 0; i < columns.length; i++) {
            assertArrayEquals(columns[i], roundTrip(columns[i]));
        }
    }

    @Test
    public void readsTheDefaultPreferenceStrings() {
        assertArrayEquals(new String[] {"html", "project"}, PrefUtils.unpackNormalizedArray("html project"));
        assertEquals("-//W3C//DTD XHTML 1.0 Transitional//EN",
                     PrefUtils.hexUnescape("-//W3C//DTD%20XHTML%201.0%20Transitional//EN"));
        // Malformed escapes are left as they are: %zz is not hex, and %4 has only one digit.
        assertEquals("a%zz%4", PrefUtils.hexUnescape("a%zz%4"));
    }

    @Test
    public void publicIdWhitespaceIsNormalized() {
        // Leading and trailing whitespace is dropped, and the inner run of space, CR and LF
        // becomes a single space.
        assertEquals("-//A//B C//EN", PrefUtils.normalizePubid(" \t-//A//B \r\n  C//EN  "));
    }
}
