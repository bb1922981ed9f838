/*
 * Looks up strings in the platform text editor's message bundle, which is loaded once when the
 * class initializes. A missing key returns the key wrapped in exclamation marks, for example "foo"
 * gives "!foo!".
 */
package com.ralnonor.xmleditor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class XTextEditorMessages {

	private static final String RESOURCE_BUNDLE= "org.eclipse.ui.editors.text.TextEditorMessages";//$NON-NLS-1$

	private static ResourceBundle fgResourceBundle= ResourceBundle.getBundle(RESOURCE_BUNDLE);

	private XTextEditorMessages() {
	}

	public static String getString(String key) {
		try {
			return fgResourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static ResourceBundle getResourceBundle() {
		return fgResourceBundle;
	}
}
