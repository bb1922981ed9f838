package com.ralnonor.xml;

/**
 * Receives the errors of validation and schema reading. The severities are those of
 * com.ralnonor.xmleditor.validate.Validator (INTERNAL 0, WARNING 1, ERROR 2, FATAL 3).
 */
public interface ErrorCallback {
    /**
     * @param info where the error is; the callee copies it if it keeps it, as the caller may
     *             reuse the object
     */
    public void error(int severity, String message, LocatorInfo info);
}
