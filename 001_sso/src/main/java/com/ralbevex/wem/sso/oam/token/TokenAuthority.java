/*
 * Serves single sign-on ticket calls that arrive as one encoded "payload" parameter. Each call
 * asks the servlet to issue a ticket for a user, derive another ticket from an existing one,
 * resolve a ticket back to its username and session token, or drop a ticket and log its session
 * off. When the configuration enables IDCS, each action goes to an IClient: RHSSOClient or
 * IDCSClient, picked by the "client" setting. Otherwise the action runs against one OAM
 * AccessClient held in static fields and guarded by the static lock synchro. Issued tickets are
 * random UUIDs mapped to TokenCache entries in the OAMTokenStorage singleton, and every OAM path
 * calls getAccessClient first because cleanUp or destroy may have cleared the client.
 */
package com.ralbevex.wem.sso.oam.token;

import com.ralbevex.security.common.RemotePost;
import com.ralbevex.wem.sso.client.IClient;
import com.ralbevex.wem.sso.idcs.token.IDCSClient;
import com.ralbevex.wem.sso.rhsso.token.RHSSOClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.security.am.asdk.AccessClient;
import oracle.security.am.asdk.AccessException;
import oracle.security.am.asdk.AuthenticationScheme;
import oracle.security.am.asdk.ResourceRequest;
import oracle.security.am.asdk.UserSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 *
 * TokenAuthority: The SSO client to OAM Agent through Java OAM Agent SDK
 *
 *
 */
public  class TokenAuthority extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(TokenAuthority.class);

	/**
	 * Read from the "configuration" bean of oamtoken.xml in the constructor; every choice between
	 * the OAM and IDCS paths reads it.
	 */
	private TokenConfig configBean = null;
	/**
	 * Oblix path handed to AccessClient.createDefaultInstance; it may be null, which the
	 * constructor only reports when IDCS is off.
	 */
	private String configLocation = null;

	/**
	 * Static lock shared by all instances, so creating, timing out and shutting down the single
	 * static accessClient never overlap.
	 */
	private static Object synchro = new Object();
	/**
	 * Stays null until getAccessClient builds it, and cleanUp or freeAccessClient set it back to
	 * null so the next call rebuilds it.
	 */
	private static AccessClient accessClient = null;
	/**
	 * Set only in the constructor when IDCS is enabled; while it is null, doPost falls back to the
	 * local OAM methods.
	 */
	private static IClient idcsClient = null;

	/**
	 * Builds the OAM client before the first request arrives; a failure is swallowed here, and the
	 * next request that calls getAccessClient simply tries again.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			getAccessClient(); // init access client before any request come in.
		} catch (Exception ex) {
		}
	}

	/**
	 * Maps ticket id to TokenCache, taken from OAMTokenStorage.getInstance(); requestTicket and
	 * requestProxy add to it, and the other OAM methods read and remove from it.
	 */
	private OAMTokenStorage oamticketstorage = null;

	/**
	 * Created as a daemon timer (argument true) so it never keeps the JVM alive; destroy cancels
	 * it.
	 */
	private Timer timer;
	/**
	 * Set when the client is created; cleanUp compares it with the clock to decide whether
	 * CLEANUP_INTERVAL has passed.
	 */
	private long lastAccess = 0; // timer tick time since last used agent.
	private final static int CLEANUP_INTERVAL = 60 * 1000; // one minute
	/**
	 * Lifetime in milliseconds given to each new TokenCache, here 15 * 60 * 1000 = 900000. It is
	 * public and not final, so a change affects only tickets made afterwards.
	 */
	public static int TICKET_TIMEOUT = 15 * 60 * 1000; // 15 minutes
	private static final String WEBINF = "WEB-INF";

	/**
	 * Reads the Spring context on every construction, so a missing or broken oamtoken.xml fails
	 * servlet creation before init runs; idcsClient is static, so a later instance replaces it.
	 */
	public TokenAuthority() {
		ApplicationContext context = new ClassPathXmlApplicationContext("oamtoken.xml");
		configBean = (TokenConfig) context.getBean("configuration");
		configLocation = configBean.getOblixPath();
		// Only the OAM path needs the oblix path; with IDCS enabled, a null path is expected and
		// is not reported.
		if(configLocation==null&&!configBean.isEnableIdcs()){
			log.error("Unable read oamtoken.xml or the oblix path is not specified in the oamtoken.xml");
		}
		timer = new Timer(true);
		timer.schedule(new AccessClientTimerTask(this), CLEANUP_INTERVAL, CLEANUP_INTERVAL);
		log.info("Oracle WebCenter Sites REST TokenAuthority created.");
		log.info("Oracle TokenAuthority configLocation: " + this.configLocation);
		if (!configBean.isLoginValidator()) {
			log.warn("LoginValidator has been turned off for ticket validation.");
		}
		this.oamticketstorage = OAMTokenStorage.getInstance();
		if (null != this.oamticketstorage) {
			log.info("oamticketstorage is initialized");
		}
		if (configBean.isEnableIdcs()) {
			log.info("IDCS client is initialized ");
			// The value "rhsso" matches in any letter case; any other value, including null,
			// selects IDCSClient.
			if("rhsso".equalsIgnoreCase(configBean.getClient())) {
				idcsClient = new RHSSOClient(configBean,oamticketstorage);        
			} else {
				idcsClient = new IDCSClient(configBean,oamticketstorage);
			}				       
		}

	}

	/**
	 * special trace
	 */
	private void trace(String msg) {
		// Console output and trace-level logging are checked independently, so one message can
		// appear in both places.
		if (configBean.isTraceConsole()) {
			System.out.println(msg);
		}
		if (log.isTraceEnabled()) { // explicitly "trace"
			log.trace(msg);
		}
	}

	/**
	 * Get or initialize the shared AccessClient (initialization runs inside
	 * a synchronized block)
	 *
	 * @throws Exception
	 *             if AccessClient could not be created for any failure reason
	 */
	private void getAccessClient() throws Exception {
		// Does nothing when a client already exists or IDCS is enabled; with IDCS on, the OAM
		// client is never built.
		if (accessClient == null && !configBean.isEnableIdcs()) { // initialize
																	// client
			synchronized (synchro) {
				log.debug(" Found jsp-config.xml path as -Doracle.security.jps.config "
						+ System.getProperty("oracle.security.jps.config"));
				// Only "10G" or "11G" are accepted, in any case; any other value raises an
				// Exception that is logged below and rethrown.
				String compatibilityMode = configBean.getCompatibilityMode();
				log.debug(" Trying to initialize the AccessAgent " + compatibilityMode);
				try {
					if (compatibilityMode.equalsIgnoreCase("10G")) {
						accessClient = AccessClient.createDefaultInstance(configLocation,
								AccessClient.CompatibilityMode.OAM_10G);
					} else if (compatibilityMode.equalsIgnoreCase("11G")) {
						accessClient = AccessClient.createDefaultInstance(configLocation,
								AccessClient.CompatibilityMode.OAM_11G);
					} else
						throw new Exception("Unsupported compatibilityMode=" + compatibilityMode
								+ " for this version.");
				} catch (Exception e) {
					// Rethrown after logging: init swallows it, while doPost's catch turns it into
					// an "error" entry in the reply.
					log.error("Unable to create instance of OAM Access Agent: " + e);
					throw e;
				}
				// Stamped only at creation, not on each use, so cleanUp measures the client's age
				// since it was built.
				lastAccess = System.currentTimeMillis(); // set time for cleanup
															// timer, must
															// create before
															// cleanup.
				trace("Created instance accessClient=" + accessClient);
				// debug properties ...
				log.info("AccessAgent has been initialized from "
						+ AccessClient.getSDKVersion() + ", NAPVersion("
						+ AccessClient.getNAPVersion() + ")"
						+ ", compatibilityMode=" + compatibilityMode);
				// The diagnostic tables are only traced and never affect logic; each one may be
				// null.
				Hashtable info = accessClient.getClientDiagnosticInfo();
				if (info != null)
					trace("ClientDiagnosticInfo=" + info.toString());
				info = accessClient.getServerDiagnosticInfo();
				if (info != null)
					trace("ServerDiagnosticInfo=" + info.toString());
				info = accessClient.getDirectoryDiagnosticInfo();
				if (info != null)
					trace("DirectoryDiagnosticInfo=" + info.toString());
				info = accessClient.getConfigurations();
				if (info != null)
					trace("Configurations=" + info.toString());
			} // synchronized
		} // if access
	} // getAccessClient

	/**
	 * cleanUp: shutdown the unused accessClient.
	 *
	 */
	private void cleanUp() {
		// free unused accessClient
		synchronized (synchro) {
			// The times are milliseconds. If the client was created at t=0, a tick at t=60000
			// keeps it (60000 < 60000 is false), and a tick at t=60001 shuts it down.
			if (accessClient != null && (lastAccess + CLEANUP_INTERVAL) < System.currentTimeMillis()) {
				if (accessClient.isInitialized()) {
					accessClient.shutdown();
					trace("cleanUp: accessClient=" + accessClient + " has been shutdown");
				}
				// Cleared even when the client was not initialized, so the next getAccessClient
				// always builds a fresh instance.
				accessClient = null;
			} // !=null
		} // synch
	} // cleanUp

	/**
	 * Timer task that shuts down an idle AccessClient.
	 *
	 *
	 */
	public final class AccessClientTimerTask extends TimerTask {
		/**
		 * Holds the outer servlet so that run can reach its private cleanUp.
		 */
		private final TokenAuthority tokenAuthority;

		public AccessClientTimerTask(TokenAuthority tokenAuthority) {
			this.tokenAuthority = tokenAuthority;
		}

		@Override
		public void run() {
			tokenAuthority.cleanUp();
		}

	} // AccessClientTimerTask

	/**
	 * free all not be used accessClient instance.
	 */
	private void freeAccessClient() {
		// free all not be used accessClient
		synchronized (synchro) {
			// Same steps as cleanUp, but without the idle-time check.
			if (accessClient != null) {
				if (accessClient.isInitialized()) {
					trace("Shutdown AccessClient=" + accessClient);
					accessClient.shutdown();
				}
				accessClient = null;
			} // !=null
		} // synch
	}

	/**
	 * Cancels the timer so no further cleanup ticks run, then shuts the client down; because
	 * accessClient is static, this affects every instance.
	 */
	public void destroy() {
		if (timer != null)
			timer.cancel(); // shutdown timer
		log.info("WebCenter Sites REST TokenAuthority destroyed");
		freeAccessClient();
	}

	/**
	 * Returns blank or null input unchanged. Otherwise it normalises separators and can append
	 * one: on Windows, ("a/b", true) becomes "a\b\".
	 */
	@SuppressWarnings("unused")
	private String getCorrectedDir(String dir, boolean endWithSeperator) {
		if (StringUtils.isNotBlank(dir)) {
			dir = this.osSafeSpec(dir);
			if (endWithSeperator && !dir.endsWith(File.separator))
				dir = dir + File.separator;
		}
		return dir;
	}

	/**
	 * Both slash kinds map to the platform separator, so on Unix "x\y/z" becomes "x/y/z".
	 */
	private String osSafeSpec(String s) {
		s = s.replace('\\', File.separatorChar);
		s = s.replace('/', File.separatorChar);
		return s;
	}

	/**
	 * doPost
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// All fields come decoded from the single "payload" parameter; a missing action gets a
		// bare status 500 with no body.
		String payload = request.getParameter("payload");
		Map<String, String> input = RemotePost.decode(payload);
		String action = input.get("action");
		if (action == null) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return; // invalid call
		}
		String username = input.get("username");
		char[] password = null;
		// Only the password is URL-decoded here, into a char array that requestTicket blanks after
		// use; username and service are decoded later.
		if (input.get("password") != null)
			password = URLDecoder.decode(input.get("password"), "UTF-8").toCharArray();
		String service = input.get("service");
		String ticket = input.get("ticket");
		Map<String, String> result = new HashMap<String, String>();
		try {
			if (action.equalsIgnoreCase("request")) {
				// Each action goes to idcsClient when IDCS is on and that client exists, or else
				// to the local method of the same name. Any exception becomes an "error" entry
				// rather than an HTTP error, so the caller always receives an encoded map.
				if (configBean.isEnableIdcs() && idcsClient != null)
					result = idcsClient.requestTicket(username, password, service);
				 else 
					result = requestTicket(username, password, service);
			} else if (action.equalsIgnoreCase("proxyrequest")) {
				if (configBean.isEnableIdcs() && idcsClient != null) 
					result = idcsClient.requestProxy(request, ticket);
				 else 
					result = requestProxy(request, ticket);
			} else if (action.equalsIgnoreCase("validate")) {
				if (configBean.isEnableIdcs() && idcsClient != null) 
					result = idcsClient.validateTicket(ticket);
				 else 
					result = validateTicket(ticket);
			} else if (action.equalsIgnoreCase("invalidate")) {
				if (configBean.isEnableIdcs() && idcsClient != null) 
					result = idcsClient.invalidateTicket(ticket);
				 else 
					result = invalidateTicket(ticket);
			} else {
				result.put("error", "Failed: unrecognized action code=" + action);
			}
		} catch (Exception oe) {
			result.put("error", "Exception occurred:" + oe);
		}
		// remove password form Map OBJ.
		input.put("password", "<hidden password value>");
		// The password in input was masked just above; input is not used after this trace.
		trace("TokenAuthority Request:  " + input.toString());
		// keep the session token out of the trace output
		Map<String, String> tracedResult = new HashMap<String, String>(result);
		if (tracedResult.containsKey("sessionid"))
			tracedResult.put("sessionid", "<hidden sessionid value>");
		trace("TokenAuthority response: " + tracedResult.toString());
		// create response payload
		String output = RemotePost.encode(result);
		ServletOutputStream stream = response.getOutputStream();
		stream.print(output);
		stream.close();
	}

	/**
	 * requestTicket: authenticate the user and create the ticket
	 * @param username user name
	 * @param password user password
	 * @param service the url name of interested resource
	 * @return Map<String,String> instance
	 */
	private synchronized Map<String, String> requestTicket(String username, char[] password,
			String service) throws Exception {
		// Any missing argument yields an error map instead of an exception; the method is
		// synchronized, so ticket calls on one instance run one at a time.
		HashMap<String, String> response = new HashMap<String, String>();
		if (username == null || password == null || service == null) {
			response.put("error", "Missing username, password, or service url");
			return response;
		}
		// decoding service environment
		service = URLDecoder.decode(service, "UTF-8");
		username = URLDecoder.decode(username, "UTF-8");
		// Can throw when the client cannot be built; doPost reports that as an error.
		getAccessClient();
		String sessionToken = null;
		// first authenticate to see if this is a valid user
		try {
			sessionToken = authenticateResource(username, password, service);
			Arrays.fill(password, ' ');
		} catch (Exception authne) {
			response.put("error", authne.toString());
			Arrays.fill(password, ' ');
			return response;
		}
		// create a new ticket id and associate the session to it
		if (sessionToken != null && isSessionLoggedIn(sessionToken)) {
			// The ticket id is a random UUID unrelated to the session token; the reply carries
			// both values.
			String ticketId = UUID.randomUUID().toString();
			this.oamticketstorage.put(ticketId, new TokenCache(username, sessionToken,
					TokenAuthority.TICKET_TIMEOUT));
			response.put("ticket", ticketId);
			response.put("sessionid", sessionToken);
			return response;
		}
		response.put("error", "Username=" + username + " is not logged in");
		return response;
	}

	/**
	 * requestProxy: create proxy ticket
	 */
	private synchronized Map<String, String> requestProxy(HttpServletRequest request, String ticket)
			throws Exception, IOException {
		HashMap<String, String> response = new HashMap<String, String>();
		// A null ticket or one unknown to storage gives an error map before anything else is
		// checked.
		if (ticket == null || null ==this.oamticketstorage.get(ticket)) {
			response.put("error", "Ticket not supplied or invalid");
			return response;
		}
		TokenCache tokenCache = this.oamticketstorage.get(ticket);
		// Entries carrying a proxy value count as derived tickets and cannot be used as a source.
		if (tokenCache.getProxy() != null) {
			response.put("error", "Cannot create a proxy ticket from a proxy ticket");
			return response;
		}
		getAccessClient();
		// make sure the session is still logged in before creating a proxy
		// ticket
		if (!isSessionLoggedIn(tokenCache.getToken())) { // remove from cache
			this.oamticketstorage.remove(ticket);
			response.put("error", "User is not logged in");
			return response;
		} // session not logged in
		// session is still alive create a new ticket for the same session
		String ticketId = UUID.randomUUID().toString();
		// The new ticket shares the source's username and session token, names its source and
		// gets a fresh TICKET_TIMEOUT.
		this.oamticketstorage.put(ticketId, new TokenCache(tokenCache.getUsername(),
				tokenCache.getToken(), ticket, TokenAuthority.TICKET_TIMEOUT));

		response.put("ticket", ticketId);
		response.put("sessionid", tokenCache.getToken());

		return response;
	}

	/**
	 * validateTicket: validates a ticket CAS provides an option for the CAS
	 * server to create proxy tickets. In this case the OAM Agent just tracks
	 * whether a ticket has been created from another ticket, and allows for the
	 * retrieval of the parent ticket when required. There are no functional
	 * differences between the 2 types of tickets apart from this linkage
	 * function.
	 */
	private synchronized Map<String, String> validateTicket(String ticket) throws Exception,
			IOException {
		HashMap<String, String> response = new HashMap<String, String>();
		if (ticket == null || null == this.oamticketstorage.get(ticket)) {
			response.put("error", "Ticket not supplied or invalid " + ticket);
			return response;
		}
		TokenCache tokenCache = this.oamticketstorage.get(ticket); // ticket
																// ==> session
		if (tokenCache.getProxy() != null) { // proxy ticket
			tokenCache = this.oamticketstorage.get(tokenCache.getProxy());
		}
		// confirm that the session is still available (that the session has not
		// yet timeout)
		getAccessClient();
		if (tokenCache == null || !isSessionLoggedIn(tokenCache.getToken())) { // remove from cache
			// Only the ticket passed in is removed, not the parent entry read above.
			this.oamticketstorage.remove(ticket); // ticket cache
			response.put("error", "User is not logged in");
			return response;
		} // session not logged in
		// session is confirmed! Let's respond.
		response.put("username", tokenCache.getUsername());
		response.put("sessionid", tokenCache.getToken());
		return response;
	}

	/**
	 * invalidateTicket: invalidate the user's ticket from cache and also
	 * logged off the user from OAM server.
	 */
	private synchronized Map<String, String> invalidateTicket(String ticket) throws Exception,
			IOException {
		HashMap<String, String> response = new HashMap<String, String>();
		if (ticket == null || null == this.oamticketstorage.get(ticket)) {
			response.put("error", "Ticket not supplied or invalid");
			return response;
		}
		TokenCache session = this.oamticketstorage.get(ticket); // ticket
																// =>
																// session
		this.oamticketstorage.remove(ticket);
		// The ticket was already removed above, so it is gone even if the check below throws; for
		// a derived ticket, only that ticket is dropped and the shared session stays logged in.
		if (session.getProxy() == null) { // original login, not from proxy
			getAccessClient();
			// confirm that the session is still available
			if (!isSessionLoggedIn(session.getToken())) {
				// Reaches doPost as an "error" reply, although the ticket is already removed from
				// storage.
				throw new Exception("User is not logged in");
			}
			// invalidate session
			logoffUserSession(session.getToken());
		}
		// Sent for derived tickets too; a failed logoff throws before this.
		response.put("success", "User is logged off from OAM");
		return response;
	}

	/**
	 * authenticateResource: Create session token from resouces name uri
	 */
	private String authenticateResource(String username, char[] password, String resourceName)
			throws Exception {
		// Does not build the client itself; requestTicket calls getAccessClient before calling
		// this.
		if (accessClient == null)
			throw new AccessException("There is no OAM Agent initialized.");
		String scheme = new URI(resourceName).getScheme(); // http
		String operation = "GET";

		String resource = resourceName.substring(scheme.length() + 1);// skip
																		// ":"
		String hostIdentifier = "http";
		ResourceRequest resourceRequest = new ResourceRequest(hostIdentifier, resource, operation);
		// Rejects a resource that is not protected, since there is no policy to authenticate the
		// user against.
		if (!resourceRequest.isProtected()) {
			throw new AccessException("resource is not protected");
		}
		AuthenticationScheme authnScheme = new AuthenticationScheme(resourceRequest);
		// A non-form scheme is only logged at debug level, and authentication continues.
		if (!authnScheme.isForm()) {
			String authError = "Policy is NOT Form Authentication Scheme, Resource: " + resourceName;
			log.debug("Looking to login for not protected resource Check OAM " + authError);
		}
		// if resource protected, user shall be logged in or attempt
		// authenticate to see if the user valid.
		Hashtable<String, String> creds = new Hashtable<String, String>();
		creds.put("userid", username);
		creds.put("password", new String(password));
		// create UserSession or attepmt to authenticate
		UserSession userSession = new UserSession(resourceRequest, creds);
		// The login status is checked before authorization so the two failures carry different
		// messages; requestTicket puts either one into "error".
		if (userSession.getStatus() != UserSession.LOGGEDIN) {
			throw new AccessException("user is not logged in");
		}
		if (!userSession.isAuthorized(resourceRequest)) {
			throw new AccessException("user is logged in but not authorized");
		}
		return userSession.getSessionToken();
	}

	/**
	 * Check if specified session is logged in oblix server. If "LoginValidator"
	 * is turned off, will always return true
	 *
	 */
	private boolean isSessionLoggedIn(String sessionToken) {
		// Any exception while reading the session counts as logged out.
		boolean result = true; // returned as-is when LoginValidator is off.
		if (configBean.isLoginValidator()) {
			try {
				UserSession userSession = new UserSession(sessionToken);
				result = (userSession.getStatus() == UserSession.LOGGEDIN);
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * logoff user session
	 *
	 */
	private boolean logoffUserSession(String sessionToken) throws Exception {
		// The result reflects the status check made before logoff, and invalidateTicket ignores
		// it; a failure is rethrown, so invalidateTicket replies with an error.
		boolean result = false;
		try {
			UserSession userSession = new UserSession(sessionToken);
			result = (userSession.getStatus() == UserSession.LOGGEDIN);
			if (result) {
				userSession.logoff();
			}
		} catch (Exception e) {
			throw new Exception("Logoff failed: " + e, e);
		}
		return result;
	}
}  // END class TokenAuthority
