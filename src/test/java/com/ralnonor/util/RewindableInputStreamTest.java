/*
 * Checks that RewindableInputStream, after single-byte and array reads, can rewind to replay from
 * its start offset, and that setStartOffset moves where the next rewind lands.
 */
package com.ralnonor.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class RewindableInputStreamTest {
	@Test
	public void rewindRereadsTheStart() throws IOException {
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		RewindableInputStream in = new RewindableInputStream(new ByteArrayInputStream(data));
		assertEquals(0, in.read());
		assertEquals(1, in.read());
		byte[] buf = new byte[200];
		int n = 0, r;
		while (n < 200 && (r = in.read(buf, n, 200 - n)) > 0) n += r;
		assertEquals(2, buf[0] & 0xff);
		in.rewind();
		assertEquals(0, in.read());
		// Rewinding now resumes at byte 3, so 300 - 3 = 297 bytes remain before end of stream.
		in.setStartOffset(3);
		in.rewind();
		assertEquals(3, in.read());
		int count = 1;
		while (in.read() >= 0) count++;
		assertEquals(297, count);
		assertEquals(-1, in.read());
	}
}
