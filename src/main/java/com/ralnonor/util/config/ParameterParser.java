package com.ralnonor.util.config;

/*
 * Parameter file format (used for the *.fmt format-rule files)
 * ------------------------------------------------------------
 * A UTF-8 text file (an initial byte order mark is skipped) of "name = value" lines:
 *
 *   # XHTML format rules
 *   ruleNamespace = http://www.w3.org/1999/xhtml
 *   keepContentsAsIs = pre script style
 *   keepStartTagsOnSameLine = a abbr b code em
 *       i kbd span strong
 *   textRuler = 100
 *
 * - A parameter line starts in the first column with a name (letters, digits, '_', '-', '.'),
 *   then optional spaces or tabs, '=', and the value up to the end of the line.
 * - A line that starts with a space or tab continues the value of the parameter before it; the
 *   pieces are joined with a line break (Parameter.getText) and getTrimText trims the whole.
 * - Blank lines, and lines whose first non-blank character is '#', are ignored anywhere. A '#'
 *   after the '=' is part of the value.
 * - Parameters keep file order; a repeated name is kept twice (a warning), so the last one wins
 *   for a reader that applies them in order. The names mean nothing to the parser.
 * Problems go to the ErrorCollector with their line number: a line that is neither of the above
 * (no '=', a bad or empty name, a continuation before the first parameter) is an ERROR when
 * strict, else a WARNING and the line is skipped; a read failure or bytes that are not UTF-8
 * are FATAL.
 */

import com.ralnonor.util.config.event.ErrorCollector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads a parameter file (format above) into a {@link POMDocument}.
 */
public final class ParameterParser {
	private ParameterParser() {
	}

	/**
	 * Parses the stream, which is read to its end but not closed. Always returns a document with
	 * the parameters read so far; check the collector's getMaxSeverity() before trusting it.
	 *
	 * @param in the file contents, UTF-8
	 * @param errors receives the problems
	 * @param strict true to report malformed lines as ERROR, false as WARNING (line skipped)
	 */
	public static POMDocument parseDocument(InputStream in, ErrorCollector errors, boolean strict) {
		POMDocument doc = new POMDocument();
		int badLine = strict ? ErrorCollector.ERROR : ErrorCollector.WARNING;
		Set seen = new HashSet();
		// the parameter being read: its name, line and value pieces
		String id = null;
		int idLine = 0;
		StringBuilder value = null;
		int lineNo = 0;
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in, StandardCharsets.UTF_8.newDecoder()));
			String line;
			while ((line = reader.readLine()) != null) {
				lineNo++;
				if (lineNo == 1 && line.startsWith("\uFEFF")) line = line.substring(1);
				String trimmed = line.trim();
				// This runs before the continuation check, so an indented '#' or blank line never
				// becomes part of a value.
				if (trimmed.length() == 0 || trimmed.charAt(0) == '#') continue;
				// The line is not empty here, because its trimmed form has a character.
				char first = line.charAt(0);
				if (first == ' ' || first == '\t') {
					if (id == null) {
						errors.report(badLine, lineNo, "continuation line before the first parameter");
					} else {
						value.append('\n').append(line);
					}
					continue;
				}
				int eq = line.indexOf('=');
				// Splits at the first '=', so the value may contain more '=' characters.
				String name = eq < 0 ? null : line.substring(0, eq).trim();
				if (name == null || !isName(name)) {
					if (eq < 0) {
						errors.report(badLine, lineNo, "expected name = value: " + trimmed);
					} else {
						errors.report(badLine, lineNo, "bad parameter name: \"" + name + "\"");
					}
					continue;
				}
				// A parameter is stored only when the next name appears, because continuation
				// lines may still follow it.
				if (id != null) doc.addParameter(new Parameter(id, value.toString(), idLine));
				// A repeated name is still stored. The warning does not drop it.
				if (!seen.add(name)) {
					errors.report(ErrorCollector.WARNING, lineNo, "parameter " + name + " given again; the last one wins");
				}
				id = name;
				idLine = lineNo;
				value = new StringBuilder(line.substring(eq + 1));
			}
		} catch (IOException e) {
			// lineNo counts the lines read so far, so the failure is reported on the line after
			// them.
			errors.report(ErrorCollector.FATAL, lineNo + 1, "cannot read the file: " + e);
		}
		// Stores the last parameter, also after a read failure, so the document holds everything
		// read.
		if (id != null) doc.addParameter(new Parameter(id, value.toString(), idLine));
		return doc;
	}

	private static boolean isName(String s) {
		if (s.length() == 0) return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Character.isLetterOrDigit also accepts letters and digits outside ASCII.
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')) return false;
		}
		return true;
	}
}
