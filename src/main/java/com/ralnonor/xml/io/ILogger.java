package com.ralnonor.xml.io;

/**
 * Receives the problems the document readers do not report to their callers, such as a document
 * that could not be written to the cache.
 */
public interface ILogger {

    /**
     * A problem given only as text.
     */
    void log(String message);

    /**
     * A failure passed on with its exception, such as a failed cache write.
     */
    void log(Throwable e);
}
