/*
 * Getter and setter pairs describing a CAS-style SSO setup, read by an SSOProvider through
 * getConfig. When DynamicInjector builds beans from a remote page, it sets only serviceUrl,
 * ticketUrl, casUrl and restPath through these setters, by property name. Renaming one of those
 * setters breaks that path.
 */
package com.ralbevex.wem.sso;

import java.util.List;

/**
 * Provides configuration details for a specific type of CAS implementation used by
 * the SSOProvider implementation specified in the Spring XML setup.
 */
public interface SSOConfig {

	String getTicketUrl();
	void setTicketUrl(String ticketUrl);

	String getCasUrl();
	void setCasUrl(String casUrl);

	String getCasInternalURL();
	void setCasInternalURL(String casInternalURL);

	String getSignoutUrl();
	void setSignoutUrl(String signoutUrl);

	/**
	 * The remote-configuration path always sets this to "/v1".
	 */
	String getRestPath();
	void setRestPath(String restPath);

	boolean isAuthRedirect();
	void setAuthRedirect(boolean authRedirect);

	boolean isGateway();
	void setGateway(boolean gateway);

	boolean isProxyTickets();
	void setProxyTickets(boolean proxyTickets);

	boolean isUseMultiTickets();
	void setUseMultiTickets(boolean useMultiTickets);

	int getMultiticketTimeout();
	void setMultiticketTimeout(int multiticketTimeout);

	List<String> getProtectedMappingIncludes();
	void setProtectedMappingIncludes(List<String> protectedMappingIncludes);

	List<String> getProtectedMappingStatelessIncludes();
	void setProtectedMappingStatelessIncludes(List<String> protectedMappingStatelessIncludes);
	
	List<String> getProtectedMappingExcludes();
	void setProtectedMappingExcludes(List<String> protectedMappingExcludes);

	String getSignoutPath();
	void setSignoutPath(String signoutPath);

	String getApplicationProxyCallbackPath();
	void setApplicationProxyCallbackPath(String applicationProxyCallbackPath);

	String getLoginPath();
	void setLoginPath(String loginPath);

	String getAuthPrefix();
	void setAuthPrefix(String authPrefix);

    /**
     * DynamicInjector does not set this; it takes the provider class from the page's providerClass
     * element instead.
     */
    String getProviderClassname();
    void setProviderClassname(String providerClassname);

    String getConfigClassname();
    void setConfigClassname(String configClassname);

    String getServiceUrl();
    void setServiceUrl(String serviceUrl);    
}
