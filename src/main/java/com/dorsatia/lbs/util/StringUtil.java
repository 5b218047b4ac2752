package com.dorsatia.lbs.util;

/**
 * Turns text into its "\\uXXXX" form and back, so that names and messages survive hand-built JSON
 * and any charset on the way.
 */
public class StringUtil {

	/**
	 * Every char becomes the six characters "\\u" and four hex digits: "ab" gives "\\u0061\\u0062".
	 */
	public static String enUnicode(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(text.length() * 6);
		for (int i = 0; i < text.length(); i++) {
			builder.append(String.format("\\u%04x", (int) text.charAt(i)));
		}
		return builder.toString();
	}

	/**
	 * The reverse of enUnicode. Text that is not a "\\uXXXX" escape passes through unchanged, so
	 * plain text comes back as it is.
	 */
	public static String deUnicode(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			if (text.startsWith("\\u", i) && i + 6 <= text.length()) {
				try {
					builder.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				} catch (NumberFormatException e) {
					// not an escape: kept as plain text
				}
			}
			builder.append(text.charAt(i));
			i++;
		}
		return builder.toString();
	}
}
