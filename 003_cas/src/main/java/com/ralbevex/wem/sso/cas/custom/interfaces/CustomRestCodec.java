/*
 * Contract for packing attribute strings into an authentication token, unpacking them again, and
 * recognising encoded tokens.
 */
package com.ralbevex.wem.sso.cas.custom.interfaces;

public interface CustomRestCodec {
	
	public abstract String createAuthenticationToken(String [] attributes);
	public abstract String [] extractFromAuthenticationToken(String authToken);
	public abstract boolean isEncodedAuthenticationToken(String authToken);

}
