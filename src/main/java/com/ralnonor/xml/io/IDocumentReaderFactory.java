package com.ralnonor.xml.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Finds external documents (DTDs, schemas, included files) and opens readers on them.
 */
public interface IDocumentReaderFactory {

    /**
     * Returns the absolute URL of the document named by a public and a system identifier. The
     * configured resolvers are asked first; otherwise the system id is resolved against base.
     *
     * @param publicId public identifier, or null
     * @param systemId system identifier as written in the document (may be relative), or null
     * @param base absolute URL the system id is relative to, or null
     * @return the absolute URL, or null when no resolver knows the public id and there is no
     *         system id
     */
    String resolve(String publicId, String systemId, String base);

    /**
     * Opens a reader on the document at an absolute URL. Its bytes are decoded in the encoding
     * found from the byte order mark or the XML (or text) declaration, UTF-8 by default.
     */
    Reader getReader(String uri) throws IOException;
}
