package com.ralnonor.memio;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of generated documents held in memory (for example the schemas a conversion writes),
 * each with its URI, text and encoding name. Files keep the order they were added in; adding a
 * URI that is already present replaces that file in place.
 */
public class MemFiles {
	/** One in-memory document. */
	public static class AuxFile {
		private final String fUri;
		private final CharArrayWriter fWriter;
		private final String fEncoding;

		public AuxFile(String uri, CharArrayWriter writer, String encoding) {
			fUri = uri;
			fWriter = writer;
			fEncoding = encoding;
		}

		/** Where the document would live, or just its name. */
		public String getUri() {
			return fUri;
		}

		/** The document text. */
		public CharArrayWriter getWriter() {
			return fWriter;
		}

		/** The encoding to save it in, e.g. "UTF-8". */
		public String getEncoding() {
			return fEncoding;
		}
	}

	private final List fFiles = new ArrayList();

	/**
	 * Replaces the file with the same URI in place, otherwise appends. The writer is held as
	 * given, so later writes to it show in the file.
	 */
	public synchronized void addFile(String uri, CharArrayWriter writer, String encoding) {
		AuxFile file = new AuxFile(uri, writer, encoding);
		for (int i = 0; i < fFiles.size(); i++) {
			String u = ((AuxFile) fFiles.get(i)).getUri();
			// A null URI matches only another null URI. A match keeps its position in the order.
			if (u == null ? uri == null : u.equals(uri)) {
				fFiles.set(i, file);
				return;
			}
		}
		fFiles.add(file);
	}

	/** The files in the order added; empty array when there are none. */
	public synchronized AuxFile[] getFiles() {
		// A new array on each call; changing it does not change the set.
		return (AuxFile[]) fFiles.toArray(new AuxFile[fFiles.size()]);
	}
}
