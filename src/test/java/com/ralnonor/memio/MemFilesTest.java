/*
 * Checks that MemFiles keeps files in the order they were added, that adding a URI again replaces
 * its writer and encoding but keeps its first slot, and that getWriter returns the added writer
 * itself, so text written later still shows.
 */
package com.ralnonor.memio;

import static org.junit.Assert.assertEquals;

import java.io.CharArrayWriter;

import org.junit.Test;

public class MemFilesTest {
	@Test
	public void filesKeepOrderAndSameUriReplaces() {
		MemFiles files = new MemFiles();
		assertEquals(0, files.getFiles().length);
		CharArrayWriter a = new CharArrayWriter();
		a.write("<a/>", 0, 4);
		files.addFile("file:///t/a.rng", a, "UTF-8");
		CharArrayWriter b = new CharArrayWriter();
		files.addFile("file:///t/b.rng", b, "UTF-16");
		b.write("<b/>", 0, 4); // text written after the file was added still counts
		CharArrayWriter a2 = new CharArrayWriter();
		// Same URI as the first file, so the count stays 2 and index 0 now holds a2 with
		// ISO-8859-1.
		files.addFile("file:///t/a.rng", a2, "ISO-8859-1");
		MemFiles.AuxFile[] f = files.getFiles();
		assertEquals(2, f.length);
		assertEquals("file:///t/a.rng", f[0].getUri());
		assertEquals(a2, f[0].getWriter());
		assertEquals("ISO-8859-1", f[0].getEncoding());
		assertEquals("<b/>", new String(f[1].getWriter().toCharArray()));
		assertEquals("UTF-16", f[1].getEncoding());
	}
}
