package com.ralnonor.xml.parsers;

/**
 * Told of the errors a parser or generator finds in its input.
 */
public interface IErrorHandler {
    /**
     * @return true to have the work go on past this error, false to stop it
     */
    public boolean error(String message);
}
