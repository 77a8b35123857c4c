package com.ralbevex.wem.sso.cas.custom.basis;

import com.ralbevex.wem.sso.cas.custom.interfaces.CustomRestCodec;
import com.ralbevex.wem.sso.cas.custom.util.Base64Coder;

/**
 * Implements CustomRestCodec to provide a simple encoding and decoding scheme for assembling the REST tokens
 * into a string suitable for passing to WEM Sites
 * 
 *
 */
public class CustomRestTokenCoding implements CustomRestCodec {
	
	private static final String encoderPrefix = "<??{[";
	private static final String encoderSuffix = "]}??>";

	/* (non-Javadoc)
	 * @see com.ralbevex.wem.sso.cas.custom.interfaces.CustomRestCodec#createAuthenticationToken(java.lang.String[])
	 */
    @Override
	public String createAuthenticationToken (String[] tokens) {
    	String stringer = "";
    	for (String token : tokens) {
    		if (stringer.length() > 0) {
    			stringer = stringer + "\t";
    		}
    		stringer = stringer + token;
    	}
    	stringer = Base64Coder.encodeString(stringer);
		return encoderPrefix + stringer + encoderSuffix;
	}

	/* (non-Javadoc)
	 * @see com.ralbevex.wem.sso.cas.custom.interfaces.CustomRestCodec#extractFromAuthenticationToken(java.lang.String)
	 */
    @Override
	public String[] extractFromAuthenticationToken (String token) {
		
		if (isEncodedAuthenticationToken(token)) {
			String unstrung = token.substring(encoderPrefix.length(), 
					token.length() - encoderSuffix.length());
			return Base64Coder.decodeString(unstrung).split("\t");
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ralbevex.wem.sso.cas.custom.interfaces.CustomRestCodec#isEncodedAuthenticationToken(java.lang.String)
	 */
    @Override
	public boolean isEncodedAuthenticationToken (String token) {
		return token != null && token.startsWith(encoderPrefix) && token.endsWith(encoderSuffix);
	}
}
