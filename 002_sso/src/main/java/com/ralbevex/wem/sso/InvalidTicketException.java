package com.ralbevex.wem.sso;

/**
 * Thrown when the SSO ticket is invalid.
 */
public class InvalidTicketException extends SSOException {
	private static final long serialVersionUID = -7825273285162442458L;

	public InvalidTicketException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
