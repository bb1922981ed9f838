package com.ralnonor.xml.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A place where copies of network documents are kept, added to the {@link DocumentCache}. A
 * document is stored under a relative path made from its URL: "http://www.w3.org/TR/a.dtd" is
 * kept as "www.w3.org/TR/a.dtd".
 */
public abstract class DocumentStore {

    /**
     * Opens the stored copy of the document at url.
     *
     * @return a stream on the copy, or null when this store does not hold the document
     */
    public abstract InputStream getInputStream(String url) throws IOException;

    /**
     * True when documents can be added to and removed from this store.
     */
    public abstract boolean isWritable();

    /**
     * Stores a copy of the document at url. Only for writable stores.
     */
    public abstract void putDocument(String url, byte[] data) throws IOException;

    /**
     * Removes every document. Only for writable stores.
     */
    public abstract void clear() throws IOException;

    /**
     * The relative path a document is stored under: the URL without its scheme and fragment,
     * with ':' and the characters other than letters, digits, '.', '-', '_' and '/' replaced by
     * '_', empty, "." and ".." segments dropped, and "index" added after a trailing '/'.
     */
    protected static String getRelativePath(String url) {
        // With no ':' indexOf gives -1 and the path starts at 0; the slashes after the scheme are
        // skipped.
        int start = url.indexOf(':') + 1;
        while (start < url.length() && url.charAt(start) == '/')
            start++;
        int end = url.indexOf('#');
        if (end < 0)
            end = url.length();
        StringBuffer sb = new StringBuffer();
        int segStart = start;
        // Running up to i == end flushes the last segment, which has no '/' after it.
        for (int i = start; i <= end; i++) {
            if (i < end && url.charAt(i) != '/')
                continue;
            String seg = url.substring(segStart, i);
            segStart = i + 1;
            if (seg.length() == 0 || seg.equals(".") || seg.equals(".."))
                continue;
            if (sb.length() > 0)
                sb.append('/');
            for (int j = 0; j < seg.length(); j++) {
                char c = seg.charAt(j);
                boolean keep = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_';
                sb.append(keep ? c : '_');
            }
        }
        if (end > start && url.charAt(end - 1) == '/')
            sb.append("/index");
        return sb.toString();
    }
}
