/*
 * Trades a user name and password for an access token at an OAuth2 token endpoint using the
 * password grant. It then issues a random ticket that maps to that token in the shared token
 * storage. Later calls look the ticket up: validation checks the stored token against a user-info
 * endpoint on every call and drops the ticket when the check fails, while invalidation only
 * removes the entry. Endpoint URLs are the configured server URL plus either a configured path or
 * a default constant. All HTTP goes through one helper with fixed proxy settings, and the public
 * methods are synchronized on the instance.
 */
package com.ralbevex.wem.sso.rhsso.token;

import com.ralbevex.wem.sso.client.HttpUtil;
import com.ralbevex.wem.sso.client.IClient;
import com.ralbevex.wem.sso.client.IDCSResponse;
import com.ralbevex.wem.sso.oam.token.OAMTokenStorage;
import com.ralbevex.wem.sso.oam.token.TokenAuthority;
import com.ralbevex.wem.sso.oam.token.TokenCache;
import com.ralbevex.wem.sso.oam.token.TokenConfig;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jettison.json.JSONObject;

/**
 * This class implements the IClient interface for the RHSSO environment.
 * 
 */
@SuppressWarnings({ "unused" })
public class RHSSOClient implements IClient {


	// Default path appended to the server URL when the configuration gives no token endpoint.
	public static final String TOKEN_SERVICE_ENDPOINT = "/oauth2/v1/token";
	
	// Default path used for the revoke URL when no revoke endpoint is configured.
	public static final String TOKEN_REVOKE_SERVICE_ENDPOINT = "/oauth2/v1/revoke";
	
	// Default path used for token validation when no validation endpoint is configured.
	public static final String ME_SERVICE_ENDPOINT = "/admin/v1/Me";

    // Scope sent when the configured scope is null or empty.
    private static String scope = "openid";

	private OAMTokenStorage oamticketstorage;

	private TokenConfig config;

    // Proxy use is fixed off, but the host and port are still passed to the HTTP helper on every
    // request.
    private static final boolean HAS_PROXY = false;

    // Static, so every construction overwrites it for all instances in the JVM.
    private static String PROXY_HOST = null;

	private static final int PROXY_PORT = 80;


    // Messages go to the logger of TokenAuthority, not of this class.
    private static Log log = LogFactory
	.getLog(TokenAuthority.class);

	/**
	 * The constructor for RHSSOClient.
	 *
	 * @param oamticketstorage
	 *            The storage for tokens.  This is the
	 * same object as used by {@link TokenAuthority}.
	 *
	 * @param config            The configuration object.
	 */
	public RHSSOClient(TokenConfig config, OAMTokenStorage oamticketstorage) {
		this.config = config;
		this.oamticketstorage = oamticketstorage;
		PROXY_HOST =config.getProxyHost();
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see com.ralbevex.wem.sso.client.IClient#requestTicket(java.lang.String,
	 * char[], java.lang.String)
	 */
	public synchronized Map<String, String> requestTicket(String username,
			char[] password, String service) throws Exception {
		HashMap<String, String> response = new HashMap<String, String>();
		log.debug(" Sending request for username " +username + " service "+service);
		if (username == null || password == null || service == null) {
			response.put("error", "Missing username, password, or service url");
			return response;
		} else {
			// Both values arrive URL-encoded, and a malformed escape throws out of the method
			// instead of producing an error entry.
			service = URLDecoder.decode(service, "UTF-8");
			username = URLDecoder.decode(username, "UTF-8");
			String acesssToken = null;
			// The password array is overwritten with spaces after the attempt on both the success
			// and exception paths, so callers get it back blanked.
			try {
			  acesssToken =authenticateResource(username, password, service);
			  //clear the password
			  Arrays.fill(password, ' ');
			} catch (Exception ex) {
				response.put("error", ex.toString());
				//clear the password
				Arrays.fill(password, ' ');
				return response;
			}
			// authenticateResource catches its own failures and returns null. This one check
			// therefore covers network errors, a missing server URL and a response without
			// access_token.
			if (acesssToken == null || acesssToken.isEmpty()) {
				response.put("error", "Authentication failed for username " + username);
				return response;
			}
			// The random UUID is the ticket handed to the caller. It maps to the user and token
			// with TICKET_TIMEOUT, and the raw access token is also returned as sessionid.
			String ticketId = UUID.randomUUID().toString();
			oamticketstorage.put(ticketId, new TokenCache(username, acesssToken,TokenAuthority.TICKET_TIMEOUT));
			response.put("ticket", ticketId);
			response.put("sessionid", acesssToken);

			return response;
		}
	}


	/**
	 * Authenticates the user against the RHSSO token endpoint using the
	 * password grant.
	 * 
	 * @param userName - user name
	 * @param pwd - password associated with the user, as a character array
	 * @param service - http request path which will be going through this Authenticator
	 * 
	 * @return the access token, or null if it could not be obtained.
	 */
   private String authenticateResource(String userName, char[] pwd, String service) {
	   String email = null;
	   String oauthAccessToken = null;
	   try {

		   // Null when the server URL is not configured; the request below then fails, is logged,
		   // and the method returns null.
		   String authURL = getTokenUrl();

		   String encodedScope;
		   String credential;
		   // If encoding fails, the null values are concatenated into the body as the text null
		   // and the request is still sent.
		   try {
			   String scopeCode =config.getScope();
			   log.debug("RHSSOClient: loadinng the configured scope: "+scopeCode);
			   if(scopeCode ==null || scopeCode.isEmpty()) {
				   scopeCode = scope;
			   }
			   encodedScope = URLEncoder.encode(scopeCode, "UTF-8");
			   email = URLEncoder.encode(userName, "UTF-8");
			   credential = URLEncoder.encode(new String(pwd), "UTF-8");
		   } catch (Exception e) {
			   encodedScope = null;
			   credential = null;
			   log.error(" RHSSOClient:Error collecting the parameters ", e);
		   }

		   // Form body with the password grant. For example, user "a b" with no configured scope
		   // gives grant_type=password&username=a+b&scope=openid.
		   String postBody = "grant_type=password&username=" + email + "&scope="
		   + encodedScope;
		   log.debug("RHSSOClient: postBody: "+postBody);

		   // The password is appended only after the body has been logged, so the debug line
		   // carries no credential.
		   postBody += "&password=" + credential;

		   Map<String, String> requestOptions = new HashMap<String, String>();
		   requestOptions.put("Accept", "*/*");

		   // Client credentials travel as HTTP Basic: clientId:clientSecret as UTF-8 bytes,
		   // Base64-encoded.
		   String authzHdrVal = config.getClientId() + ":"
		   + config.getClientSecret();
		   requestOptions.put("Authorization", "Basic "
				   + Base64.getEncoder().encodeToString(authzHdrVal.getBytes("UTF-8")));
		   IDCSResponse httpResponse = execHttpRequest(authURL, "POST",
				   requestOptions, postBody);
		   log.debug("RHSSOClient get accessToken status: "+httpResponse.getStatus());
		   // The status is only logged. An error body that is not JSON or lacks access_token makes
		   // parsing or getString throw, which is caught below and yields null.
		   String result = httpResponse.getResponseBodyAsString("UTF-8");
		   JSONObject json = new JSONObject(result);
		   
           oauthAccessToken = json.getString("access_token");

	   } catch (Exception ex) {
		   log.error(" RP_IDP_USER_ACCESS_TOKEN_ERROR ", ex);
	   }
	   return oauthAccessToken;
   }


    /*
     * (non-Javadoc)
     *
     * @see
     * com.ralbevex.wem.sso.client.IClient#requestProxy(javax.servlet.http.HttpServletRequest
     * , java.lang.String)
     */
    public synchronized Map<String, String> requestProxy(
            HttpServletRequest request, String ticket) {
        HashMap<String, String> response = new HashMap<String, String>();
        // The ticket is looked up twice, once to test and once to read.
        if (ticket == null || null == oamticketstorage.get(ticket)) {
            response.put("error", "Ticket not supplied or invalid");
            return response;
        } else {
            TokenCache tokenCache = oamticketstorage.get(ticket);
            // A ticket that already names a proxy is refused. Any other valid ticket gets a new
            // ticket for the same user and token, naming its source.
            if (tokenCache.getProxy() != null) {
                response.put("error",
                        "Cannot create a proxy ticket from a proxy ticket");
                return response;
            } else {
                String ticketId = UUID.randomUUID().toString();
                oamticketstorage.put(ticketId, new TokenCache(tokenCache.getUsername(),
                        tokenCache.getToken(), ticket, TokenAuthority.TICKET_TIMEOUT));
                response.put("ticket", ticketId);
                response.put("sessionid", tokenCache.getToken());
                return response;
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.ralbevex.wem.sso.client.IClient#validateTicket(java.lang.String)
     */
    public synchronized Map<String, String> validateTicket(String ticket) {
        HashMap<String, String> response = new HashMap<String, String>();
        if (ticket == null || null == oamticketstorage.get(ticket)) {
            response.put("error", "Ticket not supplied or invalid " + ticket);
            return response;
        } else {
            // Shares the ticket lookup rule of requestProxy: a null ticket or one absent from
            // storage gives an error entry.
            TokenCache tokenCache = oamticketstorage.get(ticket);
            // A proxy ticket is resolved to the ticket it names, and that ticket's token is the
            // one checked and returned.
            if (tokenCache.getProxy() != null) {
                tokenCache = oamticketstorage.get(tokenCache.getProxy());
            }
			// Each validation makes an HTTP call. When it fails, only the ticket passed in is
			// removed, not the one a proxy points to.
			if (tokenCache == null || !validateToken(tokenCache.getToken())) {
				oamticketstorage.remove(ticket);
				response.put("error", "User is not logged in");
				return response;
			} else {
				response.put("username", tokenCache.getUsername());
				response.put("sessionid", tokenCache.getToken());
			}
            return response;
        }
    }

    
    
	/**
	 * Validate the access token against the configured validation endpoint.
	 * @param token
	 */
    private boolean validateToken(String token) {
		log.debug("RHSSOClient:validateIDCSToken");
		// Starts true and becomes false when a field is null or on any exception. Jettison's
		// getString throws for an absent key, so a response lacking user_id or preferred_username
		// counts as invalid.
		boolean valid =true;
		String result = null;
		String userId;
		try {
			String resURL = getTokenValidationUrl();
			log.debug("RHSSOClient resource request url: "+resURL);
			Map<String, String> requestOptions = new HashMap<String, String>();
			// The token is sent as a Bearer header on a GET with no body.
			requestOptions.put("Authorization", "Bearer " + token);
			requestOptions.put("Content-Type",
					"application/x-www-form-urlencoded");
			requestOptions.put("Accept", "*/*");

		    
			IDCSResponse httpResponse = execHttpRequest(resURL, "GET",
					requestOptions, null);
			result = httpResponse.getResponseBodyAsString("UTF-8");
			JSONObject json = new JSONObject(
					result);
			 userId = json.getString("user_id");
			String username = json.getString("preferred_username");
			
			log.debug("Response  " + json);

			log.debug("id " + userId);
			log.debug("userName " + username);
			
			if(userId ==null || username ==null) {	
				valid =false;
			}
		} catch (Exception ex) {
			log.error("RHSSOClient getting resource exception: ", ex);
			valid =false;
		}
		return valid;
	}

    /*
     * (non-Javadoc)
     *
     * @see
     * com.ralbevex.wem.sso.client.IClient#invalidateTicket(java.lang.String)
     */
    public synchronized Map<String, String> invalidateTicket(String ticket)
            throws Exception {
			HashMap<String, String> response = new HashMap<String, String>();
        // Only the local ticket entry is removed; this method makes no HTTP request.
        if (ticket == null || null == oamticketstorage.get(ticket)) {
			response.put("error", "Ticket not supplied or invalid");
        } else {
            try {
				oamticketstorage.remove(ticket);
				response.put("success", "User is logged off from OAM");
            } catch (Exception ioex) {
                // Exceptions from storage removal are rethrown unchanged.
                throw ioex;
            }
        }
		return response;
    }
    


	/**
	 * Revoke the access token at the configured revoke endpoint.
	 * @param token
	 */
	private void invalidatedIDCSToken(String token) throws Exception {

		try {

			String authURL = getInValidationUrl();

			// The token is placed in the form body as is, without URL encoding.
			String postBody = "token=" + token;

			Map<String, String> requestOptions = new HashMap<String, String>();
			requestOptions.put("Accept", "*/*");

			String authzHdrVal = config.getClientId() + ":"
					+ config.getClientSecret();
			requestOptions.put("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(authzHdrVal.getBytes("UTF-8")));
			
			requestOptions.put("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			 IDCSResponse httpResponse = execHttpRequest(
					authURL, "POST", requestOptions, postBody);
            
			 log.debug("RHSSOClient get accessToken status: "+httpResponse.getStatus());
			 
			String result = httpResponse.getResponseBodyAsString("UTF-8");
			log.debug("RHSSOClient accessToken result: "+result);
			JSONObject json = new JSONObject(
					result);
			log.debug("RHSSOClient Response  " + json);
			// Reading status throws when the key is absent. Every failure is logged and rethrown
			// wrapped in a new Exception.
			log.debug("RHSSOClient STATUS "+ json.getString("status"));
			
		} catch (Exception ex) {
			log.error("IDCSClient .RP_IDP_USER_ACCESS_TOKEN_ERROR", ex);
			throw (new Exception(ex));
		}
		
	}

	private String getTokenUrl() {
		if (config.getIdcsUrl() == null ) {
			log.error(" RHSSO server url is missing in configuration, Please check oamtoken.xml");
			return null;
		}
		StringBuilder url = new StringBuilder(config.getIdcsUrl());

		if (config.getTokenEndpoint()== null) {
			url.append(RHSSOClient.TOKEN_SERVICE_ENDPOINT);
		} else {
			url.append(config.getTokenEndpoint());
		}

		return url.toString();
	}

	// Same pattern as getTokenUrl, defaulting to the Me endpoint; a null result makes
	// validateToken fail and report invalid.
	private String getTokenValidationUrl() {
		if (config.getIdcsUrl() == null ) {
			log.error(" RHSSO server url is missing in configuration, Please check oamtoken.xml");
			return null;
		}
		StringBuilder url = new StringBuilder(config.getIdcsUrl());

		if (config.getValidateTokenEndpoint()== null) {
			url.append(RHSSOClient.ME_SERVICE_ENDPOINT);
		} else {
			url.append(config.getValidateTokenEndpoint());
		}

		return url.toString();
	}
	
	
	// Same pattern, defaulting to the revoke endpoint.
	private String getInValidationUrl() {
		if (config.getIdcsUrl() == null ) {
			log.error(" RHSSO server url is missing in configuration, Please check oamtoken.xml");
			return null;
		}
		StringBuilder url = new StringBuilder(config.getIdcsUrl());

		if (config.getRevokeTokenEndpoint()== null) {
			url.append(RHSSOClient.TOKEN_REVOKE_SERVICE_ENDPOINT);
		} else {
			url.append(config.getRevokeTokenEndpoint());
		}

		return url.toString();
	}


   // Every request goes to HttpUtil with HAS_PROXY false, the static PROXY_HOST and port 80; the
   // body is null for GET.
   private static IDCSResponse execHttpRequest(String url, String method,
												Map<String, String> requestOptions, String httpData)
		   throws Exception {
	   return HttpUtil.doHttpRequest(url, method, httpData, requestOptions, HAS_PROXY, PROXY_HOST, PROXY_PORT);
   }



}
