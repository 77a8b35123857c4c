package com.ralbevex.wem.sso.oam;

import java.util.Map;

/**
 * This interface is used to pluggably resolve HTTP header identifier to user credentials and CS user attributes.
 *
 */
public interface IdentityResolver {

	/**
	 * Given a CS configuration user name and password map the
	 * identifier retrieved from the original HTTP Header to WebCenter Sites user credentials and attributes.
	 * @param identifier
	 * @param csUser
	 * @param csPass
	 * @return the map of WebCenter Sites user properties.
	 */
	Map<String, Object> getUserAttributes(String identifier, String csUser, String csPass);
	
	/**
	 * Given a CS configuration user name, password and user attribute key map a given value
	 * to WebCenter Sites user credentials and attributes.
	 * @param identifier
	 * @param csUser
	 * @param csPass
	 * @param csAttrKey
	 * @return the map of WebCenter Sites user properties.
	 */
	Map<String, Object> getUserMappedAttributes(String identifier, String csUser, String csPass, String csAttrKey);

	/**
	 * Hands a login made here on to the servers that replicate it. The replication itself is
	 * sent by a servlet that holds this same resolver.
	 * @param assertion the login to transfer
	 */
	void transferAssertion(OAMAssertion assertion);
}
