package com.ralbevex.wem.sso.cas.custom.basis;

import com.ralbevex.security.common.SecurityCredential;

public class CustomConfiguration {

	// These sample entries describe how you would inject the properties of this class from the Spring context.
	// They exactly parallel the entries needed below in the spring-configuration.xml to inject them 
	// (trimming the get|set prefix from the attribute name and lower-casing the next character).

	public static String casLoginUrl = null;
	public static String resolverUrl = null;
	public static SecurityCredential resolverCredential = null;
	private static String traceFlag = "false";
	
	public String getCasLoginUrl() {
		return casLoginUrl;
	}

	public void setCasLoginUrl(String casLoginUrl) {
		CustomConfiguration.casLoginUrl = casLoginUrl;
	}
	
	public String getResolverUrl() {
		return resolverUrl;
	}

	public void setResolverUrl(String resolverUrl) {
		CustomConfiguration.resolverUrl = resolverUrl;
	}

	public SecurityCredential getResolverCredential() {
		return resolverCredential;
	}

	public void setResolverCredential(SecurityCredential resolverCredential) {
		CustomConfiguration.resolverCredential = resolverCredential;
	}

	public static boolean checkTrace() {
		return (traceFlag.equalsIgnoreCase("true"));
	}
	
	public String getTraceFlag() {
		return traceFlag;
	}
	
	public void setTraceFlag(String traceFlag) {
		if (traceFlag != null)
			CustomConfiguration.traceFlag = traceFlag;
	}

}
