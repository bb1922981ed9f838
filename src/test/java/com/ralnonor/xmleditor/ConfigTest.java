package com.ralnonor.xmleditor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ConfigTest {
	/**
	 * XMLPlugin.log is static, so it is reset after each test to keep the bits from reaching other
	 * tests.
	 */
	@After
	public void resetBits() {
		XMLPlugin.log = 0;
	}

	@Test
	public void proOnlyWhenTheBitsSayPro() {
		// Before start() and for a user without a key the bits are 0.
		XMLPlugin.log = 0;
		assertFalse(Config.pro());
		XMLPlugin.log = XMLPlugin.LITEMASK;
		assertFalse(Config.pro());
		// The lite bit wins over a PRO bit.
		XMLPlugin.log = XMLPlugin.LITEMASK | XMLPlugin.PROMASK;
		assertFalse(Config.pro());
		XMLPlugin.log = XMLPlugin.PROMASK;
		assertTrue(Config.pro());
	}
}
