/*
 * Checked exception raised by XParser when locator text breaks its grammar, with an optional
 * cause.
 */
package com.ralnonor.xmleditor.notes;

public class XParseException extends Exception {

	public XParseException(String message) {
		super(message);
	}

	public XParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public XParseException(Throwable cause) {
		super(cause);
	}
}
