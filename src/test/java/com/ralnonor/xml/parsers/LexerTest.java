/*
 * Drives the Lexer token by token over pushed character buffers and checks each token's kind,
 * begin and end offsets and text. Offsets count within the array the token came from, and EOF
 * repeats once input runs out.
 */
package com.ralnonor.xml.parsers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The kinds are checked as the numbers XMLContentAssistProcessor compares them with: 4 '<',
 * 16 '?', 32 a name, 64 a literal, 8388608 '='.
 */
public class LexerTest {
    /**
     * JUnit makes a new instance for each test, so lexer state carries over only inside one test.
     */
    private final Lexer lexer = new Lexer();

    /**
     * Besides kind and offsets, checks that the position stopped at the token's end; the text
     * doubles as the failure message.
     */
    private void next(int kind, int beg, int end, String text) {
        assertEquals(text, kind, lexer.nextToken());
        assertEquals(text, beg, lexer.getTokenBegin());
        assertEquals(text, end, lexer.getTokenEnd());
        assertEquals(text, end, lexer.getPosition());
        assertEquals(text, lexer.getToken());
    }

    /**
     * Pushes the whole string from offset 0, with null for the last two arguments.
     */
    private void push(String s) {
        char[] buf = s.toCharArray();
        lexer.pushBuffer(buf, 0, buf.length, null, null);
    }

    @Test
    public void tagWithAttributes() {
        push("<foo a = 'x' b=\"y\"/>");
        next(4, 0, 1, "<");
        next(32, 1, 4, "foo");
        // Whitespace is skipped: foo ends at 4 and a begins at 5.
        next(32, 5, 6, "a");
        next(8388608, 7, 8, "=");
        next(64, 9, 12, "'x'");
        next(32, 13, 14, "b");
        next(8388608, 14, 15, "=");
        next(64, 15, 18, "\"y\"");
        next(Lexer.SLASH, 18, 19, "/");
        next(Lexer.GT, 19, 20, ">");
        // EOF is an empty token at the final offset 20, and asking again gives EOF again.
        next(Lexer.EOF, 20, 20, "");
        next(Lexer.EOF, 20, 20, "");
    }

    @Test
    public void unterminatedDeclarationAndJspDirective() {
        // the literal without its closing quote runs to the end
        push("<?xml version='1.0");
        next(4, 0, 1, "<");
        next(16, 1, 2, "?");
        next(32, 2, 5, "xml");
        next(32, 6, 13, "version");
        next(8388608, 13, 14, "=");
        // The open literal '1.0 spans 14 to 18, the end of the text.
        next(64, 14, 18, "'1.0");
        next(Lexer.EOF, 18, 18, "");
        // a shared lexer starts afresh on the next text
        lexer.popAllBuffers();
        push("<%@ page %>");
        next(4, 0, 1, "<");
        // %@ is one name token and a lone % a name too; > after it is GT.
        next(32, 1, 3, "%@");
        next(32, 4, 8, "page");
        next(32, 9, 10, "%");
        next(Lexer.GT, 10, 11, ">");
    }

    @Test
    public void pushedBufferIsReadFirst() {
        char[] outer = "xx <a".toCharArray();
        // Only "<a", chars 3 to 5 of outer, is lexed, and its offsets stay those of the array.
        lexer.pushBuffer(outer, 3, 5, null, null);
        // The later push is read first from its own offset 0; lexing then resumes in outer at 3.
        lexer.pushBuffer("b c".toCharArray(), 0, 3, "e", null);
        next(32, 0, 1, "b");
        next(32, 2, 3, "c");
        next(4, 3, 4, "<");
        next(32, 4, 5, "a");
        next(Lexer.EOF, 5, 5, "");
    }
}
