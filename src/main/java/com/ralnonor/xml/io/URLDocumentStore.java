package com.ralnonor.xml.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A read-only store under a URL, such as the documents shipped in the plug-in's .cache/ folder.
 */
public class URLDocumentStore extends DocumentStore {
    private URL fRoot;

    /**
     * @param root the folder URL the relative paths are resolved against; it ends with '/'
     */
    public URLDocumentStore(URL root) {
        // Without the trailing '/', resolution replaces the last segment: root "file:/p/cache"
        // with "h/a.dtd" gives "file:/p/h/a.dtd".
        fRoot = root;
    }

    public InputStream getInputStream(String url) throws IOException {
        try {
            return new URL(fRoot, getRelativePath(url)).openStream();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public boolean isWritable() {
        // So DocumentCache never calls putDocument or clear on this store.
        return false;
    }

    public void putDocument(String url, byte[] data) throws IOException {
        throw new IOException("Read-only document store " + fRoot);
    }

    public void clear() throws IOException {
        throw new IOException("Read-only document store " + fRoot);
    }
}
