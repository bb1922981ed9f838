package com.ralnonor.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over XML text. The scanning methods work on s between an index and end (exclusive)
 * and return an index; they never look at s outside that range.
 */
public final class Util {
    private Util() {
    }

    /**
     * The prefix of a qualified name: "xs:element" gives "xs", "element" gives "".
     */
    public static String getPrefix(String qname) {
        // Only the first colon counts: "a:b:c" gives "a".
        int colon = qname.indexOf(':');
        return colon < 0 ? "" : qname.substring(0, colon);
    }

    /**
     * The index of the first non-whitespace character at or after pos, or end.
     */
    public static int skipWhitespace(String s, int pos, int end) {
        while (pos < end && XMLCharacter.isWhitespace(s.charAt(pos)))
            ++pos;
        return pos;
    }

    /**
     * The index of the first character at or after pos that cannot be part of a name, or end.
     */
    public static int skipId(String s, int pos, int end) {
        while (pos < end && XMLCharacter.isIDPart(s.charAt(pos)))
            ++pos;
        return pos;
    }

    /**
     * The index of the first c at or after pos, or end when there is none.
     */
    public static int skipToChar(char c, String s, int pos, int end) {
        while (pos < end && s.charAt(pos) != c)
            ++pos;
        return pos;
    }

    /**
     * The start of the name that pos is in or just after: pos goes back over name characters,
     * not below beg. Equal to hiId(pos, ...) when there is no name at pos.
     */
    public static int loId(int pos, String s, int beg, int end) {
        // Looks at pos - 1, so a pos just after a name still finds its start; pos never goes below
        // beg.
        while (pos > beg && XMLCharacter.isIDPart(s.charAt(pos - 1)))
            --pos;
        return pos;
    }

    /**
     * The end (exclusive) of the name that pos is in or just before: pos goes forward over name
     * characters, not past end.
     */
    public static int hiId(int pos, String s, int beg, int end) {
        // Going forward only end bounds the scan; beg is unused and only mirrors loId.
        return skipId(s, pos, end);
    }

    /**
     * True when i lies in 0..end-1 and s has c there.
     */
    public static boolean isChar(char c, String s, int i, int end) {
        // The bounds test lets a caller ask about pos - 1 or pos + 1 without checking the range
        // first.
        return i >= 0 && i < end && s.charAt(i) == c;
    }

    /**
     * True when i lies in 0..end-1 and s has a name start character there.
     */
    public static boolean isIdStart(String s, int i, int end) {
        return i >= 0 && i < end && XMLCharacter.isIDStart(s.charAt(i));
    }

    /**
     * True when x lies in the outer range lo..hi, both ends included: an offset just after a
     * name still belongs to it.
     */
    public static boolean outRange(int x, int lo, int hi) {
        // Example: for a name starting at 3 whose hiId is 7, offsets 3 through 7 are in range, so
        // a caret right after the last character still counts.
        return lo <= x && x <= hi;
    }

    /**
     * Reads a document type declaration, "&lt;!DOCTYPE root PUBLIC 'pub' 'sys' ..." or
     * "&lt;!DOCTYPE root SYSTEM 'sys' ...", into results: [0] the root name, [1] the public id,
     * [2] the system id. An entry that is not there, or whose literal is unterminated, is null.
     */
    public static void parseDoctype(String s, String[] results) {
        results[0] = results[1] = results[2] = null;
        int end = s.length();
        // Without the keyword the text is read from 0, so "root SYSTEM 'a.dtd'" also works.
        int pos = s.startsWith("<!DOCTYPE") ? "<!DOCTYPE".length() : 0;
        pos = skipWhitespace(s, pos, end);
        int beg = pos;
        // skipId also takes digits, '-' and '.', so the root name's first character is not
        // checked.
        pos = skipId(s, pos, end);
        if (pos > beg)
            results[0] = s.substring(beg, pos);
        pos = skipWhitespace(s, pos, end);
        beg = pos;
        pos = skipId(s, pos, end);
        // The keyword is matched case-sensitively: "system" sets nothing beyond the root name.
        String keyword = s.substring(beg, pos);
        if ("PUBLIC".equals(keyword)) {
            pos = parseLiteral(s, skipWhitespace(s, pos, end), end, results, 1);
            // After a missing public literal pos stays on the same character, so this finds no
            // quote either and the system id stays null; after an unterminated one pos is end.
            parseLiteral(s, skipWhitespace(s, pos, end), end, results, 2);
        }
        else if ("SYSTEM".equals(keyword)) {
            parseLiteral(s, skipWhitespace(s, pos, end), end, results, 2);
        }
    }

    /**
     * Reads the quoted literal that starts at pos into results[index], without its quotes, and
     * returns the index after the closing quote. With no quote at pos, pos is returned; with no
     * closing quote, end. In both cases results[index] is left as it was.
     */
    public static int parseLiteral(String s, int pos, int end, String[] results, int index) {
        if (pos >= end)
            return pos;
        char quote = s.charAt(pos);
        if (quote != '"' && quote != '\'')
            return pos;
        // Only the opening quote character closes the literal; the other kind may occur inside it.
        int close = skipToChar(quote, s, pos + 1, end);
        if (close == end)
            return end;
        results[index] = s.substring(pos + 1, close);
        return close + 1;
    }

    /**
     * Drops leading and trailing whitespace and turns every inner run of it into one space:
     * " a \n b " gives "a b".
     */
    public static String normalizeWs(String s) {
        // The result is never longer than s.
        StringBuffer b = new StringBuffer(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (XMLCharacter.isWhitespace(c)) {
                // Whitespace before the first kept character sets no pending space, and a pending
                // space is only written before a following character, so both ends come out
                // trimmed.
                space = b.length() > 0;
            }
            else {
                if (space)
                    b.append(' ');
                space = false;
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * The items of an XML list, which runs of whitespace separate: "urn:a  a.xsd" gives
     * {"urn:a", "a.xsd"}; an empty or all-whitespace string gives none.
     */
    public static String[] xmlListToArray(String s) {
        List items = new ArrayList();
        int end = s.length();
        int pos = skipWhitespace(s, 0, end);
        while (pos < end) {
            int beg = pos;
            while (pos < end && !XMLCharacter.isWhitespace(s.charAt(pos)))
                ++pos;
            items.add(s.substring(beg, pos));
            // Items never come out empty, since each one starts on a non-whitespace character.
            pos = skipWhitespace(s, pos, end);
        }
        return (String[]) items.toArray(new String[items.size()]);
    }
}
