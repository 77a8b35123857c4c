package com.ralbevex.wem.sso.example;

import com.ralbevex.wem.sso.SSO;
import com.ralbevex.wem.sso.SSOAssertion;
import com.ralbevex.wem.sso.SSOAtomicValidator;
import com.ralbevex.wem.sso.SSOException;
import com.ralbevex.wem.sso.SSOSession;

/**
 * Example client app: with the SSO configuration named on its classpath (or the URL of a CS
 * server), it gets a ticket for a user and the sign-out URL, and validates a login, printing the
 * principal.
 * Arguments: configuration name, user name, password, and optionally the service URL.
 */
public class SSOClientExample {

	public static void main(String[] args) throws SSOException {
		if (args.length < 3) {
			System.err.println("usage: SSOClientExample CONFIGURATION USERNAME PASSWORD [SERVICE]");
			System.exit(2);
		}
		String service = args.length > 3 ? args[3] : "http://localhost:8080/cs/ContentServer";
		SSOSession session = SSO.getSSOSession(args[0]);
		System.out.println("ticket: " + session.getTicket(service, args[1], args[2]));
		try {
			System.out.println("signout: " + session.getSignoutUrl(service));
		} catch (SSOException e) {
			System.out.println("signout: " + e.getMessage());
		}
		SSOAssertion assertion = new SSOAtomicValidator(args[0]).validate(service, args[1], args[2]);
		System.out.println("principal: " + assertion.getPrincipal().getName());
		System.out.println("attributes: " + assertion.getPrincipal().getAttributes());
	}
}
