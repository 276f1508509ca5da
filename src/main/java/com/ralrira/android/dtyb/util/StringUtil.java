/*
 * Null-safe emptiness test: true for null or zero-length strings, false for strings of spaces.
 */
package com.ralrira.android.dtyb.util;

public class StringUtil {
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
