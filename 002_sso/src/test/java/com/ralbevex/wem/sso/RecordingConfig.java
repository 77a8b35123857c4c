/*
 * Implements SSOConfig with real storage for only the ticket URL, service URL and REST path. Every
 * other getter returns null, false or 0, and every other setter discards its value. SSOTest reads
 * the three stored values back after a configuration is built from a casInfo page, so the test
 * sees exactly what was set.
 */
package com.ralbevex.wem.sso;

import java.util.List;

/**
 * Test configuration keeping the values DynamicInjector sets on a remote configuration.
 */
public class RecordingConfig implements SSOConfig {

	/**
	 * All three stay null until their setter is called.
	 */
	private String ticketUrl, serviceUrl, restPath;

	public String getTicketUrl() { return ticketUrl; }
	public void setTicketUrl(String ticketUrl) { this.ticketUrl = ticketUrl; }
	public String getServiceUrl() { return serviceUrl; }
	public void setServiceUrl(String serviceUrl) { this.serviceUrl = serviceUrl; }
	public String getRestPath() { return restPath; }
	public void setRestPath(String restPath) { this.restPath = restPath; }
	/**
	 * From here down the answers are fixed. A caller that sets, for example, gateway to true still
	 * reads false, and list getters return null rather than an empty list.
	 */
	public String getCasUrl() { return null; }
	public void setCasUrl(String casUrl) { }
	public String getCasInternalURL() { return null; }
	public void setCasInternalURL(String casInternalURL) { }
	public String getSignoutUrl() { return null; }
	public void setSignoutUrl(String signoutUrl) { }
	public boolean isAuthRedirect() { return false; }
	public void setAuthRedirect(boolean authRedirect) { }
	public boolean isGateway() { return false; }
	public void setGateway(boolean gateway) { }
	public boolean isProxyTickets() { return false; }
	public void setProxyTickets(boolean proxyTickets) { }
	public boolean isUseMultiTickets() { return false; }
	public void setUseMultiTickets(boolean useMultiTickets) { }
	public int getMultiticketTimeout() { return 0; }
	public void setMultiticketTimeout(int multiticketTimeout) { }
	public List<String> getProtectedMappingIncludes() { return null; }
	public void setProtectedMappingIncludes(List<String> includes) { }
	public List<String> getProtectedMappingStatelessIncludes() { return null; }
	public void setProtectedMappingStatelessIncludes(List<String> includes) { }
	public List<String> getProtectedMappingExcludes() { return null; }
	public void setProtectedMappingExcludes(List<String> excludes) { }
	public String getSignoutPath() { return null; }
	public void setSignoutPath(String signoutPath) { }
	public String getApplicationProxyCallbackPath() { return null; }
	public void setApplicationProxyCallbackPath(String path) { }
	public String getLoginPath() { return null; }
	public void setLoginPath(String loginPath) { }
	public String getAuthPrefix() { return null; }
	public void setAuthPrefix(String authPrefix) { }
	public String getProviderClassname() { return null; }
	public void setProviderClassname(String providerClassname) { }
	public String getConfigClassname() { return null; }
	public void setConfigClassname(String configClassname) { }
}
