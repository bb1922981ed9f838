package com.ralnonor.util;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.Position;

/**
 * Path, URL and string-list helpers.
 *
 * <h3>Paths and URLs</h3>
 * <ul>
 * <li>File URLs are written with an empty authority: {@code /home/a/b.xml} becomes
 * {@code file:///home/a/b.xml}, {@code C:\a\b.xml} becomes {@code file:///C:/a/b.xml}.
 * The path part is %-escaped (UTF-8): space, '%', '#', '?', non-ASCII and the other characters a
 * URI path may not hold, so {@code /a b/c#1} becomes {@code file:///a%20b/c%231}.</li>
 * <li>{@link #fileUrlToPath(String)} is the reverse and decodes the %-escapes.</li>
 * <li>{@link #getAbsUrl(String, String)} resolves a reference against a base URL by the rules of
 * RFC 3986 section 5.2 on the strings themselves (dot segments removed, "file:///" kept), so it also
 * works for bases java.net.URI cannot parse (jar: URLs, unescaped spaces). The characters are not
 * escaped or unescaped.</li>
 * <li>A "URL" below is a string that starts with a scheme of two or more characters
 * ({@code http:}, {@code file:}); a single letter and a colon ({@code C:}) is a Windows drive.</li>
 * </ul>
 *
 * <h3>Lists</h3> "ssv" is a list separated by runs of whitespace, "csv" one separated by commas
 * (items trimmed); empty items are dropped and null gives an empty array.
 */
public final class Misc {
	private Misc() {
	}

	/** Compares Strings without regard to case; null sorts before every String. */
	public static final Comparator STRING_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			if (o1 == o2) return 0;
			if (o1 == null) return -1;
			if (o2 == null) return 1;
			// Casts, so a non-String item throws ClassCastException.
			return String.CASE_INSENSITIVE_ORDER.compare((String) o1, (String) o2);
		}
	};

	// ---------------------------------------------------------------- lists

	/** Joins the items' toString() with the separator; null gives "". */
	public static String CollectionToSv(Collection c, String separator) {
		StringBuilder sb = new StringBuilder();
		if (c != null) {
			for (Iterator it = c.iterator(); it.hasNext();) {
				sb.append(it.next());
				if (it.hasNext()) sb.append(separator);
			}
		}
		return sb.toString();
	}

	/** Joins the array items with the separator; null gives "". */
	public static String arrayToSv(String[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (i > 0) sb.append(separator);
				sb.append(items[i]);
			}
		}
		return sb.toString();
	}

	/** Splits at commas and trims the items: " a, b ,,c " gives {"a","b","c"}. */
	public static String[] csvToArray(String s) {
		List out = new ArrayList();
		if (s != null) {
			// split drops trailing empty strings and the length test drops the rest, so "," gives
			// an empty array.
			String[] parts = s.split(",");
			for (int i = 0; i < parts.length; i++) {
				String item = parts[i].trim();
				if (item.length() > 0) out.add(item);
			}
		}
		return (String[]) out.toArray(new String[out.size()]);
	}

	/** Splits at runs of whitespace (space, tab, CR, LF, ...): " a  b\nc " gives {"a","b","c"}. */
	public static String[] ssvToArray(String s) {
		List out = new ArrayList();
		if (s != null) {
			int i = 0, n = s.length();
			while (i < n) {
				while (i < n && Character.isWhitespace(s.charAt(i))) i++;
				int start = i;
				while (i < n && !Character.isWhitespace(s.charAt(i))) i++;
				if (i > start) out.add(s.substring(start, i));
			}
		}
		return (String[]) out.toArray(new String[out.size()]);
	}

	/**
	 * Index of the first item that compares equal (0) to key, or -1. The array need not be
	 * sorted.
	 */
	public static int indexOf(Object[] items, Object key, Comparator comparator) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (comparator.compare(items[i], key) == 0) return i;
			}
		}
		return -1;
	}

	/**
	 * Binary search in positions sorted by comparator: the index of the last position that
	 * compares &lt;= key, so with the offset comparator the position that starts at or before
	 * key's offset. -1 when key comes before every position, or the array is null or empty.
	 * The result is never positions.length.
	 */
	public static int findRange(Position[] positions, Position key, Comparator comparator) {
		if (positions == null) return -1;
		// hi starts at -1 for an empty array, so the loop is skipped and found stays -1.
		int lo = 0, hi = positions.length - 1, found = -1;
		while (lo <= hi) {
			// The unsigned shift halves correctly even if lo + hi passes Integer.MAX_VALUE.
			int mid = (lo + hi) >>> 1;
			if (comparator.compare(positions[mid], key) <= 0) {
				found = mid;
				// Keep searching to the right, so among positions that compare equal the last one
				// is found.
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		return found;
	}

	// ---------------------------------------------------------------- readers

	/** Reads the rest of the reader into a String; the reader is not closed. */
	public static String read(Reader reader) throws IOException {
		return new String(readContents(reader));
	}

	/** Reads the rest of the reader into a char[]; the reader is not closed. */
	public static char[] readContents(Reader reader) throws IOException {
		CharArrayWriter out = new CharArrayWriter();
		char[] buf = new char[8192];
		int n;
		while ((n = reader.read(buf)) >= 0) {
			out.write(buf, 0, n);
		}
		return out.toCharArray();
	}

	// ---------------------------------------------------------------- names

	/** Last segment of a path or URL (after the last '/' or '\\'); null gives null. */
	public static String getName(String pathOrUrl) {
		if (pathOrUrl == null) return null;
		// Both separators are checked, so Windows paths split on any OS. With neither, slash is -1
		// and the whole string is the name.
		int slash = Math.max(pathOrUrl.lastIndexOf('/'), pathOrUrl.lastIndexOf('\\'));
		return pathOrUrl.substring(slash + 1);
	}

	/** Extension of the last segment, without the dot: "a/b.c.xsd" gives "xsd"; "" if none. */
	public static String getExtension(String pathOrUrl) {
		String name = getName(pathOrUrl);
		if (name == null) return "";
		int dot = name.lastIndexOf('.');
		// ".project" gives "project"; "a." gives "".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * True when two OS paths name the same file: both are made absolute and normalized ("." and
	 * ".." removed), and compared ignoring case on Windows. No file system access. False if
	 * either is null.
	 */
	public static boolean equalPaths(String a, String b) {
		if (a == null || b == null) return false;
		String na, nb;
		try {
			// normalize works on the text alone, so symbolic links are not followed.
			na = new File(a).getAbsoluteFile().toPath().normalize().toString();
			nb = new File(b).getAbsoluteFile().toPath().normalize().toString();
		} catch (RuntimeException invalidPath) {
			na = a;
			nb = b;
		}
		// Windows file names are case-insensitive.
		return File.separatorChar == '\\' ? na.equalsIgnoreCase(nb) : na.equals(nb);
	}

	// ---------------------------------------------------------------- paths and URLs

	/** True for "scheme:..." with a scheme of two or more characters. */
	private static boolean isUrl(String s) {
		// A one-letter scheme is a drive: "C:/x" is a path, not a URL.
		return schemeLength(s) >= 2;
	}

	/** Length of the leading URI scheme (before ':'), or 0 when there is none. */
	private static int schemeLength(String s) {
		// A scheme starts with an ASCII letter, followed by letters, digits, '+', '-' or '.'.
		if (s == null || s.length() == 0 || !isAsciiLetter(s.charAt(0))) return 0;
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ':') return i;
			if (!(isAsciiLetter(c) || (c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.')) return 0;
		}
		return 0;
	}

	private static boolean isAsciiLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	/** "C:", "C:\..." or "C:/..." */
	private static boolean isDrivePath(String s) {
		// "C:foo" (drive-relative) does not count: a separator must follow the colon.
		return s != null && s.length() >= 2 && isAsciiLetter(s.charAt(0)) && s.charAt(1) == ':'
				&& (s.length() == 2 || s.charAt(2) == '/' || s.charAt(2) == '\\');
	}

	/**
	 * An absolute OS path as a file URL: "/home/a b.xml" gives "file:///home/a%20b.xml",
	 * "C:\a\b.xml" gives "file:///C:/a/b.xml". A relative path is first made absolute against
	 * the current directory. A trailing separator is kept. null gives null.
	 */
	public static String absPathToUrl(String path) {
		if (path == null) return null;
		String p = path;
		// Drive paths are tested apart because File.isAbsolute rejects "C:\..." outside Windows.
		if (!isDrivePath(p) && !new File(p).isAbsolute()) {
			// getAbsolutePath drops a trailing separator, so note it here and put it back after.
			boolean dir = p.endsWith("/") || p.endsWith(File.separator);
			p = new File(p).getAbsolutePath();
			if (dir && !p.endsWith(File.separator)) p += File.separator;
		}
		// Outside Windows '\' stays a file name character; only drive paths have it turned into
		// '/'.
		p = p.replace(File.separatorChar, '/');
		if (isDrivePath(p)) p = p.replace('\\', '/');
		if (!p.startsWith("/")) p = "/" + p;
		// '#' and '?' in a file name become %23 and %3F, not a fragment or query.
		return "file://" + escapePath(p);
	}

	/**
	 * An OS path or a URL as a URL. A URL is returned unchanged; an absolute path becomes a file
	 * URL ({@link #absPathToUrl(String)}); a relative path becomes a relative URL reference with
	 * '/' separators and %-escapes ("sub dir\a.dtd" on Windows gives "sub%20dir/a.dtd").
	 */
	public static String pathToUrl(String pathOrUrl) {
		if (pathOrUrl == null) return null;
		if (isUrl(pathOrUrl)) return pathOrUrl;
		if (isDrivePath(pathOrUrl) || new File(pathOrUrl).isAbsolute()) return absPathToUrl(pathOrUrl);
		// No "file:" prefix, so the result can be resolved against any base.
		return escapePath(pathOrUrl.replace(File.separatorChar, '/'));
	}

	/**
	 * A relative path as an absolute file URL, resolved against the current directory
	 * (user.dir). See {@link #relPathToAbsUrl(String, String)}.
	 */
	public static String relPathToAbsUrl(String relPath) {
		return relPathToAbsUrl(relPath, null);
	}

	/**
	 * A relative path as an absolute file URL, resolved against base: the directory the path is
	 * relative to, given as an OS path or a URL (null means the current directory). "." and ".."
	 * segments are resolved. An absolute path or a URL is not changed by the base:
	 * relPathToAbsUrl("x/../a.xml", "/home/u") gives "file:///home/u/a.xml". null gives null.
	 */
	public static String relPathToAbsUrl(String relPath, String base) {
		if (relPath == null) return null;
		if (base == null) base = System.getProperty("user.dir", "/");
		String baseUrl = isUrl(base) ? base : absPathToUrl(base);
		// Without the slash, merge would drop the last base segment: "/home/u" with "a.xml" would
		// give "/home/a.xml".
		if (!baseUrl.endsWith("/")) baseUrl += "/";
		return getAbsUrl(baseUrl, pathToUrl(relPath));
	}

	/**
	 * The local path of a file URL: "file:///home/a%20b.xml" gives "/home/a b.xml" ("\" separators
	 * and "C:\..." on Windows). "file:/x", "file://localhost/x" and "file:///x" are the same file;
	 * "file://server/share/x" gives the UNC path "//server/share/x". Query and fragment are dropped
	 * and %-escapes decoded.
	 *
	 * @throws IllegalArgumentException if url is not a file: URL
	 */
	public static String fileUrlToPath(String url) {
		// Schemes are caseless, so "FILE:/x" is accepted.
		if (url == null || !url.regionMatches(true, 0, "file:", 0, 5)) {
			throw new IllegalArgumentException("not a file: URL: " + url);
		}
		String rest = url.substring(5);
		// Cut before unescaping, so an escaped %23 or %3F stays in the file name.
		int cut = indexOfAny(rest, "?#");
		if (cut >= 0) rest = rest.substring(0, cut);
		String path;
		if (rest.startsWith("//")) {
			int slash = rest.indexOf('/', 2);
			String authority = slash < 0 ? rest.substring(2) : rest.substring(2, slash);
			String p = slash < 0 ? "/" : rest.substring(slash);
			if (authority.length() == 0 || authority.equalsIgnoreCase("localhost")) {
				path = p;
			} else {
				path = "//" + authority + p;
			}
		} else {
			path = rest;
		}
		// Decoded after the authority, query and fragment are split off, so a decoded '/', '?' or
		// '#' cannot change them.
		path = unescapeUri(path);
		if (File.separatorChar == '\\') {
			// "/C:/a" becomes "C:/a", then "C:\a".
			if (path.length() >= 3 && path.charAt(0) == '/' && isDrivePath(path.substring(1))) {
				path = path.substring(1);
			}
			path = path.replace('/', '\\');
		}
		return path;
	}

	private static int indexOfAny(String s, String chars) {
		for (int i = 0; i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) >= 0) return i;
		}
		return -1;
	}

	/**
	 * Resolves a reference against a base URL (RFC 3986, 5.2): getAbsUrl("file:///a/b/c.xml",
	 * "../d.dtd") gives "file:///a/d.dtd"; a reference that is already a URL is returned as is;
	 * a Windows drive path ("C:\x.dtd") becomes a file URL. A null base gives rel; a null rel
	 * gives base.
	 */
	public static String getAbsUrl(String base, String rel) {
		if (rel == null) return base;
		if (isUrl(rel)) return rel;
		// Tested before splitting, since splitUri would take the single letter "C" as a scheme.
		if (isDrivePath(rel)) return absPathToUrl(rel);
		if (base == null) return rel;

		String[] b = splitUri(base);
		String[] r = splitUri(rel);
		// r[0] scheme is null here (rel is not a URL)
		String authority, path, query;
		// The reference's own authority replaces the base's, together with its path.
		if (r[1] != null) {
			authority = r[1];
			path = removeDotSegments(r[2]);
			query = r[3];
		} else {
			authority = b[1];
			// An empty path, as in "?q" or "#f", keeps the base path, and the base query unless
			// the reference has one.
			if (r[2].length() == 0) {
				path = b[2];
				query = r[3] != null ? r[3] : b[3];
			} else {
				if (r[2].startsWith("/")) {
					path = removeDotSegments(r[2]);
				} else {
					// "/a/b/c.xml" with "../d.dtd" merges to "/a/b/../d.dtd", then resolves to
					// "/a/d.dtd".
					path = removeDotSegments(merge(b, r[2]));
				}
				query = r[3];
			}
		}
		StringBuilder sb = new StringBuilder();
		if (b[0] != null) sb.append(b[0]).append(':');
		if (authority != null) sb.append("//").append(authority);
		sb.append(path);
		if (query != null) sb.append('?').append(query);
		// The fragment always comes from the reference; the base's fragment is dropped.
		if (r[4] != null) sb.append('#').append(r[4]);
		return sb.toString();
	}

	/** {scheme, authority, path, query, fragment}; absent parts are null, path is never null. */
	private static String[] splitUri(String s) {
		String[] parts = new String[5];
		int n = schemeLength(s);
		int i = 0;
		if (n > 0) {
			parts[0] = s.substring(0, n);
			i = n + 1;
		}
		// '?' is looked for only before the first '#', so "a#b?c" has the fragment "b?c".
		int hash = s.indexOf('#', i);
		String rest;
		if (hash >= 0) {
			parts[4] = s.substring(hash + 1);
			rest = s.substring(i, hash);
		} else {
			rest = s.substring(i);
		}
		int q = rest.indexOf('?');
		if (q >= 0) {
			parts[3] = rest.substring(q + 1);
			rest = rest.substring(0, q);
		}
		if (rest.startsWith("//")) {
			int slash = rest.indexOf('/', 2);
			if (slash < 0) {
				parts[1] = rest.substring(2);
				rest = "";
			} else {
				parts[1] = rest.substring(2, slash);
				rest = rest.substring(slash);
			}
		}
		parts[2] = rest;
		return parts;
	}

	private static String merge(String[] base, String relPath) {
		if (base[1] != null && base[2].length() == 0) return "/" + relPath;
		int slash = base[2].lastIndexOf('/');
		// Keeps the base path through its last '/'; with no '/', slash is -1 and only relPath
		// remains.
		return base[2].substring(0, slash + 1) + relPath;
	}

	/** RFC 3986, 5.2.4. */
	private static String removeDotSegments(String in) {
		StringBuilder out = new StringBuilder();
		String s = in;
		while (s.length() > 0) {
			// Each branch consumes a prefix of s, so the loop ends.
			if (s.startsWith("../")) {
				s = s.substring(3);
			} else if (s.startsWith("./")) {
				s = s.substring(2);
			} else if (s.startsWith("/./")) {
				s = s.substring(2);
			} else if (s.equals("/.")) {
				s = "/";
			} else if (s.startsWith("/../")) {
				// "/../x" leaves "/x" in s and drops the last output segment along with its '/'.
				s = s.substring(3);
				removeLastSegment(out);
			} else if (s.equals("/..")) {
				s = "/";
				removeLastSegment(out);
			} else if (s.equals(".") || s.equals("..")) {
				s = "";
			} else {
				// Moves the first segment with its leading '/' to the output: from "/a/b" it moves
				// "/a".
				int next = s.indexOf('/', s.startsWith("/") ? 1 : 0);
				if (next < 0) next = s.length();
				out.append(s, 0, next);
				s = s.substring(next);
			}
		}
		return out.toString();
	}

	private static void removeLastSegment(StringBuilder out) {
		int slash = out.lastIndexOf("/");
		out.setLength(slash < 0 ? 0 : slash);
	}

	// ---------------------------------------------------------------- escaping

	private static final String HEX = "0123456789ABCDEF";

	/** Unreserved and reserved URI characters (RFC 3986) other than '%'. */
	private static boolean isUriChar(char c) {
		return isAsciiLetter(c) || (c >= '0' && c <= '9') || "-._~:/?#[]@!$&'()*+,;=".indexOf(c) >= 0;
	}

	/** Characters a path segment or '/' may hold unescaped. */
	private static boolean isPathChar(char c) {
		return isAsciiLetter(c) || (c >= '0' && c <= '9') || "-._~!$&'()*+,;=:@/".indexOf(c) >= 0;
	}

	private static boolean isEscape(String s, int i) {
		// i + 2 < length ensures both digits exist; toUpperCase lets lower-case hex digits match
		// HEX.
		return i + 2 < s.length() && s.charAt(i) == '%' && HEX.indexOf(Character.toUpperCase(s.charAt(i + 1))) >= 0
				&& HEX.indexOf(Character.toUpperCase(s.charAt(i + 2))) >= 0;
	}

	/**
	 * %-escapes (UTF-8) every character that may not appear in a URI: space, '"', '<', '>', '\\',
	 * '^', '`', '{', '|', '}', controls and non-ASCII. Reserved characters and existing %XX
	 * escapes are kept, so escaping twice changes nothing; a '%' not followed by two hex digits
	 * becomes "%25". "file:///a b/ü.xml" gives "file:///a%20b/%C3%BC.xml".
	 */
	public static String escapeUri(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%') {
				if (isEscape(s, i)) sb.append(c);
				else sb.append("%25");
			} else if (isUriChar(c)) {
				sb.append(c);
			} else {
				i = appendEscaped(sb, s, i);
			}
		}
		return sb.toString();
	}

	/** Escapes every character that is not a path character, '%' included. */
	private static String escapePath(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Unlike escapeUri, '%', '?', '#', '[' and ']' are escaped here, since in a file name
			// they stand for themselves.
			if (isPathChar(c)) sb.append(c);
			else i = appendEscaped(sb, s, i);
		}
		return sb.toString();
	}

	/** Appends the UTF-8 %XX form of the code point at i; returns the index of its last char. */
	private static int appendEscaped(StringBuilder sb, String s, int i) {
		int cp = s.codePointAt(i);
		// Non-ASCII takes 2 to 4 bytes: 'ü' gives %C3%BC.
		byte[] bytes = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
		for (int k = 0; k < bytes.length; k++) {
			// Bytes are signed, so mask to 0..255: 0xC3 would otherwise be -61.
			int v = bytes[k] & 0xff;
			sb.append('%').append(HEX.charAt(v >> 4)).append(HEX.charAt(v & 15));
		}
		// Also skips the low surrogate when the code point took two chars.
		return i + Character.charCount(cp) - 1;
	}

	/**
	 * Decodes %XX escapes; runs of them are read as UTF-8 ("a%20b%C3%BC" gives "a bü"). A '%' not
	 * followed by two hex digits is kept as is.
	 */
	public static String unescapeUri(String s) {
		// With no '%' the same String is returned.
		if (s == null || s.indexOf('%') < 0) return s;
		StringBuilder sb = new StringBuilder(s.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < s.length()) {
			if (isEscape(s, i)) {
				bytes.reset();
				// The whole run of escapes is gathered first, since one character may span several
				// bytes.
				while (isEscape(s, i)) {
					bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 3;
				}
				// Bytes that are not valid UTF-8 decode to U+FFFD.
				sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			} else {
				sb.append(s.charAt(i++));
			}
		}
		return sb.toString();
	}
}
