package com.ralnonor.xmleditor.search;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Receives each search match. matchStart is an offset into the whole file, not into lineContents.
 * A CoreException thrown here ends the search of the current file.
 */
public interface IResultCollector
{

    /**
     * Called when a match has been detected.
     * 
     * @param file
     *            The file in which the match has been detected
     * @param lineContents
     *            The contents of the line containing the match
     * @param matchStart
     *            The offset of the match within the file
     * @param matchLength
     *            The length of the matched string
     * @param lineNumber
     *            The line number containing the match
     * @throws CoreException
     *             Thrown when the access to the file failed
     */
    public abstract void accept(IResource file,
        String lineContents, int matchStart, int matchLength, int lineNumber)
        throws CoreException;
}
