package com.ralbevex.wem.sso.cas.custom.interfaces;

import com.ralbevex.wem.sso.cas.custom.basis.CustomCredentials;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.springframework.webflow.execution.RequestContext;

/**
 * Interface definition for custom authentication implementations that plug
 * into the CAS based login process, performing their own credential
 * validation, REST authentication and additional login/logout actions.
 */
public interface CustomAuthentication {
	/**
	 * Result codes shared by every method returning int here; SUCCESS is the only value callers in
	 * this package treat as acceptance.
	 */
	public final static int SUCCESS = 0;
	/**
	 * GOTOWEM, REDIRECT, ERROR and REPEAT are never tested by the handlers shown, so for
	 * authenticateRest they all fall back onto the regular login and for authenticate they all
	 * count as failure.
	 */
	public final static int GOTOWEM = 1;
	public final static int FAILURE = 2;
	public final static int REDIRECT= 3;
	public final static int ERROR   = 4;
	public final static int REPEAT  = 5;
    
    /**
     * Validating credentials. A return value of SUCCESS (0) means the
     * credentials are accepted; any other value is one of the result codes
     * defined above.
     * 
     * @param credentials
     *            the custom credentials to validate
     * @return one of the result codes defined above
     */
    public abstract int authenticate(CustomCredentials credentials);

    /**
     * Rest credentials check function. When the username and password are 
     * identical the REST login function may be performed. In that case the
     * custom authenticator object decides whether the password is to be
     * handled as REST credentials.
     * 
     * @param password
     * @return boolean
     */
    public abstract boolean checkRestCredentials(String password);
    
    /**
     * Translates the username a REST call is made for into the username
     * the attributes are to be looked up for.
     * 
     * @param username
     * @return String
     */
    public abstract String resolveRestUsername(String username);

    /**
     * REST call credential validation. A return value of SUCCESS (0) accepts
     * the credentials, FAILURE (2) rejects them; any other value makes the
     * caller fall back onto the regular authentication process.
     * 
     * @param credentials
     * @return one of the result codes defined above
     */
    public abstract int authenticateRest(UsernamePasswordCredentials credentials);

	/**
     * Last step in the WEM CAS login process, performed once the user is
     * deemed to be legit.
     * @param context  :  the request context AKA the login context
     * @param customAuthenticator : the object that performs this call
     * @param cas :  the CentralAuthenticationService object
     * @return one of the result codes defined above
     */
	public abstract int performLoginAction(RequestContext context, CustomAuthentication customAuthenticator, CentralAuthenticationService cas);

	/**
	 * Performing an action on logout. 
	 * 
	 * @param request
	 * @param response
	 */
	
	public abstract void performLogoutAction(HttpServletRequest request, HttpServletResponse response);
}
