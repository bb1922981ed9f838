/*
 * Checks that both the actions Scanner and TextualFormatter's own Scanner give an xml-stylesheet
 * processing instruction a different node kind from the XML declaration before it.
 */
package com.ralnonor.xmleditor.actions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScannerTest {

	private static final String PROLOG = "<?xml version=\"1.0\"?><?xml-stylesheet href=\"a.xsl\"?>";

	@Test
	public void onlyTheXmlTargetItselfIsTheDeclaration() {
		Scanner scanner = new Scanner(PROLOG, 0, PROLOG.length(), null, false, false);
		assertEquals(6, scanner.nextNode());
		assertEquals(8, scanner.nextNode());
		// The second node's contents span exactly the stylesheet instruction, from its "<?" to its
		// "?>".
		assertEquals("<?xml-stylesheet href=\"a.xsl\"?>", scanner.getContents());
		TextualFormatter.Scanner textual = new TextualFormatter.Scanner(PROLOG, 0, PROLOG.length(), false, false);
		assertEquals(6, textual.nextNode());
		assertEquals(8, textual.nextNode());
	}
}
