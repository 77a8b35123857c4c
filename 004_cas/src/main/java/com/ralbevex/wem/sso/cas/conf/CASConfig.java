package com.ralbevex.wem.sso.cas.conf;

import com.ralbevex.wem.sso.SSOConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration options for SSO
 *
 */
public class CASConfig implements SSOConfig {
    private String casUrl;
    private String casInternalURL;
    /**
     * it defaults to: /login
     */
    private String loginPath = "/login";

    /**
     * it defaults to: /logout
     */
    private String signoutPath = "/logout";

    /**
     * it defaults to: /v1
     */
    private String restPath = "/v1";

    /**
     * it defaults to: /proxycallback
     */
    private String applicationProxyCallbackPath = "/proxycallback";

    /**
     * mapping urls which will require authentication.
     */
    private List<String> protectedMappingIncludes = new ArrayList<String>();
    /**
     * mapping urls which will not require authentication.
     */
    private List<String> protectedMappingExcludes = new ArrayList<String>();
    /**
     * stateless mapping urls which will require authentication.
     */
    private List<String> protectedMappingStatelessIncludes = new ArrayList<String>();

    /**
     * it defaults to: 600000
     */
    private int multiticketTimeout = 600000;

    /**
     * this is on by default.
     */
    private boolean useMultiTickets = true;

    /**
     * this is on by default
     */
    private boolean proxyTickets = true;

    /**
     * set the CAS filter proxy to gateway,default is disabled
     */
    private boolean gateway = false;

    /**
     * set the CAS filter proxy to redirect to authentication upon unauthorized access default is enabled.
     *
     * Surfaces as a Pragma:auth-redirect=true header.
     *
     *
     */
    private boolean authRedirect = true;

    /**
     * Placeholder for whatever the ticket end point is.
     */
    private String ticketUrl = "/login";

    /**
     * Placeholder for whatever the logout/signout url is.
     */
    private String signoutUrl = "/logout";

    /**
     * the default auth prefix.
     */
    private String authPrefix = "cas";

    /**
     * The classname for the CAS provider - allows overriding
     */
    private String providerClassname = "com.ralbevex.wem.sso.cas.CASProvider";
    /**
     * The configuration classname
     */
    private String configClassname = "com.ralbevex.wem.sso.cas.conf.CASConfig";

    /**
     * the default if the CAS end point.
     * @return the absolute url of the CAS end point.
     */
    public String getTicketUrl() {
        return ticketUrl;
    }

    /**
     * sets the absolute url to the CAS end point.
     * @param ticketUrl
     */
    public void setTicketUrl(String ticketUrl) {
        this.ticketUrl = fixUrl(ticketUrl);
    }

    /**
     * gets the signout url.
     * @return the absolute url to the signout/logout to the CAS server.
     */
    public String getSignoutUrl() {
        return signoutUrl;
    }

    /**
     * sets the signout url - it also removes trailing /
     * @param signoutUrl
     */
    public void setSignoutUrl(String signoutUrl) {
        this.signoutUrl = fixUrl(signoutUrl);
    }

    /**
     * it defaults to: /v1
     */
    @Override
    public String getRestPath() {
        return restPath;
    }

    public void setRestPath(String restPath) {
        this.restPath = fixPath(restPath);
    }

    /**
     * set the CAS filter proxy to redirect to authentication upon unauthorized access default is enabled.
     * @return true if redirect is enabled.
     */
    @Override
    public boolean isAuthRedirect() {
        return authRedirect;
    }

    public void setAuthRedirect(boolean authRedirect) {
        this.authRedirect = authRedirect;
    }

    /**
     * set the CAS filter proxy to gateway,default is disabled
     *
     * @return false is disabled.
     */
    @Override
    public boolean isGateway() {
        return gateway;
    }

    public void setGateway(boolean gateway) {
        this.gateway = gateway;
    }

    /**
     *
     * @return true if proxy tickets are enabled.
     */
    @Override
    public boolean isProxyTickets() {
        return proxyTickets;
    }

    public void setProxyTickets(boolean proxyTickets) {
        this.proxyTickets = proxyTickets;
    }

    /**
     * it defaults to: 600000
     */
    public int getMultiticketTimeout() {
        return multiticketTimeout;
    }

    public void setMultiticketTimeout(int multiticketTimeout) {
        this.multiticketTimeout = multiticketTimeout;
    }

    /**
     * this is on by default.
     */
    @Override
    public boolean isUseMultiTickets() {
        return useMultiTickets;
    }

    public void setUseMultiTickets(boolean useMultiTickets) {
        this.useMultiTickets = useMultiTickets;
    }

    /**
     * Mapping urls which will require authentication.
     */
    @Override
    public List<String> getProtectedMappingIncludes() {
        return protectedMappingIncludes;
    }

    public void setProtectedMappingIncludes(List<String> protectedMappingIncludes) {
        this.protectedMappingIncludes = protectedMappingIncludes;
    }

    /**
     * stateless mapping urls which will require authentication.
     */
    @Override
    public List<String> getProtectedMappingStatelessIncludes() {
        return protectedMappingStatelessIncludes;
    }

    public void setProtectedMappingStatelessIncludes(List<String> protectedMappingStatelessIncludes) {
        this.protectedMappingStatelessIncludes = protectedMappingStatelessIncludes;
    }

    /**
     * Mapping urls which will not require authentication.
     */
    @Override
    public List<String> getProtectedMappingExcludes() {
        return protectedMappingExcludes;
    }

    public void setProtectedMappingExcludes(List<String> protectedMappingExcludes) {
        this.protectedMappingExcludes = protectedMappingExcludes;
    }

    /**
     * it defaults to: /logout
     */
    @Override
    public String getSignoutPath() {
        return signoutPath;
    }

    public void setSignoutPath(String signout) {
        this.signoutPath = fixPath(signout);
    }

    /**
     * it defaults to: /proxycallback
     */
    @Override
    public String getApplicationProxyCallbackPath() {
        return applicationProxyCallbackPath;
    }

    public void setApplicationProxyCallbackPath(String applicationProxyCallback) {
        this.applicationProxyCallbackPath = fixPath(applicationProxyCallback);
    }

    /**
     * it defaults to: /login
     */
    @Override
    public String getLoginPath() {
        return loginPath;
    }

    public void setLoginPath(String loginPath) {
        this.loginPath = fixPath(loginPath);
    }

    public String getCasLoginPath() {
        return loginPath;
    }

    public void setCasLoginPath(String loginPath) {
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

    public String fixPath(String url) {
        if (null != url) {
            url = url.trim();
            if (!url.startsWith("/")) {
                url = "/" + url;
            }
        }
        return url;
    }

    public String getAuthPrefix() {
        return authPrefix;
    }

    public void setAuthPrefix(String authPrefix) {
        this.authPrefix = authPrefix;
    }

    public String getProviderClassname() {
        return providerClassname;
    }

    public void setProviderClassname(String providerClassname) {
        this.providerClassname = providerClassname;
    }

    /**
     * The configuration classname
     */
    public String getConfigClassname() {
        return configClassname;
    }

    public void setConfigClassname(String configClassname) {
        this.configClassname = configClassname;
    }

    public void setCasUrl(String casUrl) {
        this.casUrl = casUrl;
        this.ticketUrl = casUrl;
    }
    @Override
    public String getCasUrl(){
        return casUrl;
    }

    public void setCasInternalURL(String casInternalURL) {
        this.casInternalURL = casInternalURL;
    }

    @Override
    public String getCasInternalURL() {
        return  (null==casInternalURL) ? casUrl : casInternalURL;
    }

    public String getServiceUrl()
    {
        return casInternalURL;
    }

    public void setServiceUrl(String serviceUrl)
    {
        this.casInternalURL = serviceUrl;
    }
}
