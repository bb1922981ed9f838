package com.ralnonor.util;

import java.text.MessageFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Message lookup for the user interface. The keys are the English texts themselves, so
 * {@code Local.getString("Folder and File Name")} shows that text unless a bundle translates it.
 * <p>Bundles come from listeners registered with {@link #pushListener(LocalListener)}. A
 * listener is asked for its bundle at every lookup, so it may return null (no bundle yet) or a
 * different bundle later. Lookups try the most recently pushed listener first.
 */
public final class Local {
	/** Supplies the ResourceBundle that Local looks keys up in. */
	public interface LocalListener {
		/** The bundle to use now, or null when there is none (yet). */
		ResourceBundle getBundle();
	}

	/** Pushed listeners, oldest first. */
	private static final List fListeners = new CopyOnWriteArrayList();

	private Local() {
	}

	/** Registers a bundle supplier; it is consulted before the ones pushed earlier. */
	public static void pushListener(LocalListener listener) {
		// A null listener is dropped, so the lookups never meet a null entry.
		if (listener != null) {
			fListeners.add(listener);
		}
	}

	/**
	 * The bundle of the most recently pushed listener, or null when no listener is pushed or that
	 * listener has no bundle.
	 */
	public static ResourceBundle getBundle() {
		// A snapshot of the list; CopyOnWriteArrayList keeps it consistent while other threads
		// push.
		Object[] listeners = fListeners.toArray();
		if (listeners.length == 0) {
			return null;
		}
		return ((LocalListener) listeners[listeners.length - 1]).getBundle();
	}

	/**
	 * The text for an English key: the value of the first pushed bundle (newest first) that has
	 * the key, otherwise the key itself. A null key gives null.
	 */
	public static String getString(String key) {
		if (key == null) {
			return null;
		}
		Object[] listeners = fListeners.toArray();
		// Newest first, so a later listener overrides the keys of earlier ones.
		for (int i = listeners.length - 1; i >= 0; i--) {
			ResourceBundle bundle = ((LocalListener) listeners[i]).getBundle();
			if (bundle != null) {
				try {
					return bundle.getString(key);
				} catch (MissingResourceException notThere) {
					// try the next bundle
				} catch (ClassCastException notAString) {
					// a non-String value counts as absent
				}
			}
		}
		return key;
	}

	/**
	 * Looks the pattern up with {@link #getString(String)} and formats it with
	 * java.text.MessageFormat: {0}, {1}... are replaced by the arguments and a doubled ''
	 * stands for one apostrophe. If the looked-up pattern is not a valid MessageFormat pattern,
	 * it is returned unformatted.
	 */
	public static String format(String pattern, Object[] args) {
		String text = getString(pattern);
		if (text == null) {
			return null;
		}
		try {
			// When no bundle has the key, the key itself is the pattern, so English keys follow
			// MessageFormat quoting too.
			return MessageFormat.format(text, args);
		} catch (IllegalArgumentException badPattern) {
			// Only a malformed pattern gets here; the text is shown with its placeholders
			// unfilled.
			return text;
		}
	}

	public static String format(String pattern, Object arg0) {
		// A single argument, even null, becomes a one-element array.
		return format(pattern, new Object[] { arg0 });
	}

	public static String format(String pattern, Object arg0, Object arg1) {
		return format(pattern, new Object[] { arg0, arg1 });
	}

	public static String format(String pattern, Object arg0, Object arg1, Object arg2) {
		return format(pattern, new Object[] { arg0, arg1, arg2 });
	}
}
