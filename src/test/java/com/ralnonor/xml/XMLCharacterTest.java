/*
 * Tests XMLCharacter's classification: whitespace is exactly space, tab, CR and LF, name-start and
 * name characters follow XML names, and decimal and hex digits serve character references; -1, a
 * scanner's end of input, is in none of the classes tested.
 */
package com.ralnonor.xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XMLCharacterTest {
    @Test
    public void whitespaceIsOnlyTheFourXmlSpaces() {
        assertTrue(XMLCharacter.isWhitespace(' '));
        assertTrue(XMLCharacter.isWhitespace('\t'));
        assertTrue(XMLCharacter.isWhitespace('\r'));
        assertTrue(XMLCharacter.isWhitespace('\n'));
        // Form feed, no-break space and -1 are not XML whitespace.
        assertFalse(XMLCharacter.isWhitespace('\f'));
        assertFalse(XMLCharacter.isWhitespace(0xA0));
        assertFalse(XMLCharacter.isWhitespace(-1));
        // a string: every character, so the empty one too
        assertTrue(XMLCharacter.isWhitespace(" \r\n\t"));
        // The string form asks whether every character is whitespace, which holds for the empty
        // string.
        assertTrue(XMLCharacter.isWhitespace(""));
        assertFalse(XMLCharacter.isWhitespace("  x "));
    }

    @Test
    public void nameStartAndNameCharacters() {
        for (char c : "aZ_:\u00e9\u4e2d".toCharArray()) {
            assertTrue(String.valueOf(c), XMLCharacter.isIDStart(c));
            assertTrue(String.valueOf(c), XMLCharacter.isIDPart(c));
        }
        // only inside a name
        for (char c : "-.09\u00b7\u0301".toCharArray()) {
            // Hyphen, dot, digits, middle dot and a combining accent may continue a name but not
            // start one.
            assertFalse(String.valueOf(c), XMLCharacter.isIDStart(c));
            assertTrue(String.valueOf(c), XMLCharacter.isIDPart(c));
        }
        for (char c : " <>=&;%#'\"/\u00d7".toCharArray()) {
            // Markup delimiters, quotes and the multiplication sign are not name characters.
            assertFalse(String.valueOf(c), XMLCharacter.isIDPart(c));
        }
        // end of a scanner's input
        assertFalse(XMLCharacter.isIDStart(-1));
        assertFalse(XMLCharacter.isIDPart(-1));
        // both halves of a character above #xFFFF
        String gothic = new String(Character.toChars(0x10330));
        // Each surrogate half of U+10330 is accepted, so a name scanned one char at a time can
        // hold characters above U+FFFF.
        assertTrue(XMLCharacter.isIDStart(gothic.charAt(0)));
        assertTrue(XMLCharacter.isIDPart(gothic.charAt(1)));
    }

    @Test
    public void digitsOfCharacterReferences() {
        assertTrue(XMLCharacter.isDigit('7'));
        assertFalse(XMLCharacter.isDigit('a'));
        assertTrue(XMLCharacter.isHexDigit('7'));
        assertTrue(XMLCharacter.isHexDigit('f'));
        assertTrue(XMLCharacter.isHexDigit('F'));
        assertFalse(XMLCharacter.isHexDigit('g'));
        assertFalse(XMLCharacter.isHexDigit(';'));
    }
}
