package com.ralnonor.util.config.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the problems a config-file parser reports, with their severity and line.
 * {@link #getMaxSeverity()} is -1 while nothing was reported, so "&gt; 0" means at least one
 * ERROR or FATAL problem (a WARNING is 0).
 */
public class ErrorCollector {
	public static final int WARNING = 0;
	public static final int ERROR = 1;
	public static final int FATAL = 2;

	/** One reported problem, as {@link ErrorCollector#toString()} lists it. */
	private static class Problem {
		private final int fSeverity;
		private final int fLine;
		private final String fMessage;

		Problem(int severity, int line, String message) {
			fSeverity = severity;
			fLine = line;
			fMessage = message;
		}

		public String toString() {
			// Values below WARNING print as "warning". Values above ERROR print as "fatal error".
			String kind = fSeverity <= WARNING ? "warning" : fSeverity == ERROR ? "error" : "fatal error";
			return (fLine > 0 ? "line " + fLine + ": " : "") + kind + ": " + fMessage;
		}
	}

	private final boolean fKeepProblems;
	private final List fProblems = new ArrayList();
	/**
	 * Starts at -1 so that even a WARNING (0) raises it. A test of "> 0" then means ERROR or
	 * FATAL.
	 */
	private int fMaxSeverity = -1;

	/**
	 * @param keepProblems true to keep every reported problem for {@link #toString()}; false
	 *            to track only the maximum severity
	 */
	public ErrorCollector(boolean keepProblems) {
		fKeepProblems = keepProblems;
	}

	/**
	 * Records a problem.
	 *
	 * @param severity WARNING, ERROR or FATAL
	 * @param line 1-based line, or 0 for none
	 */
	public void report(int severity, int line, String message) {
		if (severity > fMaxSeverity) fMaxSeverity = severity;
		// When nothing is kept, the maximum is still tracked, but toString returns "".
		if (fKeepProblems) fProblems.add(new Problem(severity, line, message));
	}

	/** The highest severity reported so far, -1 when nothing was reported. */
	public int getMaxSeverity() {
		return fMaxSeverity;
	}

	/** The kept problems in the order reported, one per line; empty when none were kept. */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fProblems.size(); i++) {
			if (i > 0) sb.append('\n');
			sb.append(fProblems.get(i));
		}
		return sb.toString();
	}
}
