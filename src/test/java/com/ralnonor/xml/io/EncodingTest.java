/*
 * Tests Encoding.autoDetect on a rewindable stream: the encoding comes from a byte order mark or a
 * recognised byte pattern, from the encoding named in an XML declaration, or else a UTF-8 default
 * flagged as unreliable. It also checks where the stream is left for the decoder, and the static
 * helpers that read declarations and map charset names.
 */
package com.ralnonor.xml.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnonor.util.RewindableInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class EncodingTest {

    /**
     * Runs detection and hands the stream back through the one-element array, so a test can read
     * where detection left it.
     */
    private static Encoding detect(byte[] bytes, RewindableInputStream[] stream) throws IOException {
        RewindableInputStream in = new RewindableInputStream(new ByteArrayInputStream(bytes));
        Encoding e = new Encoding();
        e.autoDetect(in);
        stream[0] = in;
        return e;
    }

    @Test
    public void detectsByteOrderMarksAndPatterns() throws IOException {
        RewindableInputStream[] in = new RewindableInputStream[1];
        Encoding e = detect(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '<', 'a' }, in);
        assertEquals("UTF-8", e.getJavaEncoding());
        assertTrue(e.isReliableDetection());
        assertEquals('<', in[0].read()); // the UTF-8 mark is skipped

        e = detect(new byte[] { (byte) 0xFF, (byte) 0xFE, '<', 0 }, in);
        assertEquals("UTF-16", e.getJavaEncoding());
        assertEquals(0xFF, in[0].read()); // left for the UTF-16 decoder

        // Without any mark, '<' 0 '?' 0 is enough for a reliable UTF-16LE result.
        e = detect(new byte[] { '<', 0, '?', 0, 'x', 0 }, in);
        assertEquals("UTF-16LE", e.getJavaEncoding());
        assertTrue(e.isReliableDetection());
    }

    @Test
    public void declarationNamesTheEncodingElseUtf8Default() throws IOException {
        RewindableInputStream[] in = new RewindableInputStream[1];
        // The alias latin1 in the declaration comes back as the Java name ISO-8859-1.
        Encoding e = detect("<?xml version='1.0' encoding='latin1'?><a/>".getBytes("ISO-8859-1"), in);
        assertEquals("ISO-8859-1", e.getJavaEncoding());
        assertTrue(e.isReliableDetection());
        assertEquals('<', in[0].read()); // rewound

        // A declaration without encoding falls to the UTF-8 default, reported as unreliable.
        e = detect("<?xml version=\"1.0\"?><a/>".getBytes("ISO-8859-1"), in);
        assertEquals("UTF-8", e.getJavaEncoding());
        assertFalse(e.isReliableDetection());

        // Only the xml target counts: an encoding in xml-stylesheet is ignored.
        e = detect("<?xml-stylesheet encoding='latin1'?><a/>".getBytes("ISO-8859-1"), in);
        assertFalse(e.isReliableDetection());

        // An unknown charset name raises no error; detection falls back to UTF-8 and reports it
        // unreliable.
        e = detect("<?xml version='1.0' encoding='no-such-charset'?>".getBytes("ISO-8859-1"), in);
        assertEquals("UTF-8", e.getJavaEncoding());
        assertFalse(e.isReliableDetection());
    }

    @Test
    public void xmlDeclAndNameMapping() {
        // Extra spaces around = and double quotes are accepted.
        assertEquals("Shift_JIS",
                     Encoding.getEncodingFromXmlDecl("<?xml version='1.0'  encoding = \"Shift_JIS\" ?>".toCharArray()));
        // "encoding" as the value of version is not taken for the attribute, and an element is no
        // declaration, so both give null.
        assertNull(Encoding.getEncodingFromXmlDecl("<?xml version='encoding'?>".toCharArray()));
        assertNull(Encoding.getEncodingFromXmlDecl("<a encoding='UTF-8'/>".toCharArray()));

        // Unknown or empty names give null; getJavaEquivalent returns its second argument for a
        // null name.
        assertEquals("UTF-8", Encoding.getStandardEquivalent("utf8"));
        assertEquals("windows-1252", Encoding.getStandardEquivalent("Cp1252"));
        assertNull(Encoding.getStandardEquivalent("no-such-charset"));
        assertNull(Encoding.getStandardEquivalent(""));
        assertEquals("US-ASCII", Encoding.getJavaEquivalent("ascii", "UTF-8"));
        assertEquals("UTF-8", Encoding.getJavaEquivalent(null, "UTF-8"));
    }
}
