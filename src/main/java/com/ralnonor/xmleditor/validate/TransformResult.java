/*
 * Holds the transformed character contents and their system ID as set by the constructor, and
 * returns them as given through the ITransformResult getters.
 */
package com.ralnonor.xmleditor.validate;

/**
 * Return the result of a transformation.
 */
public class TransformResult implements ITransformResult {
    private char[] contents;
    private String uri;

    public TransformResult(char[] contents, String uri) {
        super();
        this.contents = contents;
        this.uri = uri;
    }

    public String getSystemId() {
        return uri;
    }

    public char[] getContents() {
        return contents;
    }

}
