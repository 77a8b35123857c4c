package com.ralbevex.wem.sso;

/**
 * Atomic SSO Validator intended for scenarios where the SSO Filter cannot be used
 * and sessions cannot be shared. Each request to this class will generate a new
 * SSO Ticket (basically requiring username/password for remote CAS), and subsequently
 * generate a new assertion upon call to the validate().
 */
public class SSOAtomicValidator {

	private SSOSession ssoSession = null;

	public SSOAtomicValidator() throws SSOException {
		ssoSession = SSO.getSSOSession();
	}

	public SSOAtomicValidator(String configName) throws SSOException {
		ssoSession = SSO.getSSOSession(configName);
	}

	/**
	 * Generates a new SSOAssertion using the supplied service (callback), username and password.
	 * @param service The service callback endpoint.
	 * @param username The user's name.
	 * @param password The user's password.
	 * @return A new SSOAssertion.
	 * @throws SSOException
	 */
	public SSOAssertion validate(String service, String username, String password)
	throws SSOException {
		String ticket = ssoSession.getTicket(service, username, password);
		SSOValidator validator = ssoSession.getTicketValidator();
		return ssoSession.validate(validator, ticket, service);
	}
}
