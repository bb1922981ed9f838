/*
 * Tests the Misc URL, path, list and lookup helpers plus Bits and CaselessMap. getAbsUrl resolves
 * references against a base as in the RFC 3986 examples, absPathToUrl and fileUrlToPath convert
 * between file paths and file: URLs with percent escaping in both directions, and findRange picks
 * from positions sorted by offset.
 */
package com.ralnonor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.eclipse.jface.text.Position;
import org.junit.Assume;
import org.junit.Test;

public class MiscTest {
	/**
	 * Compares offsets only, ignoring length, as findRange's comparator.
	 */
	private static final java.util.Comparator BY_OFFSET = (a, b) ->
			Integer.compare(((Position) a).getOffset(), ((Position) b).getOffset());

	@Test
	public void resolvesRelativeReferences() {
		String base = "file:///home/u/doc/a.xml";
		assertEquals("file:///home/u/doc/b.dtd", Misc.getAbsUrl(base, "b.dtd"));
		assertEquals("file:///home/u/c/d.xsd", Misc.getAbsUrl(base, "../c/d.xsd"));
		assertEquals("file:///etc/x.rng", Misc.getAbsUrl(base, "/etc/x.rng"));
		// A fragment-only reference keeps the whole base and adds the fragment.
		assertEquals("file:///home/u/doc/a.xml#f", Misc.getAbsUrl(base, "#f"));
		assertEquals("http://h/s.xsd", Misc.getAbsUrl(base, "http://h/s.xsd"));
		assertEquals("http://other/p", Misc.getAbsUrl("http://h/a/b", "//other/p"));
		assertEquals("http://h/a/g?q", Misc.getAbsUrl("http://h/a/b?x", "g?q"));
		assertEquals("jar:file:/p.jar!/s/t.xsd", Misc.getAbsUrl("jar:file:/p.jar!/s/a.xsd", "t.xsd"));
		// A drive path with backslashes becomes a file URL with forward slashes.
		assertEquals("file:///C:/x.dtd", Misc.getAbsUrl(base, "C:\\x.dtd"));
		// A null base leaves the reference as is; a null reference returns the base.
		assertEquals("b.dtd", Misc.getAbsUrl(null, "b.dtd"));
		assertEquals(base, Misc.getAbsUrl(base, null));
		// RFC 3986 5.4.1 examples
		String rfc = "http://a/b/c/d;p?q";
		assertEquals("http://a/b/c/g", Misc.getAbsUrl(rfc, "./g"));
		assertEquals("http://a/b/c/g/", Misc.getAbsUrl(rfc, "g/"));
		assertEquals("http://a/b/", Misc.getAbsUrl(rfc, ".."));
		// Dot-dot segments above the root are dropped rather than failing.
		assertEquals("http://a/g", Misc.getAbsUrl(rfc, "../../../g"));
		assertEquals("http://a/b/c/d;p?y", Misc.getAbsUrl(rfc, "?y"));
	}

	@Test
	public void filePathsAndUrls() {
		// Skipped where the separator is not a slash, since these paths are Unix-style.
		Assume.assumeTrue(File.separatorChar == '/');
		assertEquals("file:///home/u/a%20b.xml", Misc.absPathToUrl("/home/u/a b.xml"));
		// A literal % becomes %25 and # becomes %23, so neither is later read as an escape or a
		// fragment.
		assertEquals("file:///home/u/50%25/x%23y.xml", Misc.absPathToUrl("/home/u/50%/x#y.xml"));
		assertEquals("file:///home/%C3%BC/", Misc.absPathToUrl("/home/\u00fc/"));
		assertEquals("/home/u/a b.xml", Misc.fileUrlToPath("file:///home/u/a%20b.xml"));
		assertEquals("/home/u/a.xml", Misc.fileUrlToPath("file:/home/u/a.xml"));
		// A localhost authority and a fragment are dropped when turning a URL into a path.
		assertEquals("/home/u/a.xml", Misc.fileUrlToPath("file://localhost/home/u/a.xml#top"));
		String odd = "/tmp/50% & #1/\u00e9t\u00e9 [x].xml";
		assertEquals(odd, Misc.fileUrlToPath(Misc.absPathToUrl(odd)));
		// pathToUrl keeps a relative path relative, so getAbsUrl can resolve it against the base
		// file.
		assertEquals("file:///tmp/sub/a.dtd", Misc.getAbsUrl(Misc.pathToUrl("/tmp/base.xml"), Misc.pathToUrl("sub/a.dtd")));
		assertEquals("a%20b/c.dtd", Misc.pathToUrl("a b/c.dtd"));
		assertEquals("http://x/y", Misc.pathToUrl("http://x/y"));
		try {
			// Only file: URLs convert to paths; any other scheme throws IllegalArgumentException.
			Misc.fileUrlToPath("http://x/y");
			fail("http: is not a file URL");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void relPathToAbsUrl() {
		Assume.assumeTrue(File.separatorChar == '/');
		// The base is taken as a directory even without a trailing slash, and dot-dot segments are
		// removed.
		assertEquals("file:///home/u/a.xml", Misc.relPathToAbsUrl("x/../a.xml", "/home/u"));
		assertEquals("file:///home/u/d/a.xml", Misc.relPathToAbsUrl("d/a.xml", "file:///home/u/"));
		assertEquals("file:///abs.xml", Misc.relPathToAbsUrl("/abs.xml", "/home/u"));
		String cwd = Misc.absPathToUrl(System.getProperty("user.dir"));
		// Without a base, the working directory is used.
		assertEquals(cwd + "/r.xml", Misc.relPathToAbsUrl("r.xml"));
	}

	@Test
	public void escapingIsIdempotent() {
		assertEquals("file:///a%20b/%C3%BC.xml?q=1#f", Misc.escapeUri("file:///a b/\u00fc.xml?q=1#f"));
		// Existing escapes are kept, so escaping twice gives the same text; a % that starts no
		// escape is itself escaped.
		assertEquals("a%20b", Misc.escapeUri("a%20b"));
		assertEquals("100%25", Misc.escapeUri("100%"));
		// Invalid escapes like %zz stay as they are; valid ones are decoded as UTF-8 bytes.
		assertEquals("a b\u00fc%zz", Misc.unescapeUri("a%20b%C3%BC%zz"));
	}

	@Test
	public void namesAndExtensions() {
		assertEquals("b.c.xsd", Misc.getName("file:///a/b.c.xsd"));
		assertEquals("x.rnc", Misc.getName("C:\\d\\x.rnc"));
		assertEquals("xsd", Misc.getExtension("file:///a/b.c.xsd"));
		// A dot in a directory name gives no extension.
		assertEquals("", Misc.getExtension("/a.d/README"));
	}

	@Test
	public void lists() {
		assertArrayEquals(new String[] { "a", "b", "c" }, Misc.ssvToArray(" a  b\n\tc "));
		assertArrayEquals(new String[0], Misc.ssvToArray(null));
		// Items are trimmed and empty ones dropped.
		assertArrayEquals(new String[] { "/x/a.fmt", "b.fmt" }, Misc.csvToArray(" /x/a.fmt, ,b.fmt,"));
		assertArrayEquals(new String[0], Misc.csvToArray(""));
		assertEquals("a b", Misc.arrayToSv(new String[] { "a", "b" }, " "));
		assertEquals("p{u} q{u}", Misc.CollectionToSv(Arrays.asList("p{u}", "q{u}"), " "));
		assertEquals("", Misc.CollectionToSv(Arrays.asList(), " "));
		String[] sorted = { "ISO-8859-1", "us-ascii", "UTF-8" };
		// The array is sorted ignoring case and the lookup ignores case, so utf-8 finds index 2; a
		// missing or null key gives a negative index.
		assertEquals(2, Misc.indexOf(sorted, "utf-8", Misc.STRING_COMPARATOR));
		assertTrue(Misc.indexOf(sorted, "KOI8-R", Misc.STRING_COMPARATOR) < 0);
		assertTrue(Misc.indexOf(sorted, null, Misc.STRING_COMPARATOR) < 0);
	}

	@Test
	public void findRangeFindsLastPositionStartingAtOrBefore() {
		Position[] p = { new Position(0, 5), new Position(5, 3), new Position(8, 0), new Position(8, 4) };
		assertEquals(0, Misc.findRange(p, new Position(3, 0), BY_OFFSET));
		assertEquals(1, Misc.findRange(p, new Position(5, 0), BY_OFFSET));
		// Among equal offsets the last wins, index 3 rather than 2; an offset past all positions
		// also gives the last.
		assertEquals(3, Misc.findRange(p, new Position(8, 0), BY_OFFSET));
		assertEquals(3, Misc.findRange(p, new Position(100, 0), BY_OFFSET));
		// An offset before the first position, or an empty array, gives -1.
		assertEquals(-1, Misc.findRange(new Position[] { new Position(2, 1) }, new Position(1, 0), BY_OFFSET));
		assertEquals(-1, Misc.findRange(new Position[0], new Position(1, 0), BY_OFFSET));
	}

	@Test
	public void readers() throws IOException {
		assertEquals("abc\ndef", Misc.read(new StringReader("abc\ndef")));
		assertArrayEquals("xyz".toCharArray(), Misc.readContents(new StringReader("xyz")));
	}

	@Test
	public void equalPaths() {
		assertTrue(Misc.equalPaths("/a/b/../c", "/a/c"));
		assertFalse(Misc.equalPaths("/a/c", "/a/d"));
		assertFalse(Misc.equalPaths(null, "/a"));
	}

	@Test
	public void bits() {
		// Character codes summed: 65 + 66 = 131.
		assertEquals(131, Bits.sum("AB"));
		assertEquals(0, Bits.sum(null));
		// Index of the lowest set bit: 16 is bit 4, 12 (binary 1100) is bit 2, and 0 has none.
		assertEquals(4, Bits.lowBit(16));
		assertEquals(2, Bits.lowBit(12));
		assertEquals(-1, Bits.lowBit(0));
	}

	@Test
	public void caselessMap() {
		CaselessMap m = new CaselessMap();
		// Keys match ignoring case, in get and in keySet alike.
		m.put("UTF-8", "UTF-8");
		assertEquals("UTF-8", m.get("utf-8"));
		assertTrue(m.keySet().contains("Utf-8"));
		assertEquals(1, m.values().size());
	}
}
