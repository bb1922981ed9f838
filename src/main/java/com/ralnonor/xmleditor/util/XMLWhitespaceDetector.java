package com.ralnonor.xmleditor.util;

import com.ralnonor.xml.XMLCharacter;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

/**
 * Whitespace is XML whitespace: space, tab, carriage return and line feed.
 */
public class XMLWhitespaceDetector implements IWhitespaceDetector {
    /**
     * Any character other than the four XML whitespace characters, a non-breaking space included,
     * is not whitespace.
     */
    public boolean isWhitespace(char c) {return XMLCharacter.isWhitespace(c);}
}
