package com.ralnonor.xml.parsers;

import com.ralnonor.xml.XMLCharacter;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the attributes of a tag given as its whole text, from the opening '&lt;' on. What opens
 * the tag is skipped: '&lt;', one of the markers "/", "?", "!", "%", "%@", and a name right after
 * them, so "&lt;foo", "&lt;/foo", "&lt;?xml", "&lt;!DOCTYPE" and "&lt;%@" all leave only what
 * follows. The tag ends at '&gt;', at "%&gt;", at '[' (the internal subset of a DOCTYPE), at ']'
 * (the "]&gt;" that closes it) or at the end of the text; a '/' or '?' before its end is no
 * attribute.
 * <p>
 * An attribute is a name, optionally followed by '=' and a value; whitespace may come around the
 * '='. A value is a quoted literal, or else the run of name characters after '='. A literal
 * without its closing quote runs to the end of the text. A name is a run of characters other than
 * whitespace and &lt; &gt; / ? = ' " [, so the "%" of "&lt;!ENTITY % e" is a name too.
 */
public class TagParser {
    private TagParser() {
    }

    /**
     * The attributes of the tag in buf[start..end) as a list alternating name and value. The
     * value is the text between the quotes as written (no reference is replaced), the text after
     * '=' when it is unquoted, "" for a name with '=' and no value, and null for a name alone.
     */
    public static List getAttributeList(char[] buf, int start, int end) {
        return getAttributeList(buf, start, end, null);
    }

    /**
     * As {@link #getAttributeList(char[], int, int)}; offsets, when not null, gets one Integer
     * per attribute: the index in buf of the attribute's name.
     */
    public static List getAttributeList(char[] buf, int start, int end, List offsets) {
        List list = new ArrayList();
        parse(buf, start, end, list, offsets, false);
        return list;
    }

    /**
     * The tag's attributes as a flat array of name and value pairs that, written out as
     * name=value with spaces between, give the tag's text back: here a value keeps its quotes.
     * A literal that follows no name gives a pair with a null name; a name alone, a null value.
     */
    public static String[] getAttributeArray(char[] buf, int start, int end) {
        List list = new ArrayList();
        parse(buf, start, end, list, null, true);
        return (String[]) list.toArray(new String[list.size()]);
    }

    private static void parse(char[] buf, int start, int end, List list, List offsets,
                              boolean raw) {
        int pos = start;
        // Without a leading '<' nothing is skipped, so the first name is read as an attribute.
        if (pos < end && buf[pos] == '<') {
            ++pos;
            if (pos < end && (buf[pos] == '/' || buf[pos] == '?' || buf[pos] == '!'))
                ++pos;
            else if (pos < end && buf[pos] == '%') {
                // A lone '%' is taken as the marker as well as "%@".
                if (++pos < end && buf[pos] == '@')
                    ++pos;
            }
            pos = skipName(buf, pos, end);
        }
        while (true) {
            pos = skipWhitespace(buf, pos, end);
            if (pos == end)
                return;
            char c = buf[pos];
            // A '%' ends the tag only when '>' follows it; otherwise it starts a name.
            if (c == '>' || c == '[' || c == ']' || (c == '%' && pos + 1 < end && buf[pos + 1] == '>'))
                return;
            // A literal after no name is kept only in raw mode, with a null name, so that text
            // like the ids in &lt;!DOCTYPE d PUBLIC "p" "s"&gt; comes back out.
            if (c == '"' || c == '\'') {
                int close = skipLiteral(buf, pos, end);
                if (raw) {
                    list.add(null);
                    list.add(new String(buf, pos, close - pos));
                }
                pos = close;
                continue;
            }
            // A stray '/', '?', '=' or '&lt;' is stepped over one character at a time so that the
            // loop always moves on.
            if (!isNameChar(c)) {
                ++pos;
                continue;
            }
            int nameBeg = pos;
            pos = skipName(buf, pos, end);
            String name = new String(buf, nameBeg, pos - nameBeg);
            String value = null;
            // The lookahead for '=' does not move pos, so with no '=' the next name starts right
            // after this one.
            int next = skipWhitespace(buf, pos, end);
            if (next < end && buf[next] == '=') {
                pos = skipWhitespace(buf, next + 1, end);
                int valueBeg = pos;
                if (pos < end && (buf[pos] == '"' || buf[pos] == '\'')) {
                    pos = skipLiteral(buf, pos, end);
                    if (raw)
                        value = new String(buf, valueBeg, pos - valueBeg);
                    else {
                        // The length test keeps a lone opening quote from counting as its own
                        // closing quote. For a='x' the value is "x". For a='x at the end it is
                        // still "x". For a=' at the end, pos is valueBeg + 1 and the value is "".
                        boolean closed = pos - 1 > valueBeg && buf[pos - 1] == buf[valueBeg];
                        int valueEnd = closed ? pos - 1 : pos;
                        value = new String(buf, valueBeg + 1, valueEnd - valueBeg - 1);
                    }
                }
                else {
                    // An '=' followed by '&gt;' or the end gives an empty name run, so the value
                    // is "".
                    pos = skipName(buf, pos, end);
                    value = new String(buf, valueBeg, pos - valueBeg);
                }
            }
            list.add(name);
            list.add(value);
            // offsets grows in step with the pairs: entry i goes with the name at list index 2i.
            if (offsets != null)
                offsets.add(Integer.valueOf(nameBeg));
        }
    }

    /**
     * The index past the closing quote of the literal at pos, or end when it is missing.
     */
    private static int skipLiteral(char[] buf, int pos, int end) {
        char quote = buf[pos++];
        while (pos < end && buf[pos] != quote)
            ++pos;
        return pos < end ? pos + 1 : end;
    }

    private static int skipName(char[] buf, int pos, int end) {
        while (pos < end && isNameChar(buf[pos])
               && !(buf[pos] == '%' && pos + 1 < end && buf[pos + 1] == '>'))
            ++pos;
        return pos;
    }

    private static int skipWhitespace(char[] buf, int pos, int end) {
        while (pos < end && XMLCharacter.isWhitespace(buf[pos]))
            ++pos;
        return pos;
    }

    private static boolean isNameChar(char c) {
        switch (c) {
        case '<':
        case '>':
        case '/':
        case '?':
        case '=':
        case '"':
        case '\'':
        case '[':
            return false;
        default:
            return !XMLCharacter.isWhitespace(c);
        }
    }
}
