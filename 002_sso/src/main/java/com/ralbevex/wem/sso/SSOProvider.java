package com.ralbevex.wem.sso;

import javax.servlet.http.HttpServletRequest;

/**
 * SSOProvider specifies operations that must be implemented to support various incarnations of
 * Single Sign On implementations.
 */
public interface SSOProvider {
	/**
	 * Get the SSOProvider type.
	 */
	String getProviderType();

	/**
	 * Get the configuration of this provider.
	 */
	SSOConfig getConfig();

	/**
	 * Set the configuration of this provider.
	 * @param config The provider's configuration
	 */
	void setConfig(SSOConfig config);

	/**
	 * Get an SSO validation assertion.
	 * @throws SSOException
	 */
	SSOAssertion getAssertion() throws SSOException;

	/**
	 * Get a simple ticket ID.
	 * @param service The callback service
	 * @throws SSOException
	 */
	String getTicket(String service) throws SSOException;

	/**
	 * Get a multi-ticket id. 
	 * @throws SSOException
	 */
	String getMultiTicket() throws SSOException;

	/**
	 * Get a simple ticket ID via REST.
	 * @param service The callback service
	 * @param username The user name
	 * @param password The clear-text password
	 * @throws SSOException
	 */
    String getTicket(String service, String username, String password) throws SSOException;

    /**
     * Get a proxied ticket for a service into the proxies.
     * @param service The service callback.
     * @param proxies 
     * @throws SSOException
     */
    String getTicket(String service, String[] proxies) throws SSOException;
    
    /**
     * Get a multi-ticket via REST.
     * @param username The user name
     * @param password The clear-text password
     * @throws SSOException
     */
    String getMultiTicket(String username, String password) throws SSOException;
    
    String getMultiTicket(String [] services) throws SSOException;

	/**
	 * Get the SSO server's sign-out URL.
	 * @throws SSOException
	 */
	String getSignoutUrl() throws SSOException;
	String getSignoutUrl(String callbackUrl) throws SSOException;
	boolean isUseMultiTickets() throws SSOException;
	boolean isProxyTickets() throws SSOException;

    SSOValidator getProxyTicketValidator(HttpServletRequest req, Object pgt) throws SSOException;
    
    /**
     * Get the SSO server's ticket validator
     * 
     * @return SSO server's ticket validator
     * @throws SSOException
     */
    SSOValidator getTicketValidator() throws SSOException;
    
    /**
     * Get the service's SSO multiticket validator
     * 
     * @return multiticket validator for the service
     * @throws SSOException
     */
    SSOValidator getMultiticketValidator() throws SSOException;

    /**
     * Validate a ticket for a service using the supplied validator.
     * @param validator
     * @param ticket
     * @param service
     * @throws SSOException
     */
    SSOAssertion validate(SSOValidator validator, String ticket, String service) throws SSOException;

    void invalidate(String ticket, String service) throws SSOException;
    boolean validateAssertion(SSOAssertion assertion) throws SSOException;
    
}
