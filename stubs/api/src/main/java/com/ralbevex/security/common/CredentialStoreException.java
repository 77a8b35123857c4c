/*
 * Stand-in for the security library of the content server (outside code, see README).
 */
package com.ralbevex.security.common;

public class CredentialStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public CredentialStoreException(String message) {
		super(message);
	}
}
