package com.ralbevex.wem.sso.oam;

import com.ralbevex.security.common.SecurityRemotePost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Remote twin of {@link UsernameResolver}: each call is posted to the resolver page of the CS
 * server at csServerUrl, which resolves the identifier there and answers with the user's
 * attributes.
 */
public class RemoteUsernameResolver implements IdentityResolver {

	private static Log log = LogFactory.getLog(RemoteUsernameResolver.class);

	public static final String IDENTIFIER = "identifier";
	public static final String RESOLVER = "resolver";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";

	private String csServerUrl;

	public void setCsServerUrl(String csServerUrl) {
		this.csServerUrl = csServerUrl;
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<String, Object> getUserAttributes(String identifier, String csUser, String csPass) {
		return getUserMappedAttributes(identifier, csUser, csPass, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<String, Object> getUserMappedAttributes(String identifier, String csUser, String csPass,
			String csAttrKey) {
		Map<String, String> request = new HashMap<String, String>();
		request.put(IDENTIFIER, identifier);
		request.put(USERNAME, csUser);
		request.put(PASSWORD, csPass);
		if (csAttrKey != null)
			request.put(RESOLVER, csAttrKey);
		Map<String, Object> result = new SecurityRemotePost().securePost(csServerUrl, request);
		if (log.isDebugEnabled()) log.debug("RemoteUsernameResolver result for " + identifier + ": " + result);
		// the page answers an empty map when the identifier does not resolve
		return (result == null || result.isEmpty()) ? null : result;
	}

	/**
	 * {@inheritDoc} The replicating servlet lies outside this resolver, so it has nobody to notify.
	 */
	public void transferAssertion(OAMAssertion assertion) {
		if (log.isDebugEnabled()) log.debug("transferAssertion: no replication target for " + assertion);
	}
}
