/*
 * Builds a string by concatenating the input a given number of times, with shortcuts for zero,
 * empty input and a count of one.
 */
package org.telegram.ui.Wallet;

// Repeats the string the given number of times

public abstract class StringRepeat {
	public static String repeat(String string, int repeat) {
		if (repeat < 0) {
			throw new IllegalArgumentException("count is negative: " + repeat);
		}
		int l = string.length();
		if (repeat == 0 || l == 0) {
			return "";
		}
		if (repeat == 1) {
			return string;
		}
		// Dividing instead of multiplying keeps the size check itself from overflowing an int.
		if (string.length() > Integer.MAX_VALUE / repeat) {
			throw new OutOfMemoryError("Repeating " + string.length() + " bytes String " +
				repeat + " times will produce a String exceeding maximum size.");
		}
		StringBuilder sb = new StringBuilder(l * repeat);
		for (int i = 0; i < repeat; i++) {
			sb.append(string);
		}
		return sb.toString();
	}
}
