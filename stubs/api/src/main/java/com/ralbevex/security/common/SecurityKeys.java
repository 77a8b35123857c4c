/*
 * Stand-in for the security library of the content server (outside code, see README): an AES key
 * derived from a passphrase.
 */
package com.ralbevex.security.common;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

public class SecurityKeys {

	private final Key privateKey;

	public SecurityKeys(String passphrase) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					passphrase.getBytes(StandardCharsets.UTF_8));
			privateKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public Key getPrivateKey() {
		return privateKey;
	}
}
