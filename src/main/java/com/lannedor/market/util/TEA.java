/*
 * Encrypts a string with TEA into lowercase hex and decrypts such hex back; both derive the four
 * key words from the MD5 of the key, so a null key gives the same words as an empty one. doEncrypt
 * pads the UTF-8 bytes, encrypts each 8-byte block in place and hex-encodes them. doDecrypt
 * reverses these steps and drops the padding only when it is well-formed.
 */
package com.lannedor.market.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The Tiny Encryption Algorithm (32 cycles) over 8-byte blocks with PKCS#5 padding. The 128-bit key
 * is the MD5 digest of the key text; the cipher text is written in hex. doDecrypt gives what the bytes
 * decrypt to for any text, so a text made with another key comes back as other text.
 */
public class TEA {

	private static final int DELTA = 0x9E3779B9;

	public static String doEncrypt(String key, String text) {
		if (text == null)
			return null;
		int[] k = keyOf(key);
		byte[] plain = utf8(text);
		// Always 1 to 8 pad bytes: a 5-byte text gets 3 bytes of value 3, and an 8-byte text gets
		// a whole extra block of eight 8s.
		int pad = 8 - plain.length % 8;
		byte[] data = new byte[plain.length + pad];
		System.arraycopy(plain, 0, data, 0, plain.length);
		for (int i = plain.length; i < data.length; i++)
			data[i] = (byte) pad;
		for (int i = 0; i < data.length; i += 8)
			crypt(data, i, k, true);
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data)
			hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		return hex.toString();
	}

	public static String doDecrypt(String key, String text) {
		if (text == null)
			return null;
		// Two hex characters per byte, rounded up to whole blocks; an odd last character is
		// dropped and a non-hex character reads as 0.
		byte[] data = new byte[(text.length() / 2 + 7) / 8 * 8];
		for (int i = 0; i < text.length() / 2; i++)
			data[i] = (byte) (Math.max(0, Character.digit(text.charAt(2 * i), 16)) << 4
					| Math.max(0, Character.digit(text.charAt(2 * i + 1), 16)));
		int[] k = keyOf(key);
		for (int i = 0; i < data.length; i += 8)
			crypt(data, i, k, false);
		// Padding is removed only if the last byte is 1 to 8 and that many trailing bytes all
		// equal it; otherwise every decrypted byte is kept.
		int pad = data.length == 0 ? 0 : data[data.length - 1] & 255;
		for (int i = data.length - pad; pad > 0 && i < data.length; i++)
			if (pad > 8 || data[i] != pad)
				pad = 0;
		try {
			return new String(data, 0, data.length - pad, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void crypt(byte[] data, int off, int[] k, boolean encrypt) {
		int v0 = readInt(data, off), v1 = readInt(data, off + 4);
		if (encrypt) {
			int sum = 0;
			for (int i = 0; i < 32; i++) {
				sum += DELTA;
				v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
			}
		} else {
			// After 32 additions of DELTA the sum has wrapped to DELTA * 32 in int arithmetic, so
			// decryption starts from the encryptor's final sum and undoes the rounds in reverse
			// order, v1 before v0.
			int sum = DELTA * 32;
			for (int i = 0; i < 32; i++) {
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
		}
		writeInt(data, off, v0);
		writeInt(data, off + 4, v1);
	}

	private static int[] keyOf(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(utf8(key == null ? "" : key));
			return new int[] { readInt(digest, 0), readInt(digest, 4), readInt(digest, 8), readInt(digest, 12) };
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int readInt(byte[] b, int off) {
		return (b[off] & 255) << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | (b[off + 3] & 255);
	}

	private static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}
}
