package com.ralbevex.wem.sso;

import java.security.Principal;
import java.util.Map;

/**
 * SSO Authenticated Principal bean. 
 */
public interface SSOPrincipal extends Principal {
	/**
	 * Get the Distinguished Name of the principal.
	 */
	String getDN();

	/**
	 * Get principal's display name.
	 */
	String getDisplayName();

	/**
	 * Get principal's email address.
	 */
	String getEmail();

	/**
	 * Get principal's attribute specified by {@code key}.
	 * @param key
	 */
	Object getAttribute(String key);

	/**
	 * Get generic principal's attribute map.
	 */
	Map<String, Object> getAttributes();
}
