package com.ralnonor.xml;

/**
 * The character classes of XML 1.0 (fifth edition). The tests take an int so that the -1 of an
 * exhausted ICharacterScanner is simply no member of any class; a char widens to it.
 * <p>
 * Text is scanned one UTF-16 unit at a time, so a character above #xFFFF arrives as two
 * surrogates: the name tests accept both halves, which keeps such a name in one piece.
 */
public final class XMLCharacter {
    private XMLCharacter() {
    }

    /**
     * S: #x20, #x9, #xD or #xA.
     */
    public static boolean isWhitespace(int c) {
        // Only these four; other Unicode spaces such as #xA0 are not whitespace here.
        return c == 0x20 || c == 0x9 || c == 0xD || c == 0xA;
    }

    /**
     * True when every character of s is whitespace, so also for "".
     */
    public static boolean isWhitespace(String s) {
        for (int i = s.length() - 1; i >= 0; --i) {
            if (!isWhitespace(s.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * NameStartChar: a letter of the ranges below, '_' or ':'.
     */
    public static boolean isIDStart(int c) {
        // -1 falls in this branch and matches nothing.
        if (c < 0x80)
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == ':';
        // The last range is only reached by an int code point; a char never exceeds #xFFFF.
        return (c >= 0xC0 && c <= 0xD6)
            || (c >= 0xD8 && c <= 0xF6)
            || (c >= 0xF8 && c <= 0x2FF)
            || (c >= 0x370 && c <= 0x37D)
            || (c >= 0x37F && c <= 0x1FFF)
            || (c >= 0x200C && c <= 0x200D)
            || (c >= 0x2070 && c <= 0x218F)
            || (c >= 0x2C00 && c <= 0x2FEF)
            || (c >= 0x3001 && c <= 0xD7FF)
            || (c >= 0xD800 && c <= 0xDFFF)     // surrogates, see the class comment
            || (c >= 0xF900 && c <= 0xFDCF)
            || (c >= 0xFDF0 && c <= 0xFFFD)
            || (c >= 0x10000 && c <= 0xEFFFF);
    }

    /**
     * NameChar: a NameStartChar, '-', '.', a digit, #xB7, #x300-#x36F or #x203F-#x2040.
     */
    public static boolean isIDPart(int c) {
        // Digits, '-' and '.' pass here but not in isIDStart, so skipId takes "1a" while isIdStart
        // rejects it.
        if (c < 0x80)
            return isIDStart(c) || (c >= '0' && c <= '9') || c == '-' || c == '.';
        return isIDStart(c)
            || c == 0xB7
            || (c >= 0x300 && c <= 0x36F)
            || (c >= 0x203F && c <= 0x2040);
    }

    /**
     * [0-9], the digits of a decimal character reference.
     */
    public static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    /**
     * [0-9a-fA-F], the digits of a hexadecimal character reference.
     */
    public static boolean isHexDigit(int c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
