/*
 * Serves person attributes to CAS from the login responses that CSAuthenticationHandler keeps in
 * its static userIdMap, keyed by username. Only getMultivaluedUserAttributes(String) builds data:
 * the map overloads return their input, getUserAttributes(String) returns an empty map, and the
 * query methods return null. When a custom authenticator is set, the requested name is first
 * passed through resolveRestUsername, so session attributes appear only if the resolved name
 * matches a username that logged in successfully.
 */
package com.ralbevex.wem.sso.cas.plugin;

import com.ralbevex.wem.sso.cas.custom.interfaces.CustomAuthentication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jasig.services.persondir.IPersonAttributeDao;
import org.jasig.services.persondir.IPersonAttributes;

/**
 * This object serves the attributes stored by CSAuthenticationHandler
 * per username after a successful login.
 *
 * The attributes returned are:
 * - username
 * - currentUser
 * - displayName (the username)
 * - distinguishedName (the username)
 * - timeout
 * - currentACL
 */

public class CSAttributeDao implements IPersonAttributeDao {
    /**
     * Key read from the stored login response; its value is republished under TIMEOUT.
     */
    private static final String CSTIMEOUT = "cstimeout";
	private static final String TIMEOUT = "timeout";
	private static final String CURRENT_USER = "currentUser";
    private static final String USERNAME = "username";
    private static final String DISPLAY_NAME = "displayName";
	private static final String DISTINGUISHED_NAME = "distinguishedName"; 
	public static final String CURRENT_USER_ACL = "currentACL";
	
	/**
	 * Static, so calling the setter on any instance replaces it for all of them; while null,
	 * usernames are looked up exactly as given.
	 */
	public static CustomAuthentication customAuthenticator = null;
	
	public CustomAuthentication getCustomAuthenticator() {
		return customAuthenticator;
	}

	public void setCustomAuthenticator(CustomAuthentication customAuthenticator) {
		CSAttributeDao.customAuthenticator = customAuthenticator;
	}
	
	public Map<String,List<Object>> getMultivaluedUserAttributes(Map<String,List<Object>> map) {
		return map;
	}

	public Map<String,List<Object>> getMultivaluedUserAttributes(String forthisuser) {
		// The username may be translated by the custom authenticator before the lookup.
		Map<String,List<Object>> map = new HashMap<String,List<Object>>();
		List<Object> userName = new ArrayList<Object>();
		String foruser = forthisuser;
		if (customAuthenticator != null) {
			foruser = customAuthenticator.resolveRestUsername(foruser); 
		}
		userName.add(foruser);

		// The key must match exactly the username stored by CSAuthenticationHandler after a
		// successful login; the raw Map values are not type-checked here.
		Map attributesMap = CSAuthenticationHandler.userIdMap.get(foruser);
		// displayName and distinguishedName share the same list instance.
		map.put(DISTINGUISHED_NAME, userName);
		map.put(DISPLAY_NAME, userName);
		map.put(USERNAME, Arrays.asList((Object) foruser));

		// With no stored response, the three session attributes are left out entirely; with a
		// stored map that lacks a key, that attribute becomes a one-element list holding null.
		if(attributesMap != null){
			map.put(CURRENT_USER, Arrays.asList((Object) attributesMap.get(CURRENT_USER)));
			map.put(CURRENT_USER_ACL, Arrays.asList((Object) attributesMap.get(CURRENT_USER_ACL)));
			// The raw cstimeout string from the response is passed on unchanged, not converted to
			// milliseconds the way csTimeOut is.
			map.put(TIMEOUT, Arrays.asList((Object) attributesMap.get(CSTIMEOUT)));
		}
		
		return map;
	}

	public Map<String, Object> getUserAttributes(Map<String,Object> map) {
		return map;
	}

	public Map<String, Object> getUserAttributes(String username) {
		Map<String,Object> map = new HashMap<String,Object>();
		return map;
	}

	/**
	 * Several advertised names, such as ID, ROLES and EMAIL, are never filled by
	 * getMultivaluedUserAttributes.
	 */
	public Set<String> getPossibleUserAttributeNames() {
		Set<String> set = new HashSet<String>();
		set.add("ID");
		set.add("ROLES");
		set.add("NAME");
		set.add("EMAIL");
		set.add("LOCALE");
		set.add(DISTINGUISHED_NAME);
		set.add(DISPLAY_NAME);
		set.add(USERNAME);
		set.add(CURRENT_USER);
		set.add(CURRENT_USER_ACL);
		set.add(TIMEOUT);
		return set;
	}

	public Set<String> getAvailableQueryAttributes() {
		return null;
	}

	public Set<IPersonAttributes> getPeople(Map<String, Object> query) {
		return null;
	}

	public Set<IPersonAttributes> getPeopleWithMultivaluedAttributes(Map<String, List<Object>> query) {
		return null;
	}

	public IPersonAttributes getPerson(String uid) {
		return null;
	}
}
