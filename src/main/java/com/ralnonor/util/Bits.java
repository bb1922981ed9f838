package com.ralnonor.util;

/**
 * Small integer helpers.
 */
public final class Bits {
	private Bits() {
	}

	/**
	 * Sum of the character values of a string; 0 for null or "".
	 * For example "AB" gives 65 + 66 = 131.
	 */
	public static int sum(String s) {
		int total = 0;
		if (s != null) {
			for (int i = 0, n = s.length(); i < n; i++) {
				// Plain int addition; the total wraps around for very long strings.
				total += s.charAt(i);
			}
		}
		return total;
	}

	/**
	 * Index of the lowest set bit: 1 gives 0, 16 (1 &lt;&lt; 4) gives 4, 12 gives 2.
	 * Returns -1 when no bit is set.
	 */
	public static int lowBit(int bits) {
		// numberOfTrailingZeros(0) is 32, so zero is handled apart to give -1.
		return bits == 0 ? -1 : Integer.numberOfTrailingZeros(bits);
	}
}
