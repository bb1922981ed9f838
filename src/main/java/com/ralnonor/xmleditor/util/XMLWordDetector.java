/*
 * Word detector whose words start with a character isIDStart accepts and continue with characters
 * isIDPart accepts.
 */
package com.ralnonor.xmleditor.util;

import com.ralnonor.xml.XMLCharacter;

import org.eclipse.jface.text.rules.IWordDetector;

public class XMLWordDetector implements IWordDetector {
    public boolean isWordPart(char c) {return XMLCharacter.isIDPart(c);}
    public boolean isWordStart(char c) {return XMLCharacter.isIDStart(c);}
}
