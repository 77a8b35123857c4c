/*
 * Implements the "oam" SSO provider by talking to a remote token authority at the configured
 * ticket URL. Ticket requests, proxy requests, validation and invalidation each build a fresh
 * parameter map and pass it to callTokenAuthority, which adds the action name, posts it, and turns
 * a missing response or an "error" entry into SSOException. Methods that act on the current login
 * read the assertion from SSOAssertionHolder, so an assertion must be stored there first, which
 * the exception messages describe as an enabled SSO filter. setConfig must run before any method
 * that reads config.
 */
package com.ralbevex.wem.sso.oam;

import com.ralbevex.security.common.SecurityRemotePost;
import com.ralbevex.wem.sso.SSOAssertion;
import com.ralbevex.wem.sso.SSOAssertionHolder;
import com.ralbevex.wem.sso.SSOConfig;
import com.ralbevex.wem.sso.SSOException;
import com.ralbevex.wem.sso.SSOProvider;
import com.ralbevex.wem.sso.SSOValidator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/* Documentation left for OAM provider

<pre>
Example :
   &lt;SSOProvider&gt;
       &lt;Parameter name="sso.type" value="oam"/&gt;
       &lt;Parameter name="oam.ticketUrl" value="http://localhost:8080/FwTokenService/"/&gt;
       &lt;Parameter name="oam.serviceUrl" value="http://localhost/FutureTense"/&gt;
       &lt;Parameter name="oam.signoutUrl" value=" http://localhost/oam/ssologoff"/&gt;
       &lt;Parameter name="oam.signoutPath" value="?doneurl=http://localhost/ralbevex"/&gt;
       &lt;Parameter name="oam.proxyTickets" value="true"/&gt;
       &lt;Parameter name="oam.mappedAttribute" value="oam.userID"/&gt;
       &lt;Parameter name="oam.mappedKey" value="oamUserID"/&gt;
       &lt;Parameter name="oam.identityResolver" value="com.ralbevex.wem.sso.oam.utility.DummyIdentityResolver"/&gt;
       &lt;Parameter name="oam.identityResolver.csuser" value="USERNAME"/&gt;
       &lt;Parameter name="oam.identityResolver.cspass" value="PASSWORD"/&gt;
   &lt;/SSOProvider&gt;
</pre>

 */
public class OAMProvider implements SSOProvider {
	private Log log = LogFactory.getLog(OAMProvider.class);

	/**
	 * Set through setConfig; every URL and flag comes from here, so calls that read it before
	 * setConfig fail with NullPointerException.
	 */
	private SSOConfig config;

    /**
     * @see com.ralbevex.wem.sso.SSOProvider#getConfig()
     */
    public SSOConfig getConfig() {
        return config;
    }

    /**
     *
     * @see com.ralbevex.wem.sso.SSOProvider#setConfig(com.ralbevex.wem.sso.SSOConfig)
     */
    public void setConfig(SSOConfig config) {
        this.config = config;
    }

	/* (non-Javadoc)
	 * @see com.ralbevex.wem.sso.SSOProvider#getSignoutUrl()
	 */
    public  String getSignoutUrl() throws SSOException  {
		if (null == config.getSignoutUrl()) {
	      throw new SSOException("signoutUrl is a required parameter");
	    }
	    // The path is appended directly with no separator, so it must carry its own "?" when it is
	    // a query string.
	    return config.getSignoutUrl() + config.getSignoutPath();
	}

	/* (non-Javadoc)
	 * @see com.ralbevex.wem.sso.SSOProvider#getSignoutUrl(java.lang.String)
	 */
    public  String getSignoutUrl(String callbackUrl) throws SSOException {
		// The callback URL is ignored; the configured signout URL plus path is returned instead.
		return getSignoutUrl();
	}

    /*
	 * (non-Javadoc)
	 * @see com.ralbevex.wem.sso.SSOProvider#getAssertion()
	 */
	public SSOAssertion getAssertion() throws SSOException {
	    // Returns whatever the holder keeps, or null when nothing was stored; the type and
	    // validity are not checked here.
	    SSOAssertion assertion = (SSOAssertion) SSOAssertionHolder.get();
	    if (null != assertion) {
	    	log.trace("assertion NOT null: " + assertion);
	    	return assertion;
	    } else {
	    	return null;
	    }
	}

	/* (non-Javadoc)
	 * @see com.ralbevex.wem.sso.SSOProvider#getTicket(java.lang.String)
	 */
    public  String getTicket(String service) throws SSOException {
        SSOAssertion assertion = (SSOAssertion) SSOAssertionHolder.get();
        if (null == assertion)
            throw new SSOException("Assertion is null, SSO filter must be enabled.");
        // Gets the ticket from the assertion
        String ticket = ((OAMAssertion)assertion).getTicket();

        if ( null == ticket )
            throw new SSOException("No service ticket provided to allocate a proxy ticket");

        HashMap<String,String> parms = new HashMap<String,String>();
        parms.put("ticket",ticket);
        // The "proxyrequest" action trades the stored ticket for a new one taken from the
        // response's "ticket" entry; "sessionid" is only logged.
        Map<String, Object> response = callTokenAuthority("proxyrequest",parms);
        String proxyticket = (String)response.get("ticket");
        String sessionId = (String)response.get("sessionid");

        log.trace("Proxy Ticket was generated from ["+sessionId+"]");
        return proxyticket;
    }

    /**
	 * @see com.ralbevex.wem.sso.SSOProvider#getMultiTicket()
	 */
    public String getMultiTicket() throws SSOException {
        log.trace("getMultiTicket()");

        // The switch is checked before the holder, so disabled multi tickets fail even when no
        // assertion exists.
        if (!isUseMultiTickets()) {
            throw new SSOException("Multi tickets support is turned off");
        }

        SSOAssertion assertion = (SSOAssertion) SSOAssertionHolder.get();
        if (null == assertion)
            throw new SSOException("Assertion is null, SSO filter must be enabled.");
        // Gets the multiticket from the assertion
        String multiticket = (String)(assertion.getAttributes().get("multiticket"));

        if ( null == multiticket )
            throw new SSOException("No multiticket is present in the request");

        return multiticket;
    }

    /* (non-Javadoc)
	 * @see com.ralbevex.wem.sso.SSOProvider#getTicket(java.lang.String, java.lang.String, java.lang.String)
	 */
    public  String getTicket(String servurl, String username, String password) throws SSOException {
        // servurl is not used; the service comes from config with every "REST" replaced by
        // "ContentServer/", so a service URL ending in "/cs/REST" becomes one ending in
        // "/cs/ContentServer/".
        String service = config.getServiceUrl().replace("REST","ContentServer/");
        HashMap<String,String> parms = new HashMap<String,String>();
        try {
        	// Each value is URL-encoded as UTF-8 before posting; Java requires every runtime to
        	// support UTF-8, so the catch below wraps an exception those runtimes do not raise.
        	parms.put("username",URLEncoder.encode(username, "UTF-8"));
            parms.put("password",URLEncoder.encode(password, "UTF-8"));
            parms.put("service",URLEncoder.encode(service, "UTF-8"));
        }
        catch(UnsupportedEncodingException uee) {
            throw new SSOException(uee);
        }
        Map<String,Object> response = callTokenAuthority("request",parms);
        String ticket = (String)response.get("ticket");
        if ( null != response.get("error") )
            throw new SSOException((String)response.get("error"));

        String sessionId = (String)response.get("sessionid");
        log.trace("Ticket was generated from ["+sessionId+"]");
        return ticket;
    }

    /**
	 * @see com.ralbevex.wem.sso.SSOProvider#getMultiTicket(java.lang.String, java.lang.String)
	 */
    public String getMultiTicket(String username, String password) throws SSOException {
        if (!isUseMultiTickets()) {
            throw new SSOException("Multi tickets support is turned off");
        }
        // Uses the same "request" action as an ordinary ticket and differs only by the
        // multi-ticket switch; passing null is harmless because getTicket ignores servurl.
        return getTicket(null, username, password);
    }

    /**
	 * @see com.ralbevex.wem.sso.SSOProvider#isUseMultiTickets()
	 */
    public boolean isUseMultiTickets() throws SSOException {
        return config.isUseMultiTickets();
    }

    public boolean isProxyTickets() throws SSOException {
    	return config.isProxyTickets();
    }

    /**
     * Validates string if its null or empty
     * @param string to be validated
     * @return boolean true if string is null or does not have values.
     */
    public static boolean isBlankString(String string) {
    	// trim makes whitespace-only strings blank: "  " gives true, " a " gives false.
    	// OAMAssertion.validate uses this for distinguishedName and displayName.
    	return (string == null || string.trim().length() <= 0);
    }

    /**
     * Validates string if its not null and not empty
     * @param string to be validated
     * @return boolean true if string is not a null and not a empty string.
     */
    public static boolean isNotBlankString(String string) {
    	// The exact negation of isBlankString, so null, empty and whitespace-only strings give
    	// false.
    	return (string != null && string.trim().length() > 0);
    }

    /* (non-Javadoc)
	 * @see com.ralbevex.wem.sso.SSOProvider#getTicket(java.lang.String, java.lang.String[])
	 */
    public  String getTicket(String service, String[] authTokens) throws SSOException {
        // Requires exactly two tokens, read as username then password; a null array gives
        // NullPointerException. The service argument reaches getTicket as servurl, which does not
        // use it.
        if (authTokens.length !=2)
            throw new SSOException("wrong number of authentication tokens");
        return getTicket(service,authTokens[0],authTokens[1]);
    }

    /**
	 * @see com.ralbevex.wem.sso.SSOProvider#getMultiTicket(java.lang.String[])
	 */
    public String getMultiTicket(String[] authTokens) throws SSOException {
        if (authTokens.length !=2)
            throw new SSOException("wrong number of authentication tokens");
        return getMultiTicket(authTokens[0],authTokens[1]);
    }

    /* (non-Javadoc)
	 * @see com.ralbevex.wem.sso.SSOProvider#getProxyTicketValidator(javax.servlet.http.HttpServletRequest, java.lang.Object)
	 */
    public SSOValidator getProxyTicketValidator(HttpServletRequest request, Object pgtStorage) throws SSOException {
    	// Each validator method builds a new SSOValidator over this provider; the request and
    	// pgtStorage arguments are not used.
    	return new SSOValidator(this);
    }

    /* (non-Javadoc)
	 * @see com.ralbevex.wem.sso.SSOProvider#getTicketValidator()
	 */
    public  SSOValidator getTicketValidator() throws SSOException {
    	return new SSOValidator(this);
    }

    /* (non-Javadoc)
	 * @see com.ralbevex.wem.sso.SSOProvider#getMultiticketValidator()
	 */
    public  SSOValidator getMultiticketValidator() throws SSOException {
    	return new SSOValidator(this);
    }

    /* (non-Javadoc)
	 * @see com.ralbevex.wem.sso.SSOProvider#validate(com.ralbevex.wem.sso.SSOValidator, java.lang.String, java.lang.String)
	 */
    public  SSOAssertion validate(SSOValidator validator, String ticket, String service) throws SSOException {
        HashMap<String,String> parms = new HashMap<String,String>();
        parms.put("ticket",ticket);
        // The validator and service arguments are not used, and the resulting principal holds only
        // "username", with no distinguishedName or displayName.
        Map<String,Object> response = callTokenAuthority("validate",parms);
        String username = (String)response.get("username");

        if ( null == username )
            throw new SSOException("validate(ticket) request did not return username");

        HashMap<String,Object> attributes = new HashMap<String,Object>();
        attributes.put("username",username);
        return new OAMAssertion(new OAMPrincipal(attributes));
    }

    /* (non-Javadoc)
	 * @see com.ralbevex.wem.sso.SSOProvider#validateAssertion(com.ralbevex.wem.sso.SSOAssertion)
	 */
    public boolean validateAssertion(SSOAssertion ssoAssertion)  throws SSOException {
		return false;
	}

    /* (non-Javadoc)
	 * @see com.ralbevex.wem.sso.SSOProvider#invalidate(java.lang.String, java.lang.String)
	 */
    public void invalidate(String ticket, String service) throws SSOException {
        HashMap<String,String> parms = new HashMap<String,String>();
        parms.put("ticket",ticket);
        // The response is discarded, but a missing response or an "error" entry still throws
        // inside callTokenAuthority.
        callTokenAuthority("invalidate",parms);
    }

    /* (non-Javadoc)
	 * @see com.ralbevex.wem.sso.SSOProvider#getProviderType()
	 */
    public  String getProviderType() {
        return "oam";
    }

	/**
	 * "action" is written into the caller's map, so each caller passes a fresh map per call. A
	 * null response means the authority was unreachable, and any "error" entry gives a message
	 * naming the action, for example "TokenAuthority validate failed: " followed by the error.
	 */
	private Map<String,Object> callTokenAuthority(String request, Map<String, String> parms)
	    throws SSOException {
	    parms.put("action",request);
	    Map<String,Object> response =
	    	new SecurityRemotePost().securePost(config.getTicketUrl(), parms);
	    if ( null == response )
	        throw new SSOException("TokenAuthority is not available");

	    String error = (String)response.get("error");
	    if ( null != error )
	        throw new SSOException("TokenAuthority "+request+" failed: "+error);
	    return response;
	}

}
