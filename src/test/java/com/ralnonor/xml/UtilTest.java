/*
 * Tests the Util helpers that read doctype declarations, quoted literals and names out of a
 * string. Each helper works on a range from a start index to an end index and stays within it, and
 * int results are indexes into the string.
 */
package com.ralnonor.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {
    @Test
    public void parseDoctypeFillsRootPublicAndSystemId() {
        String[] r = new String[3];
        // Single and double quotes both work, and a newline separates parts like a space.
        Util.parseDoctype("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0//EN\"\n  'x.dtd' [", r);
        assertArrayEquals(new String[] {"html", "-//W3C//DTD XHTML 1.0//EN", "x.dtd"}, r);
        Util.parseDoctype("<!DOCTYPE a SYSTEM \"a.dtd\">", r);
        assertArrayEquals(new String[] {"a", null, "a.dtd"}, r);
        // the array is reused: what the last doctype lacks is null
        Util.parseDoctype("<!DOCTYPE b [", r);
        assertArrayEquals(new String[] {"b", null, null}, r);
        // A system literal with no closing quote is not stored.
        Util.parseDoctype("<!DOCTYPE c SYSTEM 'c.dtd", r);
        assertArrayEquals(new String[] {"c", null, null}, r);
    }

    @Test
    public void parseLiteralReturnsTheIndexAfterIt() {
        String s = "PUBLIC 'p' \"s\" 'open";
        String[] r = new String[2];
        // From the quote at 7, 'p' closes at 9, so 10 is returned.
        assertEquals(10, Util.parseLiteral(s, 7, s.length(), r, 0));
        assertEquals("p", r[0]);
        assertEquals(14, Util.parseLiteral(s, 11, s.length(), r, 1));
        assertEquals("s", r[1]);
        // no quote: nothing read; no closing quote: the end
        assertEquals(6, Util.parseLiteral(s, 6, s.length(), r, 0));
        // An unclosed literal from 15 returns the end and leaves r[0] as it was.
        assertEquals(s.length(), Util.parseLiteral(s, 15, s.length(), r, 0));
        assertEquals("p", r[0]);
    }

    @Test
    public void scanningAParameterEntityReference() {
        // as DTDDefinitionFinder finds %ent; in a content model, with the caret in "ent"
        String s = "<!ELEMENT a (%ent;|b)>";
        // From offset 15, inside ent, loId walks back to 14 and hiId forward to 17, the semicolon,
        // with 12 as the range start.
        int off = 15;
        int i1 = Util.loId(off, s, 12, s.length());
        int i2 = Util.hiId(off, s, 12, s.length());
        assertEquals("ent", s.substring(i1, i2));
        assertTrue(Util.isChar('%', s, i1 - 1, s.length()));
        assertTrue(Util.isChar(';', s, i2, s.length()));
        // Indexes outside the string give false instead of throwing.
        assertFalse(Util.isChar('<', s, -1, s.length()));
        assertFalse(Util.isChar('>', s, s.length(), s.length()));
        // a selection may end anywhere in lo..hi, both included
        assertTrue(Util.outRange(i2 + 1, i1 - 1, i2 + 1));
        assertTrue(Util.outRange(i1 - 1, i1 - 1, i2 + 1));
        assertFalse(Util.outRange(i2 + 2, i1 - 1, i2 + 1));
        // no name at the offset
        assertEquals(Util.loId(12, s, 0, s.length()), Util.hiId(12, s, 0, s.length()));
    }

    @Test
    public void skippingWithinTheRange() {
        String s = "<!ENTITY % e SYSTEM 'e.ent'>";
        int end = s.length();
        // From 8 the space is skipped to % at 9; past the next space, e at 11 starts a name that
        // skipId ends at 12.
        int pos = Util.skipWhitespace(s, 8, end);
        assertTrue(Util.isChar('%', s, pos, end));
        pos = Util.skipWhitespace(s, pos + 1, end);
        assertTrue(Util.isIdStart(s, pos, end));
        assertEquals(12, Util.skipId(s, pos, end));
        // The quote is at 20; a character that never occurs gives end.
        assertEquals(20, Util.skipToChar('\'', s, 12, end));
        assertEquals(end, Util.skipToChar('"', s, 12, end));
        // never past end, even inside the string
        assertEquals(3, Util.skipId("abcdef", 0, 3));
        assertFalse(Util.isIdStart(s, 9, 9));
    }

    @Test
    public void listsNamesAndWhitespace() {
        // Items are split on whitespace with the ends dropped; all-whitespace input gives an empty
        // array.
        assertArrayEquals(new String[] {"urn:a", "a.xsd"}, Util.xmlListToArray("  urn:a\n\ta.xsd "));
        assertEquals(0, Util.xmlListToArray(" \n").length);
        // Whitespace runs become one space and the ends are trimmed.
        assertEquals("a b c", Util.normalizeWs("\n a  b\tc \r\n"));
        assertEquals("", Util.normalizeWs("  "));
        // The part before the colon, or empty for an unprefixed name.
        assertEquals("xs", Util.getPrefix("xs:element"));
        assertEquals("", Util.getPrefix("element"));
    }
}
