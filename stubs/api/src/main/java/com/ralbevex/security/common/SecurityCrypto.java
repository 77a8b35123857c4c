/*
 * Stand-in for the security library of the content server (outside code, see README): AES/CBC
 * encryption of text. The encrypted form is PREFIX followed by the hex of IV and cipher text.
 */
package com.ralbevex.security.common;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class SecurityCrypto {

	public static final String PREFIX = "{AES}";

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final int BLOCK = 16;

	private final SecureRandom random = new SecureRandom();

	public boolean isEncrypted(String value) {
		if (value == null || !value.startsWith(PREFIX)) {
			return false;
		}
		String hex = value.substring(PREFIX.length());
		return hex.length() >= 4 * BLOCK && hex.length() % (2 * BLOCK) == 0 && hex.matches("[0-9a-f]+");
	}

	public String encrypt(String value, Key key) throws GeneralSecurityException {
		byte[] iv = new byte[BLOCK];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
		byte[] all = Arrays.copyOf(iv, BLOCK + data.length);
		System.arraycopy(data, 0, all, BLOCK, data.length);
		return PREFIX + fromBytes(all);
	}

	public String decrypt(String value, Key key) throws GeneralSecurityException {
		if (!isEncrypted(value)) {
			throw new GeneralSecurityException("Value is not encrypted");
		}
		byte[] all = toHex(value.substring(PREFIX.length()));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, BLOCK));
		return new String(cipher.doFinal(all, BLOCK, all.length - BLOCK), StandardCharsets.UTF_8);
	}

	/**
	 * Turns hex text into the bytes it spells.
	 */
	public byte[] toHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static String fromBytes(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
