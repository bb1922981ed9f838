package com.ralnonor.walker;

/**
 * A document context with nothing in it: no prefix is bound, the base URI is unknown, and there
 * are no entities or notations.
 */
public class DummyContext implements DocumentContext {
    /**
     * Every prefix is unbound here, including the empty prefix of the default namespace.
     */
    public String resolveNamespacePrefix(String prefix) {
        return null;
    }

    public String getBaseUri() {
        return null;
    }

    public boolean isUnparsedEntity(String name) {
        return false;
    }

    public boolean isNotation(String name) {
        return false;
    }
}
