package com.ralnonor.xml.schema.impl;

/**
 * An error found while reading a schema, as a walker keeps it.
 */
public class SchemaError {
    private int fSeverity;
    private String fMessage;
    private int fLineNumber;
    private int fLineOffset;

    /**
     * @param severity   0 information, 1 warning, 2 error, 3 fatal error
     * @param lineNumber the 1-based line, 0 when unknown
     * @param lineOffset the 1-based column on that line, 0 when unknown
     */
    public SchemaError(int severity, String message, int lineNumber, int lineOffset) {
        // No value is checked: a severity outside 0 to 3, or a negative line or column, is kept as
        // given.
        fSeverity = severity;
        fMessage = message;
        fLineNumber = lineNumber;
        fLineOffset = lineOffset;
    }

    public int getSeverity() {
        return fSeverity;
    }

    public String getMessage() {
        return fMessage;
    }

    public int getLineNumber() {
        return fLineNumber;
    }

    public int getLineOffset() {
        return fLineOffset;
    }
}
