package com.ralnonor.xml.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache of network documents (http:, https: and ftp: URLs). While it is enabled the
 * document readers look a document up in the stores, in the order they were added, before
 * going to the network, and keep what they download in the first writable store.
 */
public class DocumentCache {
    /**
     * The single instance shared by all document readers; stores are added to it.
     */
    private static DocumentCache fCache = new DocumentCache();

    private boolean fEnabled;
    private List fStores = new ArrayList();

    DocumentCache() {
    }

    public static DocumentCache getCache() {
        return fCache;
    }

    /**
     * While disabled, isCached is false for every URL, so no store is read, not even a read-only
     * one with shipped documents.
     */
    public void enableCache(boolean enable) {
        fEnabled = enable;
    }

    public boolean isEnabled() {
        return fEnabled;
    }

    public void addStore(DocumentStore store) {
        fStores.add(store);
    }

    /**
     * Removes every document from the writable stores.
     */
    public void clearCache() throws IOException {
        for (int i = 0; i < fStores.size(); i++) {
            DocumentStore store = (DocumentStore) fStores.get(i);
            // Read-only stores are skipped, since a read-only store's clear may throw.
            if (store.isWritable())
                store.clear();
        }
    }

    /**
     * True when the document at url is read through the cache: the cache is enabled and url is
     * a network URL.
     */
    public boolean isCached(URL url) {
        String protocol = url.getProtocol();
        return fEnabled && (protocol.equals("http") || protocol.equals("https")
                            || protocol.equals("ftp"));
    }

    /**
     * Opens the copy of the document at url from the first store that holds one.
     *
     * @return the stream, or null when no store holds the document
     */
    public InputStream getInputStream(String url) throws IOException {
        for (int i = 0; i < fStores.size(); i++) {
            // An earlier store shadows a later one that holds the same document.
            InputStream in = ((DocumentStore) fStores.get(i)).getInputStream(url);
            if (in != null)
                return in;
        }
        return null;
    }

    /**
     * Keeps a copy of the document at url in the first writable store, if there is one.
     */
    public void putDocument(String url, byte[] data) throws IOException {
        // With no writable store the document is not kept and nothing is reported.
        for (int i = 0; i < fStores.size(); i++) {
            DocumentStore store = (DocumentStore) fStores.get(i);
            if (store.isWritable()) {
                // Only one store receives the copy; the loop stops after it.
                store.putDocument(url, data);
                return;
            }
        }
    }
}
