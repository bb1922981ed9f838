package com.ralnonor.xml.parsers;

import com.ralnonor.xml.XMLCharacter;

import java.util.LinkedList;

/**
 * Splits the text of a tag into tokens: "&lt;foo a='1'/&gt;" gives LT, NAME "foo", NAME "a", EQ,
 * LITERAL "'1'", SLASH, GT and then EOF. Whitespace separates tokens and is no token. A NAME is
 * any run of characters other than whitespace and the delimiters &lt; &gt; / ? = ' and ", so
 * "xml" of an XML declaration and "%@" of a JSP directive are names too. A LITERAL runs from its
 * quote to the same quote, both included, or to the end of the buffer when that quote is
 * missing.
 * <p>
 * The text comes in buffers that are stacked: a pushed buffer is read first, and when it is used
 * up the lexer goes on in the one below. Positions are indexes into the buffer being read.
 */
public class Lexer {
    /** The end of the text; it repeats once reached. */
    public static final int EOF = 1;
    /** '&lt;' */
    public static final int LT = 4;
    /** '&gt;' */
    public static final int GT = 8;
    /** '?' */
    public static final int QUESTION = 16;
    public static final int NAME = 32;
    public static final int LITERAL = 64;
    /** '/' */
    public static final int SLASH = 128;
    /** '=' */
    public static final int EQ = 8388608;

    /**
     * fStack holds the buffers below the one being read, nearest first. fBuffer is the one being
     * read, and it is null before the first push and after popAllBuffers.
     */
    private LinkedList fStack = new LinkedList();
    private Buffer fBuffer;
    private int fTokenBegin;
    private int fTokenEnd;
    private String fToken = "";

    /**
     * Reads buf[start..end) before the rest of the text.
     *
     * @param name     the name of the entity whose text this is, or null; not needed to split
     *                 the text, so not kept
     * @param systemId the system id of that entity, or null; not kept either
     */
    public void pushBuffer(char[] buf, int start, int end, String name, String systemId) {
        // Only an existing buffer is saved, so the stack never holds null.
        if (fBuffer != null)
            fStack.addFirst(fBuffer);
        fBuffer = new Buffer(buf, start, end);
    }

    /**
     * Drops all the text, read or not.
     */
    public void popAllBuffers() {
        fStack.clear();
        fBuffer = null;
        fTokenBegin = fTokenEnd = 0;
        fToken = "";
    }

    /**
     * Reads the next token and returns its kind.
     */
    public int nextToken() {
        while (true) {
            if (fBuffer == null)
                return setToken(EOF, 0, 0);
            char[] buf = fBuffer.fBuf;
            int end = fBuffer.fEnd;
            int pos = fBuffer.fPos;
            while (pos < end && XMLCharacter.isWhitespace(buf[pos]))
                ++pos;
            // When the stack is empty, a used-up buffer stays current and keeps its end position.
            // That makes EOF repeat and keeps getPosition at the end. Otherwise the used buffer is
            // dropped, and the one below goes on from its own saved position.
            if (pos == end) {
                if (fStack.isEmpty()) {
                    fBuffer.fPos = pos;
                    return setToken(EOF, pos, pos);
                }
                fBuffer = (Buffer) fStack.removeFirst();
                continue;
            }
            int beg = pos;
            char c = buf[pos++];
            int kind;
            switch (c) {
            case '<':
                kind = LT;
                break;
            case '>':
                kind = GT;
                break;
            case '?':
                kind = QUESTION;
                break;
            case '/':
                kind = SLASH;
                break;
            case '=':
                kind = EQ;
                break;
            case '"':
            case '\'':
                kind = LITERAL;
                // Only the quote that opened the literal closes it, so "it's" is one literal.
                while (pos < end && buf[pos] != c)
                    ++pos;
                // Without a closing quote, pos is already end and the literal takes the rest of
                // the buffer.
                if (pos < end)
                    ++pos;
                break;
            default:
                kind = NAME;
                // The first character is neither whitespace nor a delimiter, so a NAME is never
                // empty.
                while (pos < end && isNameChar(buf[pos]))
                    ++pos;
            }
            // The position is saved before setToken, because getPosition reads it from the buffer.
            fBuffer.fPos = pos;
            return setToken(kind, beg, pos);
        }
    }

    /**
     * The index just past the last character read, which after nextToken is the token's end.
     */
    public int getPosition() {
        return fBuffer == null ? 0 : fBuffer.fPos;
    }

    /**
     * The index of the first character of the last token.
     */
    public int getTokenBegin() {
        return fTokenBegin;
    }

    /**
     * The index just past the last character of the last token.
     */
    public int getTokenEnd() {
        return fTokenEnd;
    }

    /**
     * The text of the last token, quotes included for a LITERAL; "" for EOF.
     */
    public String getToken() {
        return fToken;
    }

    private int setToken(int kind, int beg, int end) {
        fTokenBegin = beg;
        fTokenEnd = end;
        // EOF can come with no buffer at all, so its text is never read from fBuffer.
        fToken = kind == EOF ? "" : new String(fBuffer.fBuf, beg, end - beg);
        return kind;
    }

    private static boolean isNameChar(char c) {
        switch (c) {
        case '<':
        case '>':
        case '?':
        case '/':
        case '=':
        case '"':
        case '\'':
            return false;
        default:
            return !XMLCharacter.isWhitespace(c);
        }
    }

    private static class Buffer {
        char[] fBuf;
        int fPos;
        int fEnd;

        Buffer(char[] buf, int start, int end) {
            fBuf = buf;
            fPos = start;
            fEnd = end;
        }
    }
}
