package com.ralnonor.util.config;

/**
 * One "name = value" entry of a parameter file (see {@link ParameterParser}).
 */
public class Parameter {
	private final String fId;
	private final String fText;
	private final int fLine;

	public Parameter(String id, String text, int line) {
		fId = id;
		fText = text;
		fLine = line;
	}

	/** The name before '='. */
	public String getId() {
		return fId;
	}

	/** The value as written: the text after '=' and any continuation lines, joined with '\n'. */
	public String getText() {
		return fText;
	}

	/** The value with leading and trailing whitespace removed. */
	public String getTrimText() {
		// Trims only the ends of the joined value. Line breaks and indentation inside a continued
		// value stay.
		return fText.trim();
	}

	/** 1-based line of the name. */
	public int getLine() {
		return fLine;
	}

	public String toString() {
		// Uses the trimmed value, so any continuation lines appear joined by '\n'.
		return fId + " = " + getTrimText();
	}
}
