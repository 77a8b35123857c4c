/*
 * Authenticates CAS username/password credentials in two stages. A pair whose username equals its
 * password, and which the custom authenticator accepts as REST credentials, goes through
 * authenticateRest; SUCCESS or FAILURE decides the outcome there, and any other code falls
 * through. Otherwise the credentials are posted to loginUrl, and a response whose status is
 * "success" is stored in the static userIdMap under the username, where CSAttributeDao reads it.
 * The authenticator, the timeout and the user map are static, so every instance shares them.
 */
package com.ralbevex.wem.sso.cas.plugin;

import com.ralbevex.security.common.SecurityRemotePost;
import com.ralbevex.wem.sso.cas.custom.interfaces.CustomAuthentication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.authentication.handler.AuthenticationException;
import org.jasig.cas.authentication.handler.AuthenticationHandler;
import org.jasig.cas.authentication.handler.support.AbstractUsernamePasswordAuthenticationHandler;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;

/**
 * CSAuthenticationHandler authenticates username/password credentials by
 * posting them to the configured login URL, with an optional REST path
 * through the custom authenticator.
 */

public class CSAuthenticationHandler extends AbstractUsernamePasswordAuthenticationHandler implements AuthenticationHandler {
	private static final String CSTIMEOUT = "cstimeout";
	private static final String PASSWORD = "password";
	private static final String USERNAME = "username";
	private static final Log log_auth= LogFactory.getLog("com.ralbevex.logging.ssoplugin");
	private static final String SUCCESS = "success";
	private static final String STATUS = "status";	
	private String loginUrl;
	/**
	 * Default of 2 hours, 7,200,000 ms; it is replaced once, by the first non-null login response.
	 */
	public static long csTimeOut = 2*60*60*1000;
	/**
	 * Once true, later responses never change csTimeOut.
	 */
	public static boolean timeoutset = false;
	/**
	 * Synchronized wrapper; each successful login for a username overwrites its entry, and nothing
	 * here removes entries.
	 */
	public static Map<String,Map> userIdMap = Collections.synchronizedMap(new HashMap<String,Map>());
	public final static String X_CSRF_TOKEN = "X-CSRF-Token";

	/**
	 * Static, so the instance setter replaces the authenticator for every handler.
	 */
	public static CustomAuthentication customAuthenticator = null;
	
    public CustomAuthentication getCustomAuthentication() {
		return customAuthenticator;
	}

	public void setCustomAuthentication(CustomAuthentication customAuthentication) {
		customAuthenticator = customAuthentication;
	}

	
    /**
     * @param cred
     *            username and password to authenticate
     * @return true if password successfully authenticates.
     * @exception AuthenticationException
     *                on authentication failure
     */
    protected boolean authenticateUsernamePasswordInternal(
            final UsernamePasswordCredentials cred)
            throws AuthenticationException {
    	boolean retval=false;
    	// A null credential object or null username skips both paths and returns false.
    	if (cred!=null && cred.getUsername()!=null) {
    		// Short-circuit order means checkRestCredentials is called only when username equals
    		// password and an authenticator is set; a null password never matches, because the
    		// username is non-null here.
    		if (cred.getUsername().equals(cred.getPassword()) && customAuthenticator != null && customAuthenticator.checkRestCredentials(cred.getPassword())) {
    			int authResult = customAuthenticator.authenticateRest(cred);
    			
    			// if the Rest auth failed, authentication fails
    			if (authResult == CustomAuthentication.FAILURE) {
    				return false;
    			}
    			// if the Rest auth succeeded, authentication succeeds
    			if (authResult == CustomAuthentication.SUCCESS) {
    				return true;
    			}
    			// any other result falls back onto the regular authentication process
    			
    		}

    		// The remote login expects the credentials under the keys "username" and "password".
    		HashMap<String, String> payloadMap=new HashMap<String, String>();
			payloadMap.put(USERNAME, cred.getUsername());
			payloadMap.put(PASSWORD, cred.getPassword());
			log_auth.debug("login url:" + loginUrl);
			SecurityRemotePost secureRemotePost=new SecurityRemotePost();
			Map<String, Object> responseMap = secureRemotePost.securePost(loginUrl, payloadMap);
			log_auth.debug("Response" + responseMap);
			
			// A null response leaves retval false.
			if(responseMap != null) {
				String status= (String) responseMap.get(STATUS);
				// The timeout is taken even when status is not success; for example, cstimeout
				// "3600" gives 3,600,000 ms and a missing value gives 7,200,000. A non-numeric
				// value makes Long.parseLong throw NumberFormatException, which leaves timeoutset
				// false.
				if(!timeoutset){
					String  cstimeout=(String) responseMap.get(CSTIMEOUT);
					csTimeOut=(cstimeout == null ? 2*60*60*1000 : (Long.parseLong(cstimeout))*1000);
					timeoutset=true;
				}
				// Only the exact lowercase "success" counts; the whole response map, including
				// cstimeout, is stored for the attribute lookup.
				if(status != null && status.equals(SUCCESS)){
					userIdMap.put(cred.getUsername(), responseMap);
					
					retval=true;
				}
			}
    	} else {
    		log_auth.error("CAS passed a NULL credential object or username is NULL, authentication failure is forced.");
    	}
    	
		return retval;
    }
    
    /**
     * URL that every non-REST login is posted to.
     */
    public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}
}
