package com.ralnonor.rnceditor.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.junit.Test;

public class NewRNCPartitionScannerTest {

	/** The first token the scanner's rules give at the start of text, and where it ends. */
	private static String firstToken(String text) {
		NewRNCPartitionScanner scanner = new NewRNCPartitionScanner();
		scanner.setRange(new Document(text), 0, text.length());
		for (IRule rule : scanner.getRules()) {
			IToken t = rule.evaluate(scanner);
			if (!t.isUndefined())
				return t.getData() + " " + scanner.getPos();
		}
		return "none " + scanner.getPos();
	}

	@Test
	public void aLiteralOrBackslashWithoutANameIsScannedFromItsFirstCharacter() {
		// The name rule gives up on a quote or a backslash without taking it.
		assertEquals("com.ralnonor.rncvalue 5", firstToken("'abc' x"));
		assertTrue(firstToken("\\ x").startsWith("com.ralnonor.rncbad "));
	}
}
