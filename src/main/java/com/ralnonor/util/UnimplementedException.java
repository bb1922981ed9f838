package com.ralnonor.util;

/**
 * Thrown by methods an implementation deliberately does not support (for example the mutating
 * IDocument methods of a read-only buffer).
 */
public class UnimplementedException extends UnsupportedOperationException {
	/**
	 * The class adds no fields, so the serial form is that of the superclass.
	 */
	private static final long serialVersionUID = 1L;

	public UnimplementedException() {
		super();
	}

	public UnimplementedException(String message) {
		super(message);
	}
}
