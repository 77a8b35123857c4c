package com.ralbevex.wem.sso.cas.custom.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding of UTF-8 text; an encoding, not an encryption.
 */
public class Base64Coder {

	public static String encodeString(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeString(String encoded) {
		return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}
}
