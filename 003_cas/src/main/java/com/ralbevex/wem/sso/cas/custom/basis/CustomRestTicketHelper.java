package com.ralbevex.wem.sso.cas.custom.basis;

import com.ralbevex.wem.sso.SSOException;
import com.ralbevex.wem.sso.SSOSession;

public class CustomRestTicketHelper  {
	
	public String getTicket(SSOSession sso,
			String service,
			String[] tokenList) throws SSOException {
		
		// Join the tokens with tabs and encode them in base 64
		String encoded = new CustomRestTokenCoding().createAuthenticationToken(tokenList);

		return sso.getTicket(service, encoded, encoded);
	}

	public String getMultiTicket(SSOSession sso,
			String[] tokenList) throws SSOException {
		
		// Join the tokens with tabs and encode them in base 64
		String encoded = new CustomRestTokenCoding().createAuthenticationToken(tokenList);

		return sso.getMultiTicket(encoded, encoded);
	}
}
