package com.ralbevex.wem.sso;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides a programmatic interface to SSO services existing in the depths of
 * the Spring configuration. This class delegates the operations specified in
 * the SSOProvider interface to the configured provider.
 */

public class SSOSession {

	private static final String SSOPROVIDER_BEAN = "ssoprovider";

	private String configName;
	
	/**
	 * Constructor that constructs the SSO with the default implementation of SSOProvider.
	 * 
	 * @throws SSOException
	 *             The exception that may be thrown for any reason.
	 */
	SSOSession() throws SSOException {
		this.configName = "";
	}

	/**
	 * Constructor that constructs a named-configuration SSO. This will use a named configuration to procure a setup of SSOProvider.
	 * 
	 * @throws SSOException
	 *             If the configuration name is null or blank.
	 */
	SSOSession(String configName) throws SSOException {
		if (null != configName && 0 != configName.trim().length()) {
			this.configName = configName;
		} else {
			throw new SSOException("Configuration name is invalid");
		}
	}

	public SSOAssertion getAssertion() throws SSOException {
		return getSSOProvider().getAssertion();
	}

	public String getProviderType() {
		try {
			return getSSOProvider().getProviderType();
		} catch (SSOException e) {
			return null;
		}
	}
	
	public String getTicket(String service) throws SSOException {
		return getSSOProvider().getTicket(service);
	}
	public String getMultiTicket() throws SSOException {
		return getSSOProvider().getMultiTicket();
	}

	public String getTicket(String service, String username, String password) throws SSOException {
		return getSSOProvider().getTicket(service, username, password);
	}
	public String getMultiTicket(String username, String password) throws SSOException {
		return getSSOProvider().getMultiTicket(username, password);
	}

	public String getSignoutUrl() throws SSOException {
		return getSSOProvider().getSignoutUrl();
	}
	public String getSignoutUrl(String callbackUrl) throws SSOException {
		return getSSOProvider().getSignoutUrl(callbackUrl);
	}
	public boolean isUseMultiTickets() throws SSOException {
		return getSSOProvider().isUseMultiTickets();
	}
	public boolean isProxyTickets() throws SSOException {
		return getSSOProvider().isProxyTickets();
	}

	public SSOValidator getProxyTicketValidator(HttpServletRequest request, Object pgt) throws SSOException {
		return getSSOProvider().getProxyTicketValidator(request, pgt);
	}

	public SSOValidator getTicketValidator() throws SSOException {
		return getSSOProvider().getTicketValidator();
	}

	public SSOValidator getMultiticketValidator() throws SSOException {
		return getSSOProvider().getMultiticketValidator();
	}

	public SSOAssertion validate(SSOValidator validator, String ticket, String service) throws SSOException {
		return getSSOProvider().validate(validator, ticket, service);
	}

	public void invalidate(String ticket, String service) throws SSOException {
		getSSOProvider().invalidate(ticket, service);
	}
	
	private SSOProvider getSSOProvider() throws SSOException {
		if (configName.length() == 0) {
			return DynamicInjector.instance().get(SSOPROVIDER_BEAN);
		}
		return DynamicInjector.instance(configName).get(SSOPROVIDER_BEAN);
	}
	
}
