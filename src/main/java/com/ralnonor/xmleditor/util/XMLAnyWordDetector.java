/*
 * Word detector that accepts any character except whitespace, the scanner's EOF value, and either
 * one excluded character or each character of an exclusion string.
 */
package com.ralnonor.xmleditor.util;

import com.ralnonor.xml.XMLCharacter;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IWordDetector;

public class XMLAnyWordDetector implements IWordDetector {

	private char   fExcept = 0;
	private char[] fNot;

	public XMLAnyWordDetector() {}
	public XMLAnyWordDetector(char c) { fExcept = c; }
	public XMLAnyWordDetector(String not) { fNot = not.toCharArray(); }

	public boolean isWordStart(char c) { return accept(c); }
	public boolean isWordPart(char c)  { return accept(c); }

	private boolean accept(char c) {
		// A non-null exclusion set takes priority, and fExcept is then not checked at all.
		if (fNot != null) {
			for (int i=0, n=fNot.length; i<n; ++i)
				if (c == fNot[i]) 
					return false;
		}
		else if (c == fExcept)
			return false;
		return c != (char) ICharacterScanner.EOF && !XMLCharacter.isWhitespace(c);
	}
}
