/*
 * Stand-in for the security library of the content server (outside code, see README): the entry
 * point to the crypto helper and the general key shared by every node of an installation.
 */
package com.ralbevex.security.common;

public class SecurityBasis {

	/**
	 * Passphrase of the general key; nodes that share encrypted values must share it.
	 */
	public static final String GENERAL_KEY_PROPERTY = "ralbevex.security.generalKey";

	private static final SecurityBasis instance = new SecurityBasis();

	private final SecurityCrypto securityCrypto = new SecurityCrypto();

	private final SecurityKeys generalKeys = new SecurityKeys(
			System.getProperty(GENERAL_KEY_PROPERTY, "sso-kit general key"));

	public static SecurityBasis getInstance() {
		return instance;
	}

	public SecurityCrypto getSecurityCrypto() {
		return securityCrypto;
	}

	public SecurityKeys getGeneralSecurityKeys() {
		return generalKeys;
	}
}
