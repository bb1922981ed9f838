package com.ralnonor.walker;

/**
 * What a walker needs to know about the document to check an attribute value: namespace
 * prefixes, the base URI, unparsed entities and notations.
 */
public interface DocumentContext {
    /**
     * Returns the namespace URI bound to prefix, or null if it is unbound.
     */
    public String resolveNamespacePrefix(String prefix);

    /**
     * Returns the base URI of the document, or null if unknown.
     */
    public String getBaseUri();

    /**
     * Returns true if name is an unparsed entity.
     */
    public boolean isUnparsedEntity(String name);

    /**
     * Returns true if name is a notation.
     */
    public boolean isNotation(String name);
}
