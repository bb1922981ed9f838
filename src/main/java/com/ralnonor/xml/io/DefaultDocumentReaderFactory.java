package com.ralnonor.xml.io;

import com.ralnonor.util.Misc;
import com.ralnonor.util.RewindableInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The document reader factory shared by the plug-in. Identifiers are resolved through the
 * resolvers contributed to the "resolver" extension point, then against the base URL; documents
 * are read from the factory extensions (the text of open editors), else from their URL (file:,
 * jar:, http: ...), network documents through the {@link DocumentCache}.
 */
public class DefaultDocumentReaderFactory implements IDocumentReaderFactory {

    /**
     * A source of documents asked before the URL is read.
     */
    public interface FactoryExtension {
        /**
         * @return a reader on the document at uri, or null to leave it to the next source
         */
        Reader getReader(String uri);
    }

    /**
     * The one instance getFactory hands out; the constructor is package-private.
     */
    private static DefaultDocumentReaderFactory fFactory = new DefaultDocumentReaderFactory();

    private List fExtensions = new ArrayList();
    private ResolverConfiguration[] fConfigs;
    private ILogger fLogger;

    DefaultDocumentReaderFactory() {
    }

    public static DefaultDocumentReaderFactory getFactory() {
        return fFactory;
    }

    /**
     * Extensions are asked in the order they were added; the first non-null reader wins.
     */
    public void addFactoryExtension(FactoryExtension extension) {
        fExtensions.add(extension);
    }

    public void setLogger(ILogger logger) {
        fLogger = logger;
    }

    /**
     * @param configs the resolvers in the order they are asked (first, any, then last), or null
     *        when there are none
     */
    public void setResolverConfiguration(ResolverConfiguration[] configs) {
        fConfigs = configs;
    }

    public String resolve(String publicId, String systemId, String base) {
        if (fConfigs != null) {
            // The first resolver returning a URL wins; later ones are not asked.
            for (int i = 0; i < fConfigs.length; i++) {
                String url = fConfigs[i].getResolver().resolve(publicId, systemId, base);
                if (url != null)
                    return url;
            }
        }
        // With no resolver match, a public id alone cannot be resolved.
        if (systemId == null)
            return null;
        return Misc.getAbsUrl(base, systemId);
    }

    public Reader getReader(String uri) throws IOException {
        for (int i = 0; i < fExtensions.size(); i++) {
            // A reader from an extension is returned as it is, with no encoding detection.
            Reader r = ((FactoryExtension) fExtensions.get(i)).getReader(uri);
            if (r != null)
                return r;
        }
        // Wrapped so autoDetect can read the first bytes and then rewind to them.
        RewindableInputStream in = new RewindableInputStream(openStream(uri));
        Encoding encoding = new Encoding();
        try {
            encoding.autoDetect(in);
            return new InputStreamReader(in, encoding.getJavaEncoding());
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    /**
     * Opens the document at uri. A network document is taken from the cache when it holds
     * one; otherwise it is downloaded and a copy kept in the cache. A copy that cannot be kept
     * is logged, and the document is read all the same.
     */
    private InputStream openStream(String uri) throws IOException {
        // A malformed uri fails here with MalformedURLException, an IOException.
        URL url = new URL(uri);
        DocumentCache cache = DocumentCache.getCache();
        if (!cache.isCached(url))
            return url.openStream();
        InputStream in = cache.getInputStream(uri);
        if (in != null)
            return in;
        // The whole document is held in memory so the same bytes go both to the store and to the
        // caller.
        byte[] data = readAll(url.openStream());
        try {
            cache.putDocument(uri, data);
        } catch (IOException e) {
            if (fLogger != null)
                fLogger.log(e);
        }
        return new ByteArrayInputStream(data);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            // Closes the network stream even when reading fails.
            in.close();
        }
    }
}
