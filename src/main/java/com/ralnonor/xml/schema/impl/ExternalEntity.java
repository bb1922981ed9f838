package com.ralnonor.xml.schema.impl;

import com.ralnonor.util.Misc;
import com.ralnonor.xml.io.IDocumentReaderFactory;
import com.ralnonor.xml.schema.IExternalEntity;
import com.ralnonor.xml.schema.UnknownPublicIdentifierException;

import java.io.IOException;
import java.io.Reader;

/**
 * An external entity that a reader factory finds and reads. The identifiers are kept as given
 * and resolved each time the URL is asked for: the factory's resolvers first, then the system
 * id against the URL of the entity that refers to this one.
 */
public class ExternalEntity implements IExternalEntity {
    private IExternalEntity fParent;
    private String fPublicId;
    private String fSystemId;
    private IDocumentReaderFactory fFactory;

    /**
     * @param parent   the entity whose URL a relative system id is resolved against, or null
     *                 when systemId is absolute (a document's own URL)
     * @param publicId the public identifier, or null
     * @param systemId the system identifier, or null
     * @param factory  resolves the identifiers and opens the reader
     */
    public ExternalEntity(IExternalEntity parent, String publicId, String systemId,
                          IDocumentReaderFactory factory) {
        fParent = parent;
        fPublicId = publicId;
        fSystemId = systemId;
        fFactory = factory;
    }

    public String getPublicId() {
        return fPublicId;
    }

    public String getSystemId() {
        return fSystemId;
    }

    public String getAbsUrl() throws UnknownPublicIdentifierException {
        // Nothing is cached: each call resolves the whole chain of parents again. When a parent
        // cannot be resolved, this call throws too.
        String base = fParent == null ? null : fParent.getAbsUrl();
        String url = fFactory.resolve(fPublicId, fSystemId, base);
        // Any null from resolve is reported as an unknown public identifier, whatever the system
        // id.
        if (url == null)
            throw new UnknownPublicIdentifierException(fPublicId);
        return url;
    }

    public char[] getContents() throws IOException {
        Reader reader = fFactory.getReader(getAbsUrl());
        // The reader is closed even when reading throws. A failure in getAbsUrl or getReader
        // happens before the try, when there is nothing to close.
        try {
            return Misc.readContents(reader);
        }
        finally {
            reader.close();
        }
    }

    /**
     * Appends the entity's whole text to buffer.
     */
    public void getContents(StringBuffer buffer) throws IOException {
        // This reads the entity again on each call.
        buffer.append(getContents());
    }

    public IExternalEntity getEntity(String publicId, String systemId) {
        // The child shares this factory and resolves its relative system id against this entity.
        return new ExternalEntity(this, publicId, systemId, fFactory);
    }
}
