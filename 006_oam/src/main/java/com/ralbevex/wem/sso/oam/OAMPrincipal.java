/*
 * Keeps a user's attributes in one map and reads named values from it. OAMProvider.validate builds
 * one holding only "username", and OAMAssertion shares the same map with any principal it
 * rebuilds.
 */
package com.ralbevex.wem.sso.oam;

import com.ralbevex.wem.sso.SSOPrincipal;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OAMPrincipal implements Serializable, SSOPrincipal {

	private static final long serialVersionUID = 1L;

	public static final String _DN_ATTRIBUTE_KEY = "distinguishedName";
	public static final String _DISPLAYNAME_ATTRIBUTE_KEY = "displayName";
	public static final String _EMAIL_ATTRIBUTE_KEY = "email";

	private Map<String, Object> attributes = null;

	public OAMPrincipal() {
		attributes = new HashMap<String, Object>();
	}

	/**
	 * The map is stored as given, not copied, so later changes by the caller show through
	 * getAttributes and through any OAMAssertion built on it.
	 */
	public OAMPrincipal(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ralbevex.wem.sso.SSOPrincipal#getDN()
	 */
	public String getDN() {
		// Each getter casts the stored value to String; a value of another type gives
		// ClassCastException, and a missing key gives null.
		return (String) getAttribute(_DN_ATTRIBUTE_KEY);
	}

	public String getDisplayName() {
		return (String) getAttribute(_DISPLAYNAME_ATTRIBUTE_KEY);
	}

	public String getEmail() {
		return (String) getAttribute(_EMAIL_ATTRIBUTE_KEY);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ralbevex.wem.sso.SSOPrincipal#getName()
	 */
	public String getName() {
		// A missing key yields "unknown", but a key present with a null value yields null.
		return attributes.containsKey("username") ?
				(String) attributes.get("username") : "unknown";
	}
	/**
	 * @see com.ralbevex.wem.sso.SSOPrincipal#getProxyTicketFor(java.lang.String)
	 **/
	public String getProxyTicketFor(String service) {
		return null;
	}
}
