package com.ralbevex.wem.sso.oam.conf;

import com.ralbevex.wem.sso.SSOConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Oracle Access Manager (OAM) configuration parameters. This class provides
 * default values for the parameters.
 */
public class OAMConfig implements SSOConfig {
	private String ticketUrl = null;
	
	private String serviceUrl = null;

	private String signoutUrl = null;
	
	private String challengeUrl = null;

	/**
	 * Defaults to "" and not "/", because the default skips fixPath. Only values passed through
	 * the setter are given a leading slash.
	 */
	private String restPath = "";

	private String loginPath = "";

	/*This is a page that appears after logout.*/
	private String signoutPath = "";
	
	private String applicationProxyCallbackPath = "";
	
	
	private String authPrefix="oam";
	
	private String providerClassname="com.ralbevex.wem.sso.oam.OAMProvider";
	
	private String configClassname="com.ralbevex.wem.sso.oam.conf.OAMConfig";

	
	/**
	 * Starts empty rather than null, so a config that never calls the setter still returns a
	 * usable list.
	 */
	private List<String> protectedMappingIncludes = new ArrayList<String>();

	private List<String> protectedMappingExcludes = new ArrayList<String>();
	
	
	/**
	 * Stateless urls that allow multitickets no matter what (e.g., JSONP
	 * requests to support AJAX clients).
	 */
	private List <String> protectedMappingStatelessIncludes = new ArrayList <String>();

	/**
	 * Milliseconds: 600 * 1000 = 600000, which is ten minutes.
	 */
	private int multiticketTimeout = 600*1000;
	
	
	
	private boolean useMultiTickets = true;
	
	
	
	/**
	 * Determines whether XML response will contain proxy tickets.
	 */
	private boolean proxyTickets = true;

	
	private boolean gateway = false;

	/**
	 * True if we want the filter to do a redirect to the auth page (not just
	 * set principal).
	 */
	private boolean authRedirect = true;

    
    //credentials for the OAM DB connection
    private String dbUsername = "ContentServer";
    
    /**
     * Used together with dbUsername for the OAM database connection; it has no default and must be
     * configured.
     */
    private String dbPassword;

	/**
	 * @return the ticketUrl
	 */
	@Override
	public String getTicketUrl() {
		return ticketUrl;
	}

	/**
	 * @param ticketUrl
	 *            the ticketUrl to set
	 */
	public void setTicketUrl(String ticketUrl) {
		this.ticketUrl = fixUrl(ticketUrl);
	}

	/**
	 * @return the signoutUrl
	 */
	@Override
	public String getSignoutUrl() {
		return signoutUrl;
	}

	/**
	 * @param signoutUrl
	 *            the signoutUrl to set
	 */
	public void setSignoutUrl(String signoutUrl) {
		this.signoutUrl = fixUrl(signoutUrl);
	}

	/**
	 * @return the restPath
	 */
	public String getRestPath() {
		return restPath;
	}

	

	/**
	 * @param restPath
	 *            the restPath to set
	 */
	public void setRestPath(String restPath) {
		// A null argument stores null, replacing the "" default.
		this.restPath = fixPath(restPath);
	}

	
	/**
	 * @return the authRedirect
	 */
	public boolean isAuthRedirect() {
		return authRedirect;
	}

	

	/**
	 * @param authRedirect
	 *            the authRedirect to set
	 */
	public void setAuthRedirect(boolean authRedirect) {
		this.authRedirect = authRedirect;
	}

	

	/**
	 * @return the gateway
	 */
	public boolean isGateway() {
		return gateway;
	}

	/**
	 * @param gateway
	 *            the gateway to set
	 */
	public void setGateway(boolean gateway) {
		this.gateway = gateway;
	}

	

	/**
	 * @return the proxyTickets
	 */
	@Override
	public boolean isProxyTickets() {
		return proxyTickets;
	}

	/**
	 * @param proxyTickets
	 *            the proxyTickets to set
	 */
	public void setProxyTickets(boolean proxyTickets) {
		this.proxyTickets = proxyTickets;
	}

	

	

	

	/**
	 * @return the useMultiTickets
	 */
	@Override
	public boolean isUseMultiTickets() {
		return useMultiTickets;
	}

	/**
	 * @param useMultiTickets
	 *            the useMultiTickets to set
	 */
	public void setUseMultiTickets(boolean useMultiTickets) {
		this.useMultiTickets = useMultiTickets;
	}

	/**
	 * @return the multiticketTimeout
	 */
	@Override
	public int getMultiticketTimeout() {
		return multiticketTimeout;
	}

	/**
	 * @param multiticketTimeout
	 *            the multiticketTimeout to set
	 */
	public void setMultiticketTimeout(int multiticketTimeout) {
		this.multiticketTimeout = multiticketTimeout;
	}

	

	/**
	 * @return the protectedMappingIncludes
	 */
	@Override
	public List<String> getProtectedMappingIncludes() {
		// Returns the live list; adding to it changes this configuration.
		return protectedMappingIncludes;
	}

	

	

	/** 
	 * @param protectedMappingIncludes
	 *            the protectedMappingIncludes to set
	 */
	public void setProtectedMappingIncludes(List<String> protectedMappingIncludes) {
		// Stores the caller's list itself, so later changes the caller makes to that list show up
		// here. A null argument replaces the default empty list with null.
		this.protectedMappingIncludes = protectedMappingIncludes;
	}

	
	

	

	/**
	 * @return the protectedMappingStatelessIncludes
	 */
	@Override
	public List<String> getProtectedMappingStatelessIncludes() {
		return protectedMappingStatelessIncludes;
	}

	

	/**
	 * @param protectedMappingStatelessIncludes
	 *            the protectedMappingStatelessIncludes to set
	 */
	public void setProtectedMappingStatelessIncludes(
			List<String> protectedMappingStatelessIncludes) {
		this.protectedMappingStatelessIncludes = protectedMappingStatelessIncludes;
	}

	/**
	 * @return the protectedMappingExcludes
	 */
	@Override
	public List<String> getProtectedMappingExcludes() {
		return protectedMappingExcludes;
	}

	/**
	 * @param protectedMappingExcludes
	 *            the protectedMappingExcludes to set
	 */
	public void setProtectedMappingExcludes(
			List<String> protectedMappingExcludes) {
		this.protectedMappingExcludes = protectedMappingExcludes;
	}

	/**
	 * @return the signoutPath
	 */
	@Override
	public String getSignoutPath() {
		return signoutPath;
	}

	/**
	 * @param signout
	 *            the signoutPath to set
	 */
	public void setSignoutPath(String signout) {
		this.signoutPath = fixPath(signout);
	}

	
	/**
	 * @return the applicationProxyCallbackPath
	 */
	public String getApplicationProxyCallbackPath() {
		return applicationProxyCallbackPath;
	}

	/**
	 * @param applicationProxyCallback the applicationProxyCallbackPath to set
	 */
	public void setApplicationProxyCallbackPath(String applicationProxyCallback) {
		this.applicationProxyCallbackPath = fixPath(applicationProxyCallback);
	}

	/**
	 * @return the loginPath
	 */
	public String getLoginPath() {
		return loginPath;
	}

	/**
	 * @param loginPath the loginPath to set
	 */
	public void setLoginPath(String loginPath) {
		this.loginPath = fixPath(loginPath);
	}

	public String fixUrl(String path) {
		if (null != path) {
			path = path.trim();
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
		}
		return path;
	}

	/**
	 * Trims and ensures a leading slash, so "login" becomes "/login" and " /login" becomes
	 * "/login". An empty string becomes "/". Null is returned unchanged, and a trailing slash is
	 * kept.
	 */
	public String fixPath(String url) {
		if (null != url) {
			url = url.trim();
			if (!url.startsWith("/"))
				url = "/" + url;
		}
		return url;
	}

	/**
	 * @return the authPrefix
	 */
	public String getAuthPrefix() {
		return authPrefix;
	}

	/**
	 * @param authPrefix the authPrefix to set
	 */
	public void setAuthPrefix(String authPrefix) {
		// Stored as given. fixPath is not applied here.
		this.authPrefix = authPrefix;
	}

	/**
	 * @return the providerClassname
	 */
	public String getProviderClassname() {
		return providerClassname;
	}

	/**
	 * @param providerClassname the providerClassname to set
	 */
	public void setProviderClassname(String providerClassname) {
		this.providerClassname = providerClassname;
	}

	/**
	 * @return the configClassname
	 */
	public String getConfigClassname() {
		return configClassname;
	}

	/**
	 * @param configClassname the configClassname to set
	 */
	public void setConfigClassname(String configClassname) {
		this.configClassname = configClassname;
	}

    /**
     * @return the dbUsername
     */
    public String getDbUsername() {
        return dbUsername;
    }

    /**
     * @param dbUsername the dbUsername to set
     */
    public void setDbUsername(String dbUsername) {
        this.dbUsername = dbUsername;
    }

    /**
     * @return the dbPassword
     */
    public String getDbPassword() {
        return dbPassword;
    }

    /**
     * @param dbPassword the dbPassword to set
     */
    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    /**
	 * @return the serviceUrl
	 */
	@Override
	public String getServiceUrl() {
		return serviceUrl;
	}

	/**
	 * @param serviceUrl the serviceUrl to set
	 */
	public void setServiceUrl(String serviceUrl) {
		// Unlike setTicketUrl and setSignoutUrl, this stores the value without fixUrl, so a
		// trailing slash is kept.
		this.serviceUrl = serviceUrl;
	}

	/**
	 * Stored exactly as given, with no URL normalisation.
	 */
	public void setChallengeUrl(String challengeUrl) {
		this.challengeUrl = challengeUrl;		
	}

	public String getChallengeUrl() {
		return challengeUrl;
	}

	/**
	 * Returns the same field as getTicketUrl; the two getters always agree.
	 */
	public String getCasUrl() {
		return ticketUrl;
	}

	/**
	 * Writes the same field as setTicketUrl but skips fixUrl, so a trailing slash set through this
	 * method stays in place.
	 */
	public void setCasUrl(String casUrl) {
		this.ticketUrl = casUrl;
	}

	public String getCasInternalURL() {
		return serviceUrl;
	}

	/**
	 * Shares the field with setServiceUrl. Neither setter normalises the value.
	 */
	public void setCasInternalURL(String casInternalURL) {
		this.serviceUrl = casInternalURL;
	}

    

	
}
