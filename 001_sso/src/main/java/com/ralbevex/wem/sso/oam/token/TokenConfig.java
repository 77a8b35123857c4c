/*
 * Holds the settings that Spring fills from oamtoken.xml and that TokenAuthority reads at
 * construction and on each request. enableIdcs decides which of the two groups of fields matters.
 * With it off, oblixPath, compatibilityMode and loginValidator drive the OAM AccessClient. With it
 * on, the whole bean goes to the IDCS or RHSSO client constructor, chosen by client.
 */
package com.ralbevex.wem.sso.oam.token;

import java.io.Serializable;

public class TokenConfig  implements Serializable {
	private static final long serialVersionUID = 104783891604227630L;
	/**
	 * Directory given to AccessClient; a null value is reported only when IDCS is off.
	 */
	private String oblixPath ; 
	/**
	 * When true, doPost hands every action to the IDCS or RHSSO client, and no OAM client is ever
	 * created.
	 */
	private boolean enableIdcs = false;	
	/**
	 * Makes trace messages print to standard output as well as the log.
	 */
	private boolean traceConsole = false;
	/**
	 * Defaults to true, so each OAM ticket check confirms the session with the server; when false,
	 * isSessionLoggedIn always returns true.
	 */
	private boolean loginValidator = true;
	
	/**
	 * getAccessClient accepts only "10G" or "11G", in any letter case.
	 */
	private String compatibilityMode = "10G"; 

	// config for idcs
	private String clientId;
	private String clientSecret;
	private String idcsUrl;
	private String tokenEndpoint;
	private String revokeTokenEndpoint;
	private String validateTokenEndpoint;
	private String proxyHost;
	private String scope;
	/**
	 * The value "rhsso", in any case, selects RHSSOClient; any other value, including null,
	 * selects IDCSClient.
	 */
	private String client;

	public String getOblixPath() {
		return oblixPath;
	}
	public void setOblixPath(String oblixPath) {
		this.oblixPath = oblixPath;
	}

	public void setCompatibilityMode(String compatibilityMode) {
		this.compatibilityMode = compatibilityMode;
	}
	public String getCompatibilityMode() {
		return compatibilityMode;
	}
	public void setLoginValidator(boolean loginValidator) {
		this.loginValidator = loginValidator;
	}
	public boolean isLoginValidator() {
		return loginValidator;
	}
	public void setTraceConsole(boolean traceConsole) {
		this.traceConsole = traceConsole;
	}
	public boolean isTraceConsole() {
		return traceConsole;
	}
	public boolean isEnableIdcs() {
		return enableIdcs;
	}
	public void setEnableIdcs(boolean enableIdcs) {
		this.enableIdcs = enableIdcs;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getClientSecret() {
		return clientSecret;
	}
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
	public String getIdcsUrl() {
		return idcsUrl;
	}
	public void setIdcsUrl(String idcsUrl) {
		this.idcsUrl = idcsUrl;
	}
	public String getTokenEndpoint() {
		return tokenEndpoint;
	}
	public void setTokenEndpoint(String tokenEndpoint) {
		this.tokenEndpoint = tokenEndpoint;
	}
	public String getRevokeTokenEndpoint() {
		return revokeTokenEndpoint;
	}
	public void setRevokeTokenEndpoint(String revokeTokenEndpoint) {
		this.revokeTokenEndpoint = revokeTokenEndpoint;
	}
	public String getValidateTokenEndpoint() {
		return validateTokenEndpoint;
	}
	public void setValidateTokenEndpoint(String validateTokenEndpoint) {
		this.validateTokenEndpoint = validateTokenEndpoint;
	}
	public String getProxyHost() {
		return proxyHost;
	}
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}
	public String getScope() {
		return scope;
	}
	public void setScope(String scope) {
		this.scope = scope;
	}
	public String getClient() {
		return client;
	}
	public void setClient(String client) {
		this.client = client;
	}	
}
