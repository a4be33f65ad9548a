/*
 * Static helpers for photo and picture data, each a single call to android.util.Base64 with fixed
 * flags.
 */
package com.melverel.xekele.util;

/**
 * Base64 of photos and profile pictures, handed on to android.util.Base64.
 */
public class Base64 {

	/**
	 * Encodes on a single line, with no line breaks.
	 */
	public static String encodeBytes(byte[] source) {
		// NO_WRAP keeps the result free of the newlines that DEFAULT inserts every 76 characters.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Throws IllegalArgumentException when the string is not Base64.
	 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
