/*
 * The encrypt and decrypt methods build the same cipher from the passphrase, so a value decrypts
 * only with the passphrase it was encrypted with. UTF-8 is used for both the text and the
 * passphrase. Every failure, such as malformed Base64 or a padding error from a wrong passphrase,
 * comes back as IllegalStateException.
 */
package com.ralrira.android.net.network;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对称加密：AES，密钥为给定口令的MD5，密文以Base64表示
 */
public class Encryptor {

	public static String encrypt(String source, String key) {
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(source.getBytes("UTF-8"));
			// NO_WRAP keeps the output on one line and matches the flag that decrypt decodes with.
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String source, String key) {
		try {
			byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(source, Base64.NO_WRAP));
			return new String(data, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// MD5 always gives 16 bytes, so the key is always AES-128, whatever the length of the
		// passphrase.
		byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(raw, "AES"));
		return cipher;
	}
}
