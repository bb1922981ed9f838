package com.ralnonor.xml.schema;

import java.io.IOException;

/**
 * Thrown when an entity names only a public identifier and nothing maps that identifier to a
 * location. It is an IOException because the entity then cannot be read.
 */
public class UnknownPublicIdentifierException extends IOException {
    /**
     * IOException is Serializable, so the subclass fixes its own version id.
     */
    private static final long serialVersionUID = 1L;

    public UnknownPublicIdentifierException(String publicId) {
        // A null publicId gives "Unknown public identifier: null".
        super("Unknown public identifier: " + publicId);
    }
}
