package com.ralnonor.xml.schema;

import java.io.IOException;

/**
 * An external entity or document, named by a public and a system identifier. A relative system
 * identifier is taken relative to the entity that refers to it.
 */
public interface IExternalEntity {
    /**
     * The public identifier as given, or null.
     */
    public String getPublicId();

    /**
     * The system identifier as given, relative or not, or null.
     */
    public String getSystemId();

    /**
     * The absolute URL the entity is read from.
     *
     * @throws UnknownPublicIdentifierException when there is only a public identifier and it
     *                                          maps to no location
     */
    public String getAbsUrl() throws UnknownPublicIdentifierException;

    /**
     * The entity's whole text.
     */
    public char[] getContents() throws IOException;

    /**
     * The entity that this one refers to by these identifiers; its relative system identifier is
     * resolved against this entity's URL. Nothing is resolved or read until it is asked for.
     */
    public IExternalEntity getEntity(String publicId, String systemId);
}
