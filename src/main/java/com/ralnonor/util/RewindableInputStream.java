package com.ralnonor.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that keeps every byte it has read, so it can be rewound and read again.
 * It is meant for sniffing the start of a document (byte order mark, XML declaration) before
 * the real reader takes over; the Xerces class of the same name works the same way.
 * <ul>
 * <li>{@link #rewind()} goes back to the start offset (0 unless {@link #setStartOffset(int)}
 * moved it, for example past a byte order mark).</li>
 * <li>mark/reset are supported; the read limit is ignored because everything is kept.</li>
 * </ul>
 * The kept bytes grow with what is read, so do not use it for reading large documents in full.
 * close() closes the wrapped stream.
 */
public class RewindableInputStream extends InputStream {
	private final InputStream fIn;
	/**
	 * Starts small; fill at least doubles it when more room is needed.
	 */
	private byte[] fData = new byte[64];
	/** Number of bytes taken from fIn and kept in fData. */
	private int fLength;
	/** Position of the next byte to return. */
	private int fOffset;
	private int fStartOffset;
	private int fMark;
	private boolean fEof;

	public RewindableInputStream(InputStream in) {
		fIn = in;
	}

	/** Sets where {@link #rewind()} goes back to; it must not be beyond the bytes kept. */
	public void setStartOffset(int offset) {
		// The offset must lie within the bytes already kept.
		if (offset < 0 || offset > fLength) {
			throw new IllegalArgumentException("start offset " + offset + " outside 0.." + fLength);
		}
		fStartOffset = offset;
	}

	public int getStartOffset() {
		return fStartOffset;
	}

	/** Goes back to the start offset; the next read returns that byte again. */
	public void rewind() {
		fOffset = fStartOffset;
	}

	/** Current position, counted from the first byte of the wrapped stream. */
	public int getOffset() {
		return fOffset;
	}

	/** Reads more bytes from the wrapped stream; false at its end. */
	private boolean fill(int wanted) throws IOException {
		if (fEof) {
			return false;
		}
		if (fLength + wanted > fData.length) {
			// At least doubling keeps the copying linear over many small reads, and never gives
			// less than what is needed.
			byte[] bigger = new byte[Math.max(fData.length * 2, fLength + wanted)];
			System.arraycopy(fData, 0, bigger, 0, fLength);
			fData = bigger;
		}
		int n = fIn.read(fData, fLength, wanted);
		if (n < 0) {
			fEof = true;
			return false;
		}
		fLength += n;
		// A read of 0 bytes is not the end; the callers loop.
		return n > 0;
	}

	public int read() throws IOException {
		// Fills until a byte is kept or the wrapped stream ends; a 0-byte fill just loops again.
		while (fOffset >= fLength) {
			if (!fill(64)) {
				if (fEof) {
					return -1;
				}
			}
		}
		// The mask makes bytes 0x80..0xFF return 128..255, so -1 stays free for the end.
		return fData[fOffset++] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		if (fOffset >= fLength) {
			while (fOffset >= fLength) {
				// Asks for at least len, so one large read is not split into many small fills.
				if (!fill(Math.max(len, 64)) && fEof) {
					return -1;
				}
			}
		}
		// A short read of fewer than len bytes is allowed.
		int n = Math.min(len, fLength - fOffset);
		System.arraycopy(fData, fOffset, b, off, n);
		fOffset += n;
		return n;
	}

	public long skip(long n) throws IOException {
		long skipped = 0;
		// Goes through read, so the skipped bytes are kept for rewind too.
		while (skipped < n && read() >= 0) {
			skipped++;
		}
		return skipped;
	}

	public int available() throws IOException {
		int kept = fLength - fOffset;
		// Kept bytes first; only when none are left does the wrapped stream count.
		return kept > 0 ? kept : (fEof ? 0 : fIn.available());
	}

	public boolean markSupported() {
		return true;
	}

	public synchronized void mark(int readLimit) {
		// Nothing is ever dropped, so reset can return to the mark however far has been read.
		fMark = fOffset;
	}

	public synchronized void reset() {
		fOffset = fMark;
	}

	public void close() throws IOException {
		fIn.close();
	}
}
