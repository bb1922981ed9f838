/*
 * Checks how DefaultDocumentReaderFactory turns public and system ids into URLs and opens readers
 * for them. Resolver extensions are asked first, in array order, and otherwise a system id is
 * resolved against the base URL. Readers come from added factory extensions before the file
 * itself, and a network URL is served from the enabled DocumentCache.
 */
package com.ralnonor.xml.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnonor.util.Misc;

import java.io.CharArrayReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;

import org.junit.Test;

public class DefaultDocumentReaderFactoryTest {

    /**
     * Reads the whole reader into a string, closing it in finally even when reading throws.
     */
    private static String read(Reader r) throws IOException {
        try {
            return Misc.read(r);
        } finally {
            r.close();
        }
    }

    /**
     * The resolver answers url only for publicId and null otherwise, so resolution falls through
     * to the next resolver or the system id.
     */
    private static ResolverExtension mapping(final String publicId, final String url) {
        return new ResolverExtension() {
            public String resolve(String pub, String sys, String base) {
                return publicId.equals(pub) ? url : null;
            }
        };
    }

    @Test
    public void resolvesThroughResolversThenAgainstBase() {
        DefaultDocumentReaderFactory f = new DefaultDocumentReaderFactory();
        assertEquals("file:///a/dtd/b.dtd", f.resolve(null, "dtd/b.dtd", "file:///a/doc.xml"));
        // An absolute system id comes back as is; with no system id and no match the result is
        // null.
        assertEquals("http://x.example/c.dtd", f.resolve("-//X", "http://x.example/c.dtd", "file:///a/doc.xml"));
        assertNull(f.resolve("-//X", null, "file:///a/doc.xml"));

        f.setResolverConfiguration(new ResolverConfiguration[] {
            new ResolverConfiguration(mapping("-//X", "file:///first/x.dtd"), 0, "first"),
            new ResolverConfiguration(mapping("-//X", "file:///last/x.dtd"), 2, "last") });
        // the first resolver in the array wins, over the system id too
        assertEquals("file:///first/x.dtd", f.resolve("-//X", "x.dtd", "file:///a/doc.xml"));
        // -//Y matches neither resolver, so y.dtd is resolved against the base as before.
        assertEquals("file:///a/y.dtd", f.resolve("-//Y", "y.dtd", "file:///a/doc.xml"));
    }

    @Test
    public void readsFileUrlsInTheDeclaredEncodingAfterExtensions() throws IOException {
        File dir = Files.createTempDirectory("iofactory").toFile();
        File doc = new File(dir, "d.xml");
        try (OutputStream out = new FileOutputStream(doc)) {
            // Written in ISO-8859-1, the é reads back only when the reader decodes with the
            // declared encoding.
            out.write("<?xml version='1.0' encoding='ISO-8859-1'?><a>\u00e9</a>".getBytes("ISO-8859-1"));
        }
        String url = Misc.absPathToUrl(doc.getPath());
        DefaultDocumentReaderFactory f = new DefaultDocumentReaderFactory();
        assertEquals("<?xml version='1.0' encoding='ISO-8859-1'?><a>\u00e9</a>", read(f.getReader(url)));

        final String unsaved = url;
        // An added extension is asked before the file is opened, so for this URL <b/> shadows the
        // file's real contents.
        f.addFactoryExtension(new DefaultDocumentReaderFactory.FactoryExtension() {
            public Reader getReader(String uri) {
                return uri.equals(unsaved) ? new CharArrayReader("<b/>".toCharArray()) : null;
            }
        });
        assertEquals("<b/>", read(f.getReader(url)));
    }

    @Test
    public void readsNetworkDocumentsFromTheCache() throws IOException {
        File dir = Files.createTempDirectory("iocache").toFile();
        FileDocumentStore store = new FileDocumentStore(Misc.absPathToUrl(dir.getPath()), false);
        // .invalid never resolves, so the document can only come from the store
        String url = "http://www.example.invalid/dtd/a.dtd";
        store.putDocument(url, "<!ELEMENT a EMPTY>".getBytes("UTF-8"));
        DocumentCache cache = DocumentCache.getCache();
        cache.addStore(store);
        // The cache from getCache is enabled only inside the try and disabled in finally.
        cache.enableCache(true);
        try {
            assertEquals("<!ELEMENT a EMPTY>", read(new DefaultDocumentReaderFactory().getReader(url)));
        } finally {
            cache.enableCache(false);
        }
    }
}
