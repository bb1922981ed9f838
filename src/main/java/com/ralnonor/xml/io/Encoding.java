package com.ralnonor.xml.io;

import com.ralnonor.util.CaselessMap;
import com.ralnonor.util.RewindableInputStream;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Encoding names and the detection of a document's encoding.
 * <p>
 * An instance detects the encoding of one document from its first bytes, as described in
 * appendix F of the XML recommendation: a byte order mark, the byte pattern of "&lt;?" in
 * UTF-16 or UTF-32, or the encoding pseudo-attribute of the XML (or text) declaration. Without
 * any of these the encoding is UTF-8, and the detection is not reliable.
 * <p>
 * The static methods map between names. The names Java knows (its charsets and their
 * aliases) are the names known here; the standard name of an encoding is the canonical name of
 * its charset, which is the IANA name for the registered ones.
 */
public class Encoding {
    /** Bytes read at most while looking for the end of the XML declaration. */
    private static final int MAX_DECL = 1024;

    /**
     * Stays the default when no rule below matches, including for an empty stream.
     */
    private String fJavaEncoding = "UTF-8";
    private boolean fReliable;

    public Encoding() {
    }

    /**
     * Detects the encoding from the first bytes of in. The stream is left rewound to the first
     * character after a UTF-8 byte order mark; a UTF-16 or UTF-32 byte order mark is left in
     * place for the decoder of the detected encoding ("UTF-16" or "UTF-32"), which consumes it.
     */
    public void autoDetect(RewindableInputStream in) throws IOException {
        fJavaEncoding = "UTF-8";
        fReliable = false;
        int[] b = new int[4];
        int n = 0;
        // With fewer than four bytes, only the mark tests needing two or three bytes can match.
        while (n < 4 && (b[n] = in.read()) >= 0) {
            n++;
        }
        // bom counts the bytes the rewind skips; only the UTF-8 mark sets it, since the UTF-16 and
        // UTF-32 decoders consume their own mark.
        int bom = 0;
        // The UTF-32 test must come before the UTF-16 one: FF FE 00 00 also begins with the UTF-16
        // mark FF FE.
        if (n >= 3 && b[0] == 0xEF && b[1] == 0xBB && b[2] == 0xBF) {
            bom = 3;
            fReliable = true;
        } else if (n == 4 && ((b[0] == 0 && b[1] == 0 && b[2] == 0xFE && b[3] == 0xFF)
                              || (b[0] == 0xFF && b[1] == 0xFE && b[2] == 0 && b[3] == 0))) {
            fJavaEncoding = "UTF-32";
            fReliable = true;
        } else if (n >= 2 && ((b[0] == 0xFE && b[1] == 0xFF) || (b[0] == 0xFF && b[1] == 0xFE))) {
            fJavaEncoding = "UTF-16";
            fReliable = true;
        } else if (n == 4 && b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == '<') {
            fJavaEncoding = "UTF-32BE";
            fReliable = true;
        } else if (n == 4 && b[0] == '<' && b[1] == 0 && b[2] == 0 && b[3] == 0) {
            fJavaEncoding = "UTF-32LE";
            fReliable = true;
        } else if (n == 4 && b[0] == 0 && b[1] == '<' && b[2] == 0 && b[3] == '?') {
            fJavaEncoding = "UTF-16BE";
            fReliable = true;
        } else if (n == 4 && b[0] == '<' && b[1] == 0 && b[2] == '?' && b[3] == 0) {
            fJavaEncoding = "UTF-16LE";
            fReliable = true;
        } else if (n == 4 && b[0] == '<' && b[1] == '?' && b[2] == 'x' && b[3] == 'm') {
            // An ASCII-compatible encoding: the declaration names it.
            StringBuffer decl = new StringBuffer("<?xm");
            int c;
            // Stops at the first '>' or after MAX_DECL characters; a declaration longer than that
            // is cut and its encoding may be missed.
            while (decl.length() < MAX_DECL && (c = in.read()) >= 0) {
                // Each byte becomes one char, which keeps the ASCII of the declaration intact in
                // any ASCII-compatible encoding.
                decl.append((char) c);
                if (c == '>')
                    break;
            }
            String declared = parseEncoding(decl.toString().toCharArray());
            // A declared name Java does not know leaves UTF-8 and an unreliable detection.
            String java = getJavaEquivalent(declared, null);
            if (java != null) {
                fJavaEncoding = java;
                fReliable = true;
            }
        }
        // The bytes read above, the declaration included, are read again by the decoder; only a
        // UTF-8 mark is skipped.
        in.setStartOffset(bom);
        in.rewind();
    }

    /**
     * True when the encoding came from a byte order mark, the byte pattern of a multi-byte
     * encoding or a declared encoding Java supports; false when it is only the UTF-8 default.
     */
    public boolean isReliableDetection() {
        return fReliable;
    }

    /**
     * The detected encoding as a name Java readers and writers accept.
     */
    public String getJavaEncoding() {
        return fJavaEncoding;
    }

    /**
     * Returns the value of the encoding pseudo-attribute of the XML declaration at the start of
     * text (after an optional byte order mark), as written; null when there is no declaration
     * or it has no encoding.
     */
    public static String getEncodingFromXmlDecl(char[] text) {
        return parseEncoding(text);
    }

    /**
     * Returns the name Java uses for an encoding name or alias ("utf8", "latin1", "Cp1252"), or
     * dflt when Java does not know the name (or it is null).
     */
    public static String getJavaEquivalent(String name, String dflt) {
        String java = getStandardEquivalent(name);
        return java != null ? java : dflt;
    }

    /**
     * Returns the standard name of an encoding given by any of its names: "utf8" gives "UTF-8",
     * "Cp1252" gives "windows-1252". Null when the encoding is unknown (or name is null).
     */
    public static String getStandardEquivalent(String name) {
        if (name == null)
            return null;
        try {
            // isSupported throws IllegalCharsetNameException, an IllegalArgumentException, for a
            // name with illegal characters such as a space.
            if (Charset.isSupported(name))
                return Charset.forName(name).name();
        } catch (IllegalArgumentException e) {
            // not a legal encoding name
        }
        return null;
    }

    /**
     * Returns the standard names of the encodings registered with IANA that Java supports,
     * sorted without regard to case.
     */
    public static String[] getStandardEncodings() {
        List names = new ArrayList();
        for (Iterator it = Charset.availableCharsets().values().iterator(); it.hasNext();) {
            Charset cs = (Charset) it.next();
            // isRegistered is true only for charsets in the IANA registry.
            if (cs.isRegistered())
                names.add(cs.name());
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * Returns the standard names of all the encodings Java supports, each as key and value. Most
     * are IANA names; the encodings IANA does not register have Java names starting with "x-".
     */
    public static CaselessMap getMostlyStandardEncodingMap() {
        CaselessMap map = new CaselessMap();
        // availableCharsets is keyed by canonical name, so no alias is put in the map.
        for (Iterator it = Charset.availableCharsets().keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            map.put(name, name);
        }
        return map;
    }

    /**
     * The encoding pseudo-attribute of an XML or text declaration at the start of text.
     */
    private static String parseEncoding(char[] text) {
        int len = text.length;
        // Decoded text may still start with U+FEFF, the byte order mark.
        int i = (len > 0 && text[0] == '\uFEFF') ? 1 : 0;
        // Text shorter than five characters gives a shorter string, which never matches.
        if (!new String(text, i, Math.min(5, len - i)).equals("<?xml"))
            return null;
        i += 5;
        // "<?xml-stylesheet" and other names are not the declaration
        if (i >= len || !isSpace(text[i]))
            return null;
        // Each pass reads one name="value" pair and moves past its closing quote, ending at the
        // end of the text, at "?>" or at the encoding pair: encoding='ISO-8859-1' gives
        // ISO-8859-1.
        while (true) {
            while (i < len && isSpace(text[i]))
                i++;
            int nameStart = i;
            while (i < len && text[i] != '=' && !isSpace(text[i]) && text[i] != '?')
                i++;
            if (i == nameStart)
                return null; // "?>", the end of the text or a stray '='
            String name = new String(text, nameStart, i - nameStart);
            while (i < len && isSpace(text[i]))
                i++;
            if (i >= len || text[i] != '=')
                return null;
            i++;
            while (i < len && isSpace(text[i]))
                i++;
            if (i >= len || (text[i] != '"' && text[i] != '\''))
                return null;
            char quote = text[i++];
            int valueStart = i;
            while (i < len && text[i] != quote)
                i++;
            if (i >= len)
                return null;
            // The name is matched case-sensitively; an empty value counts as no encoding.
            if (name.equals("encoding"))
                return valueStart < i ? new String(text, valueStart, i - valueStart) : null;
            i++;
        }
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }
}
