/*
 * Logs users in against an IDCS OAuth2 token service and keeps the resulting access tokens behind
 * locally issued ticket ids. requestTicket posts a password grant, stores the access token in the
 * shared OAMTokenStorage under a random UUID and hands that UUID back as the ticket.
 * validateTicket looks the ticket up again and checks the stored token with a bearer request to
 * the user endpoint, dropping the ticket when that check fails. invalidateTicket only removes the
 * cache entry. All HTTP traffic goes through execHttpRequest using URLs built from the configured
 * IDCS base URL. Results and failures both come back as maps, with an "error" key on failure.
 */
package com.ralbevex.wem.sso.idcs.token;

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

public class IDCSClient implements IClient {

	/**
	 * Paths are appended to the configured IDCS base URL; the token, revoke and Me paths are the
	 * defaults used when the config gives no endpoint of its own.
	 */
	public final static String AUTHZ_SERVICE_ENDPOINT = "/oauth2/v1/authorize";
	public final static String TOKEN_SERVICE_ENDPOINT = "/oauth2/v1/token";
	public final static String TOKEN_REVOKE_SERVICE_ENDPOINT ="/oauth2/v1/revoke";
	public final static String LOGOUT_SERVICE_ENDPOINT ="/oauth2/v1/userlogout";
	public final static String USERINFO_SERVICE_ENDPOINT = "/oauth2/v1/userinfo";
	public final static String USERLISR_SERVICE_ENDPOINT = "/admin/v1/Users";
	public final static String ME_SERVICE_ENDPOINT = "/admin/v1/Me";
	public final static String ADMIN_UI_ENDPOINT ="/ui/v1/adminconsole";
	public final static String MYCONSOLE_UI_ENDPOINT ="/ui/v1/myconsole";	
    /**
     * Fallback scope, used when the configured scope is null or empty.
     */
    private static String scope = "urn:opc:idm:__myscopes__";	

	private OAMTokenStorage oamticketstorage;
	private TokenConfig config;

    /**
     * Proxy settings passed to every outgoing request; PROXY_HOST is static, so all instances
     * share whatever host the most recently constructed instance read from its config.
     */
    private static final boolean HAS_PROXY = false;
	private static String PROXY_HOST = null;
	private static final int PROXY_PORT = 80;
	

    /**
     * Logs under the TokenAuthority category, so these messages appear alongside that class's
     * messages.
     */
    private static Log log = LogFactory.getLog(TokenAuthority.class);	

    public IDCSClient(TokenConfig config, OAMTokenStorage oamticketstorage) {
        this.config = config;
        this.oamticketstorage = oamticketstorage;
		PROXY_HOST= config.getProxyHost();
    }

    /**
     * Synchronized like the other public methods, so one instance serializes all ticket
     * operations, including their network round trips.
     */
    @Override
    public synchronized Map<String, String> requestTicket(String username, char[] password, String service)
            throws Exception {
        HashMap<String, String> response = new HashMap<String, String>();
        
 
        log.debug(" Sending request for username "+username + " service "+service);

        // Missing input yields an error map rather than an exception.
        if ((username == null) || (password == null) || (service == null)) {
            response.put("error", "Missing username, password, or service url");
            return response;
        }

		// Input arrives URL-encoded; username is decoded here and encoded again for the form body,
		// e.g. "a%40b" becomes "a@b" and then "a%40b" in the post.
		service = URLDecoder.decode(service, "UTF-8");
		username = URLDecoder.decode(username, "UTF-8");	
		
		String acesssToken =null;

        try {
            acesssToken= authenticateResource(username, password, service);
			// The password array is blanked with spaces whether authentication succeeded or threw,
			// so the caller's char[] holds no password afterwards.
			Arrays.fill( password, ' ' );
        } catch (Exception ex) {
            response.put("error", ex.toString());
			Arrays.fill( password, ' ' );			
            return response;
        }

        // authenticateResource returns null on any failure, so a null token is the only sign of a
        // rejected login.
        if (acesssToken == null) {
            response.put("error", "Authentication failed for username " + username);
            return response;
        }

        // The caller gets a random UUID rather than the access token as its ticket; the token
        // stays in the cache keyed by that UUID.
        String ticketId = UUID.randomUUID().toString();

		oamticketstorage.put(ticketId, new TokenCache(username, acesssToken, TokenAuthority.TICKET_TIMEOUT));
        response.put("ticket", ticketId);
		response.put("sessionid", acesssToken);

        return response;
    }

    /**
     * Performs an OAuth2 resource-owner password grant against the token endpoint and returns
     * access_token from the JSON reply, or null if anything fails, since all exceptions are caught
     * and logged.
     */
    private String authenticateResource(String username, char[] password, String service){

		String email = null, oauthAccessToken=null;
	     
        try {
			String authURL =getTokenUrl();
			String scopeCode= null, urlEncodedscope =null, credential =null;	
			try {
					scopeCode=config.getScope();
					log.debug("IDCSClient: loadinng the configured scope: "+scopeCode);
                    if((scopeCode ==null || scopeCode.isEmpty()))
                     scopeCode = scope;					

			    urlEncodedscope = URLEncoder.encode(scopeCode, "UTF-8");
			    email = URLEncoder.encode(username, "UTF-8");
				credential = URLEncoder.encode(new String(password), "UTF-8");			    
	        } catch(Exception e) {
	            urlEncodedscope = null;
				credential = null;
               log.error(" IDCS:Error collecting the parameters ",e);
	        }
        	
			// The password is appended only after the debug log, so the logged body carries grant
			// type, username and scope but no password.
			String postBody="grant_type=password&username="+ email + "&scope="+ urlEncodedscope;
			log.debug("IDCSClient: postBody: "+postBody);
			postBody=postBody+"&password="+credential;
			Map<String,String> requestOptions = new HashMap<>();
			requestOptions.put("Accept", "*/*");
			// Client credentials go in an HTTP Basic header: clientId and clientSecret are joined
			// as "id:secret", UTF-8 encoded and Base64 encoded.
			String authzHdrVal=config.getClientId()+":"+ config.getClientSecret();
			requestOptions.put("Authorization", "Basic " + Base64.getEncoder().encodeToString( authzHdrVal.getBytes("UTF-8") ) );
			IDCSResponse httpResponse=execHttpRequest(authURL,"POST",requestOptions,postBody);
			log.debug("OICOAuthClient get accessToken status: "+httpResponse.getStatus());
			String result = httpResponse.getResponseBodyAsString("UTF-8");
			JSONObject json = new JSONObject(result);
	   		// getString throws when the reply has no access_token, for example an error response,
	   		// which the outer catch turns into a null result.
	   		oauthAccessToken=json.getString("access_token");

        } catch (Exception ex) {
			log.error(" RP_IDP_USER_ACCESS_TOKEN_ERROR ", ex);
        }
        return oauthAccessToken;

    }

    /**
     * A ticket whose cache entry names a proxy is itself a proxy ticket, and deriving another
     * proxy from it is refused.
     */
    @Override
    public synchronized Map<String, String> requestProxy(HttpServletRequest request, String ticket) {

        HashMap<String, String> response = new HashMap<String, String>();

        if ((ticket == null) || (null == oamticketstorage.get(ticket))) {
            response.put("error", "Ticket not supplied or invalid");
            return response;
        }

        TokenCache tokenCache = oamticketstorage.get(ticket);

        if (tokenCache.getProxy() != null) {
            response.put("error", "Cannot create a proxy ticket from a proxy ticket");
            return response;
        }

        // A new ticket for the same user and access token, naming its source.
        String ticketId = UUID.randomUUID().toString();
        oamticketstorage.put(ticketId, new TokenCache(tokenCache.getUsername(), tokenCache.getToken(),
                ticket, TokenAuthority.TICKET_TIMEOUT));
        response.put("ticket", ticketId);
        response.put("sessionid", tokenCache.getToken());
        return response;

    }

    /**
     * On success returns username and sessionid, the stored access token; on failure returns an
     * error map.
     */
    @Override
    public synchronized Map<String, String> validateTicket(String ticket) {

        HashMap<String, String> response = new HashMap<String, String>();

        if ((ticket == null) ||(null == oamticketstorage.get(ticket))) {
            response.put("error", "Ticket not supplied or invalid " + ticket);
            return response;
        }

        TokenCache tokenCache = oamticketstorage.get(ticket);

        // A proxy ticket refers to its parent ticket id, so the check uses the parent's token and
        // username; only one level is followed.
        if (tokenCache.getProxy() != null) {
            tokenCache = oamticketstorage.get(tokenCache.getProxy());
        }

        // A token the IDCS user endpoint no longer accepts, or a parent ticket that is gone, means
        // the local ticket is removed, so later lookups fail fast without another remote call.
        if (tokenCache == null || !validateIDCSToken(tokenCache.getToken())) {
            // not logged in anymore
            oamticketstorage.remove(ticket);
            response.put("error", "User is not logged in");
            return response;
        }

        response.put("username", tokenCache.getUsername());
		response.put("sessionid", tokenCache.getToken());
        return response;

    }

	/**
	 * Treats a token as valid only if a bearer GET to the validation URL returns JSON with both
	 * "id" and "userName"; a missing key, a non-JSON body or a network error all land in the catch
	 * and give false.
	 */
	private boolean validateIDCSToken(String token){
		log.debug("IDCSClient:validateIDCSToken");
		boolean valid=true;
		String resURL=null, result=null;
		try {
			resURL= getTokenValidationUrl()+"?access_token="+token;
			Map<String,String> requestOptions = new HashMap<>();
			requestOptions.put("Authorization", "Bearer " + token);
			requestOptions.put("Content-Type", "application/scim+json");
			requestOptions.put("Accept", "*/*");
			IDCSResponse httpResponse=execHttpRequest(resURL,"GET",requestOptions,null);
			result = httpResponse.getResponseBodyAsString("UTF-8");
			JSONObject json = new JSONObject(result);
			String userId=json.getString("id");
			String username=json.getString("userName");
			log.debug("Response  "+json);
			log.debug("id "+userId);
			log.debug("userName "+username);
			if(userId ==null || username ==null)
				valid =false;
			
			
		} catch (Exception ex) {
			log.error("IDCSClient getting resource exception: ",ex);
			valid =false;
		
		}

		return valid;
		
	}

    /**
     * Removal is local to the ticket cache; the response reports success once the entry is gone.
     */
    @Override
    public synchronized Map<String, String> invalidateTicket(String ticket) throws Exception {

        HashMap<String, String> response = new HashMap<String, String>();

        if ((ticket == null) || (null == oamticketstorage.get(ticket))) {
            response.put("error", "Ticket not supplied or invalid");
            return response;
        }

        oamticketstorage.remove(ticket);

        response.put("success", "User is logged off from OAM");
        return response;

    }

	/**
	 * Posts the token to the revoke endpoint with the same Basic client credentials as the token
	 * request, and rethrows any failure wrapped in a new Exception.
	 */
	private void invalidatedIDCSToken(String token) throws Exception  {


		try {
			String authURL =getInValidationUrl();
			String postBody="token="+token;
			Map<String,String> requestOptions = new HashMap<>();
			requestOptions.put("Accept", "*/*");
			String authzHdrVal=config.getClientId()+":"+ config.getClientSecret();				
			requestOptions.put("Authorization", "Basic " + Base64.getEncoder().encodeToString( authzHdrVal.getBytes("UTF-8") ) );
			requestOptions.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			IDCSResponse httpResponse=execHttpRequest(authURL,"POST",requestOptions,postBody);
			log.debug("IDCSClient get accessToken status: "+httpResponse.getStatus());
			String result = httpResponse.getResponseBodyAsString("UTF-8");
			log.debug("IDCSClient accessToken result: "+result);
			JSONObject json = new JSONObject(result);
			log.debug("IDCSClient Response  "+json);
			log.debug("IDCSClient STATUS "+json.getString("status"));
			 
		} catch (Exception ex) {
		   log.error("IDCSClient .RP_IDP_USER_ACCESS_TOKEN_ERROR", ex);
	       throw new Exception(ex);		   
		}
		
	}
   
    /**
     * Base URL plus the configured token endpoint or the default, e.g. base B with no override
     * gives "B/oauth2/v1/token"; a missing base URL is logged and gives null.
     */
    private String getTokenUrl() {
        if (config.getIdcsUrl()==null) {
            log.error(" IDCS server url is missing in configuration, Please check oamtoken.xml");
            return null;
        } else {

            StringBuilder url = new StringBuilder(config.getIdcsUrl());
            if (config.getTokenEndpoint() == null) {
 				url.append(TOKEN_SERVICE_ENDPOINT);
 			} else {
 				url.append(config.getTokenEndpoint());
 			}
            return url.toString();
        }
    }

    /**
     * Same scheme as getTokenUrl, with the Me path as the default.
     */
    private String getTokenValidationUrl() {
		if (config.getIdcsUrl()==null) {
            log.error(" IDCS server url is missing in configuration, Please check oamtoken.xml");
            return null;
        } else {

			StringBuilder url = new StringBuilder(config.getIdcsUrl());
			if (config.getValidateTokenEndpoint() == null) {
				url.append(ME_SERVICE_ENDPOINT);
			 } else {
				url.append(config.getValidateTokenEndpoint());  
			  }
			  return url.toString();
		 }
    }
    /**
     * Same scheme as getTokenUrl, with the revoke path as the default.
     */
    private String getInValidationUrl() {

		if (config.getIdcsUrl()==null) {
            log.error(" IDCS server url is missing in configuration, Please check oamtoken.xml");
            return null;
        } else {

			   StringBuilder url = new StringBuilder(config.getIdcsUrl());
			   if (config.getRevokeTokenEndpoint() == null ) {
				   url.append(TOKEN_REVOKE_SERVICE_ENDPOINT);  
			    } else {
				   url.append(config.getRevokeTokenEndpoint());
				}
			    return url.toString();		

		}
    }

	/**
	 * Adapts argument order for HttpUtil.doHttpRequest, which takes the body before the headers,
	 * and adds the class-wide proxy settings.
	 */
	private static IDCSResponse execHttpRequest(String url, String method, Map<String, String> requestOptions,String httpData ) throws Exception {
		return HttpUtil.doHttpRequest(url, method, httpData, requestOptions, HAS_PROXY, PROXY_HOST, PROXY_PORT);
	}	

}
