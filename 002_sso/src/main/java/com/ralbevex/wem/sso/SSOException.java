/*
 * Checked exception used across the SSO code; the constructors take a message, a cause, or both.
 */
package com.ralbevex.wem.sso;

/**
 * SSO Related Exception.
 */
public class SSOException extends Exception {

	private static final long serialVersionUID = -4883102410791854946L;

	public SSOException(String message) {
		super(message);
	}

	public SSOException(Throwable thr) {
		super(thr);
	}

	public SSOException(String message, Throwable cause) {
		super(message, cause);
	}

}
