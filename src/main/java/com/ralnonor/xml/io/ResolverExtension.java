package com.ralnonor.xml.io;

/**
 * A resolver contributed through the extension point com.ralnonor.xmleditor.resolver (its
 * "class" attribute). It maps the identifiers of an external document to the URL it is read
 * from, like a catalog.
 */
public interface ResolverExtension {

    /**
     * @param publicId public identifier, or null
     * @param systemId system identifier as written in the document (may be relative), or null
     * @param base absolute URL the system id is relative to, or null
     * @return the absolute URL to read the document from, or null to leave the identifiers to
     *         the next resolver
     */
    String resolve(String publicId, String systemId, String base);
}
