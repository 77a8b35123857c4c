package com.ralbevex.wem.sso.cas.custom.basis;

import com.ralbevex.wem.sso.oam.IdentityResolver;
import com.ralbevex.wem.sso.oam.RemoteUsernameResolver;
import com.ralbevex.security.common.CredentialStoreException;
import com.ralbevex.security.common.SecurityCredential;
import com.ralbevex.security.common.UpdateConfigFile;
import com.ralbevex.wem.sso.cas.custom.interfaces.CustomAuthentication;
import com.ralbevex.wem.sso.cas.plugin.CSAuthenticationHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.webflow.execution.RequestContext;

public class CustomAuthenticator implements CustomAuthentication, ResourceLoaderAware {

	protected CustomConfiguration customConfiguration;
	protected CustomRestTokenCoding customRestCoder;
	
	// Assign parameter names to the request/session entries submitted by the CAS login page
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String SERVICE = "service";
	public static final String RESOLVER = "resolver";
	public static final String IDENTIFIER = "identifier";
	public static final String CASLOGINURL = "casloginurl";
	private static String credentialLocation = null;

	
	/**
	 * Override this method to supply your own Custom Configuration attributes from the Spring context.
	 * @return the custom configuration
	 */

	public CustomConfiguration getCustomUserConfiguration() {
		return customConfiguration;
	}

	/**
	 * Set by the Spring configuration to supply access to a custom configuration file.
	 * 
	 * @param customConfiguration
	 */

	public final void setCustomConfiguration(CustomConfiguration customConfiguration) {
		this.customConfiguration = customConfiguration;
	}

	
	public CustomRestTokenCoding getCustomRestCoder() {
		return customRestCoder;
	}

	public void setCustomRestCoder(CustomRestTokenCoding customRestCoder) {
		this.customRestCoder = customRestCoder;
	}

	/**
	 * Override this interface to take custom actions to prime a context before the user performs a CAS login.
	 */
	 
	public int performLoginAction(RequestContext context, 
			CustomAuthentication userAuthentication,
			CentralAuthenticationService centralAuthenticationService) {
		return GOTOWEM;
	}

	/**
	 * Override this interface to take custom actions to clean up a context after the user performs a CAS logout,
	 *  before returning to the entry page.
	 */
	 
	public void performLogoutAction(HttpServletRequest request, HttpServletResponse response) {
	}

	/**
	 * Override this interface to validate the user.
	 * 
	 * @param cred object exposing a simple map interface to the credential attributes supplied by the user
	 * @return 1 = success,  0 = authentication failure
	 */
	 
	public int authenticate(CustomCredentials cred) {
		return 1;
	}
	
	
	/**
	 * Override this interface to validate REST logins 
	 * 
	 * @param restCredentials username/passquord combination passed in from basic authentication.
	 * @return 1 = success,  0 = authentication failure,  -1 = use defaults 
	 */

	public int authenticateRest(UsernamePasswordCredentials restCredentials) {
		return 1;
	}

	
	/**
	 * This interface lets you override REST username processing.  
	 * The default implementation looks up an encoded REST token among the response maps stored
	 * in the static userId map and returns the username the map is stored under.
	 * 
	 * @param username original username value obtained from the basic-authentication header
	 * @return the resolved username, or the original value if none was found
	*/
	
	public String resolveRestUsername(String username) {
		
		String resolvedUsername = username;
		
		if (customRestCoder != null) {
			
			// based on your choice of encoding, customRestCoder.isEncodedAuthenticationToken can tell the difference
			// between a REST login and a normal UI login
			
			if (customRestCoder.isEncodedAuthenticationToken(username)) {

				synchronized (CSAuthenticationHandler.userIdMap) {
					for (Map.Entry<String, Map> entry : CSAuthenticationHandler.userIdMap.entrySet()) {
						Map thisMap = entry.getValue();
						if (thisMap.containsValue(username)) {
							resolvedUsername = entry.getKey();
							break;
						}
					}
				}
			}
		}
		return resolvedUsername;
	}

	
	/**
	 * Override this method to verify a REST session token.  
	 *
	 * This implementation returns an ok result if the token is an encoded REST authentication token.
	 * 
	 * @param token the token to check
	 * @return true = ok / false = fail
	 */
	 
	public boolean checkRestCredentials(String token) {
		boolean result = false;
		
		if (customRestCoder != null) {
			result = customRestCoder.isEncodedAuthenticationToken(token);
		}
		
		return result;
	}

	/**
	 * This utility function constructs a minimal response map for successful login, using the supplied parameters.
	 * 
	 * This map is also stashed in the static userId map available to the REST login handler,
	 * in case you need to set up a fake rest login.
	 * 
	 * @param username
	 * @param userid
	 * @param useracl
	 * @param cstimeout
	 * @param credential
	 */

	protected Map<String, String> setupResponseMap(String username, String userid, String useracl, String cstimeout, String credential) {
		HashMap<String, String> responseMap = new HashMap<String, String>();
		responseMap.put("status", "success");
		responseMap.put("currentUser", userid);
		responseMap.put("currentACL", useracl);
		if (credential != null && checkRestCredentials(credential)) {
			responseMap.put("password", credential);
		}
		if (cstimeout != null && cstimeout.length() > 0) {
			responseMap.put("cstimeout", cstimeout);
			CSAuthenticationHandler.csTimeOut = Long.parseLong(cstimeout)*1000L;
			CSAuthenticationHandler.timeoutset = true;
		}
		CSAuthenticationHandler.userIdMap.put(username, responseMap);
		return responseMap;
	}


	/**
	 * Method to call the resolver page on the remote server via the RemoteUsernameResolver bean from the authentication module. 
	 * Does not expose the resolver credentials, keeping them in a secure credentials file.
	 * 
	 * @param identifier
	 * @param resolverName
	 * @return the resolved attributes, or null
	 */

	public static HashMap<String, String> callCsResolverPage(String identifier, String resolverName) {
		IdentityResolver identityResolver = null;
		HashMap<String, String> requestTokens = null;
		HashMap<String, String> results = null;


		if (identifier != null) {
			requestTokens = new HashMap<String, String>();
			requestTokens.put(RESOLVER, resolverName);
		}
		else {
			return null;
		}

		SecurityCredential resolverCredential = CustomConfiguration.resolverCredential;
		try {
			boolean inClearText = resolverCredential.initialize();

			if (inClearText && credentialLocation != null) {
				UpdateConfigFile ucf = new UpdateConfigFile();

				if (ucf.loadConfiguration(credentialLocation)) {
					ucf.substitute("username", resolverCredential.getEncodedUsername());
					ucf.substitute("password", resolverCredential.getEncodedPassword());
					ucf.saveConfiguration();
				}
			} 
		} catch (CredentialStoreException csfe) {
			throw new RuntimeException(csfe);
		}

		identityResolver = new RemoteUsernameResolver();
		((RemoteUsernameResolver)identityResolver).setCsServerUrl(CustomConfiguration.resolverUrl);

		Map<String, Object> responseMap = identityResolver.getUserMappedAttributes(identifier, 
				resolverCredential.getUsername(), 
				resolverCredential.getPassword(), 
				resolverName);

		if (responseMap != null) {
			results = new HashMap<String, String>();
			for (Map.Entry<String, Object> entry : responseMap.entrySet()) {
				results.put(entry.getKey(), entry.getValue().toString());
			}
		}
		return results;
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {

		Resource res = resourceLoader.getResource("/WEB-INF/spring-configuration/customResolverCredential.xml");
		try {
			File file = res.getFile();
			credentialLocation = file.getAbsolutePath();
		} catch (IOException ioe) {}
	}
}
