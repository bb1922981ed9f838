/*
 * Exercises DocumentCache over an ordered list of stores: documents are found in any added store,
 * downloads are written to the writable store, and clearing empties only that store. It also
 * checks which URLs count as cached and how DocumentStore maps a URL to a relative path.
 */
package com.ralnonor.xml.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnonor.util.Misc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class DocumentCacheTest {

    /**
     * Decodes the whole stream as UTF-8, closing it in finally even when reading throws.
     */
    private static String read(InputStream in) throws IOException {
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }

    @Test
    public void storesLookupAndClearing() throws IOException {
        File shipped = Files.createTempDirectory("ioshipped").toFile();
        File state = Files.createTempDirectory("iostate").toFile();
        // The port is kept in the store path as _8080 after the host, as the shipped file below
        // shows.
        String url = "http://www.example.invalid:8080/TR/a.dtd";
        String other = "http://www.example.invalid/b.dtd";
        // a document shipped in the read-only store
        File f = new File(shipped, "www.example.invalid_8080/TR/a.dtd");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "shipped".getBytes("UTF-8"));

        // A new cache rather than the one from getCache; the read-only store is added first, the
        // writable one second.
        DocumentCache cache = new DocumentCache();
        cache.addStore(new URLDocumentStore(new URL(Misc.absPathToUrl(shipped.getPath()) + "/")));
        cache.addStore(new FileDocumentStore(Misc.absPathToUrl(state.getPath()), false));
        assertEquals("shipped", read(cache.getInputStream(url)));
        // other is in neither store, so the lookup gives null.
        assertNull(cache.getInputStream(other));

        // a download goes to the writable store, not the read-only one
        cache.putDocument(other, "downloaded".getBytes("UTF-8"));
        assertEquals("downloaded", read(cache.getInputStream(other)));
        // Without a port the path is just the host directory, then the URL path.
        assertTrue(new File(state, "www.example.invalid/b.dtd").isFile());

        // Clearing deletes the writable store's contents but keeps its directory, and leaves the
        // shipped file.
        cache.clearCache();
        assertNull(cache.getInputStream(other));
        assertEquals(0, state.listFiles().length);
        assertTrue(state.isDirectory());
        assertTrue(f.isFile());
    }

    @Test
    public void onlyNetworkUrlsOfAnEnabledCacheAreCached() throws IOException {
        DocumentCache cache = new DocumentCache();
        // A new cache starts disabled, so even an http URL is not cached; once enabled, a file URL
        // still is not.
        assertFalse(cache.isCached(new URL("http://www.example.invalid/a.dtd")));
        cache.enableCache(true);
        assertTrue(cache.isCached(new URL("http://www.example.invalid/a.dtd")));
        assertFalse(cache.isCached(new URL("file:///tmp/a.dtd")));
    }

    @Test
    public void relativePathsStayInsideTheStore() {
        // The .. segment is resolved, the fragment dropped and ?q=1 turned into _q_1.
        assertEquals("h/a/b.dtd_q_1", DocumentStore.getRelativePath("http://h/a/../b.dtd?q=1#frag"));
        // Empty and . segments collapse, and a path ending in / gets index as its file name.
        assertEquals("h/dir/index", DocumentStore.getRelativePath("https://h//./dir/"));
    }
}
