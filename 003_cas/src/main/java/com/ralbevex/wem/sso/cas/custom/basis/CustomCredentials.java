/*
 * Holds user attributes in a map and reads fixed keys from it as strings. getUserId reads
 * "currentUser" and getUserAcl reads "currentACL".
 */
package com.ralbevex.wem.sso.cas.custom.basis;

import java.util.HashMap;
import java.util.Map;

import org.jasig.cas.authentication.principal.Credentials;

/**
 * Credentials exposing the attributes supplied by the user as a simple map. The getters read the
 * standard attributes a principal is made of.
 */
public class CustomCredentials implements Credentials {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> attributes = new HashMap<String, Object>();

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * Keeps the given map itself, so later changes made through the caller's map show in the
	 * getters.
	 */
	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Returns null when the map was set to null or the key is absent; other values go through
	 * toString, so an Integer 600 reads as "600".
	 */
	private String get(String key) {
		Object value = attributes == null ? null : attributes.get(key);
		return value == null ? null : value.toString();
	}

	public String getUsername() {
		return get("username");
	}

	public String getDisplayName() {
		return get("displayName");
	}

	public String getUserId() {
		return get("currentUser");
	}

	public String getUserAcl() {
		return get("currentACL");
	}

	public String getEmail() {
		return get("email");
	}

	public String getCstimeout() {
		return get("cstimeout");
	}

	@Override
	public String toString() {
		return "CustomCredentials [username=" + getUsername() + "]";
	}
}
