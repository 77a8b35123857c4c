/*
 * Authenticates CustomCredentials by delegating to a static custom authenticator that all
 * instances share. Only a SUCCESS code counts as authenticated, and while no authenticator is set
 * every attempt fails.
 */
package com.ralbevex.wem.sso.cas.plugin;

import com.ralbevex.wem.sso.cas.custom.basis.CustomCredentials;
import com.ralbevex.wem.sso.cas.custom.interfaces.CustomAuthentication;

import org.jasig.cas.authentication.handler.AuthenticationException;
import org.jasig.cas.authentication.handler.AuthenticationHandler;
import org.jasig.cas.authentication.handler.support.AbstractPreAndPostProcessingAuthenticationHandler;
import org.jasig.cas.authentication.principal.Credentials;

/**
 * CustomAuthenticationHandler delegates the authentication of custom
 * credentials to the configured custom authenticator.
 */

public class CustomAuthenticationHandler 
	extends AbstractPreAndPostProcessingAuthenticationHandler 
	implements AuthenticationHandler {
	
	/**
	 * Static, so the final instance setter replaces it for every handler.
	 */
	private static CustomAuthentication customAuthenticator = null;
	
    public CustomAuthentication getCustomAuthentication() {
		return customAuthenticator;
	}

	public final void setCustomAuthentication(CustomAuthentication customAuthentication) {
		customAuthenticator = customAuthentication;
	}


    protected boolean doAuthentication(Credentials credentials)
            throws AuthenticationException { 
        boolean result = false;
        
        if (customAuthenticator != null) {
        	// The cast assumes CustomCredentials, which is the only type supports accepts; codes
        	// such as REDIRECT, REPEAT or GOTOWEM all yield false here.
        	int ret = customAuthenticator.authenticate((CustomCredentials) credentials);
        	result = (ret == CustomAuthentication.SUCCESS);
        }    	
        return result;
    }

    public boolean supports(Credentials credentials) {
        return credentials instanceof CustomCredentials;
    }
}
