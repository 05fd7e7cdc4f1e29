/*
 * Encrypts and decrypts text with DES in ECB mode with PKCS5 padding, and passes the cipher text
 * as single-line Base64 so it can travel as a string.
 */
package com.valtetia.vpeizhen.base;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES with the given key (its first 8 bytes); the cipher text travels as Base64 text.
 */
public class Des {

	private static Cipher cipher(int mode, String key) throws Exception {
		// DESKeySpec takes the first 8 bytes of the UTF-8 key and throws if there are fewer than
		// 8.
		DESKeySpec spec = new DESKeySpec(key.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
		return c;
	}

	public static String encryptDES(String text, String key) throws Exception {
		byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decryptDES(String text, String key) throws Exception {
		// An empty string returns "" at once, without Base64 decoding or the cipher.
		if (text.equals("")) {
			return "";
		}
		byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(out, "UTF-8");
	}
}
