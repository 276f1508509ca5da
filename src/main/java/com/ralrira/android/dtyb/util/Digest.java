/*
 * Hashes a string's UTF-8 bytes with MD5 and writes each of the 16 digest bytes as two lowercase
 * hex digits, masked to the range 0 to 255 so negative bytes print correctly.
 */
package com.ralrira.android.dtyb.util;

import java.security.MessageDigest;

public class Digest {
	/**
	 * MD5摘要，32位小写十六进制
	 */
	public static String hash(String source) throws Exception {
		byte[] bytes = MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
