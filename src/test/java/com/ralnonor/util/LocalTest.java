/*
 * Tests Local through one pushed listener: getString returns the value from the listener's bundle
 * or else the key itself, and format looks the pattern up first and then fills it with
 * MessageFormat, so doubled quotes become one and arguments go in as plain text.
 */
package com.ralnonor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Test;

public class LocalTest {
	/**
	 * The keys are the untranslated patterns, MessageFormat quoting included.
	 */
	static class Bundle extends ListResourceBundle {
		protected Object[][] getContents() {
			return new Object[][] {
				{ "Cancel", "Abbrechen" },
				{ "Can''t read {0}", "{0} ist nicht lesbar" },
			};
		}
	}

	/** A listener whose bundle the test sets. */
	static class Listener implements Local.LocalListener {
		ResourceBundle bundle;

		public ResourceBundle getBundle() {
			return bundle;
		}
	}

	/** Pushed once for the whole class, since Local cannot unregister listeners. */
	private static final Listener listener = new Listener();

	static {
		Local.pushListener(listener);
	}

	@After
	public void noBundle() {
		// Resets the shared listener after each test so a bundle set by one test does not carry
		// into the next.
		listener.bundle = null;
	}

	@Test
	public void keyComesBackWithoutBundle() {
		String key = "A text no bundle translates: {0}";
		assertNull(Local.getBundle()); // the listener has no bundle yet
		// A key with no translation comes back unformatted, its placeholder kept.
		assertEquals(key, Local.getString(key));
		assertNull(Local.getString(null));
	}

	@Test
	public void bundleValueOrKey() {
		listener.bundle = new Bundle();
		assertSame(listener.bundle, Local.getBundle());
		assertEquals("Abbrechen", Local.getString("Cancel"));
		assertEquals("Not translated", Local.getString("Not translated"));
	}

	@Test
	public void formatUsesMessageFormatOnTheLookedUpPattern() {
		// With no bundle the key is used as the pattern, so '' becomes one quote.
		assertEquals("Can't read a.xml", Local.format("Can''t read {0}", "a.xml"));
		assertEquals("3 of 7", Local.format("{0} of {1}", Integer.valueOf(3), Integer.valueOf(7)));
		assertEquals("a-b-c", Local.format("{0}-{1}-{2}", "a", "b", "c"));
		// an argument "{0}" is inserted as text, not expanded again
		assertEquals("x {0}", Local.format("x {0}", "{0}"));
		listener.bundle = new Bundle();
		// With the bundle the translated pattern is formatted instead of the key.
		assertEquals("a.xml ist nicht lesbar", Local.format("Can''t read {0}", "a.xml"));
	}
}
