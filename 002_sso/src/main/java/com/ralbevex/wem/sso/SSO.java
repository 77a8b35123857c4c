/*
 * Creates SSOSession objects; the named variant throws SSOException when the name is null or
 * blank.
 */
package com.ralbevex.wem.sso;

public class SSO {

	public static SSOSession getSSOSession() throws SSOException {
		return new SSOSession();
	}

	public static SSOSession getSSOSession(String configName) throws SSOException {
		return new SSOSession(configName);
	}
}
