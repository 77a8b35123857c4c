package com.ralbevex.wem.sso.oam.filter;

import com.ralbevex.security.common.SecurityBasis;
import com.ralbevex.security.common.SecurityCrypto;
import com.ralbevex.security.common.SecurityKeys;
import com.ralbevex.wem.sso.SSOAssertionHolder;
import com.ralbevex.wem.sso.SSOConfig;
import com.ralbevex.wem.sso.SSOException;
import com.ralbevex.wem.sso.SSOHandler;
import com.ralbevex.wem.sso.common.XMLSecurityHelper;
import com.ralbevex.wem.sso.oam.IdentityResolver;
import com.ralbevex.wem.sso.oam.OAMAssertion;
import com.ralbevex.wem.sso.oam.OAMPrincipal;
import com.ralbevex.wem.sso.oam.OAMProvider;
import com.ralbevex.wem.sso.oam.conf.OAMConfig;
import com.ralbevex.wem.sso.oam.filter.util.RequestMatcher;
import com.ralbevex.wem.sso.oam.listener.OAMListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAMFilter implements Filter {
	private static Log log = LogFactory.getLog(OAMFilter.class);

	private SSOConfig config;
	private OAMProvider provider;
	private SSOHandler ssoHandler;
	private IdentityResolver identityResolver;
	private boolean trustConfigured = false;
	private boolean replicatedLogin = false;
	private RequestMatcher protectedURLMatcher;
	private RequestMatcher protectedStatelessURLMatcher;
	private MultiTicketStorage mtStorage;
	private Timer timer;

	private static final String SESSION_ASSERTION_PARAM = "assertion";
	private static final String REST_USER = "FATGATE_REST_USER";
	private static final String OM_USER = "OAM_REMOTE_USER";
	private static final String OM_IDASS = "OAM_IDENTITY_ASSERTION";
	private static final String OM_OAMID = "OAM_ID";

	public static final String ASSERTION_MULTITICKET_PARAM = "multiticket";

	public static final String _DN_ATTRIBUTE_KEY = "distinguishedName";
	public static final String _DISPLAYNAME_ATTRIBUTE_KEY = "displayName";
	public static final String _EMAIL_ATTRIBUTE_KEY = "email";

	private static final int CLEANUP_INTERVAL = 1000 * 10;

	@Override
	public final void init(FilterConfig filterconfig) throws ServletException {
		try {
			if (log.isDebugEnabled())
				log.debug("Initializing WEM-SSO OAM Filter");

			if (null == config.getTicketUrl())
				throw new SSOException("ticketUrl is a required parameter");
			if (identityResolver == null)
				throw new SSOException(
						"IdentityResolver (oamIdentity bean) was not provided");
			protectedURLMatcher = new RequestMatcher(
					config.getProtectedMappingIncludes(),
					config.getProtectedMappingExcludes());
			protectedStatelessURLMatcher = new RequestMatcher(
					config.getProtectedMappingStatelessIncludes(),
					config.getProtectedMappingExcludes());
			timer = new Timer(true);
			mtStorage = new MultiTicketStorage();
			TimerTask mtTimerTask = new MultiTicketCleanUpTimerTask(mtStorage);
			timer.schedule(mtTimerTask, CLEANUP_INTERVAL, CLEANUP_INTERVAL);

			// Now see if we need to decrypt the database settings in the config
			XMLSecurityHelper secure = new XMLSecurityHelper();

			ServletContext sc = filterconfig.getServletContext();
			final String realPath = sc.getRealPath("/WEB-INF/classes");
			secure.setBasePath(realPath + "/");

			OAMConfig oamc = (OAMConfig) config;

			String dbUsername = oamc.getDbUsername();
			String dbPassword = oamc.getDbPassword();
			// Check to see if we need to update the config files with
			// encrypted values
			boolean configLoaded = false;
			if ((!secure.isEncrypted(dbUsername))
					|| (!secure.isEncrypted(dbPassword))) {
				configLoaded = secure.loadConfiguration("SSOConfig.xml");
			}
			if (secure.isEncrypted(dbUsername)) {
				oamc.setDbUsername(secure.decrypt(dbUsername));
			} else {
				secure.substitute("dbusername", secure.encrypt(dbUsername));
			}
			if (secure.isEncrypted(dbPassword)) {
				oamc.setDbPassword(secure.decrypt(dbPassword));
			} else {
				secure.substitute("dbpassword", secure.encrypt(dbPassword));
			}
			if (configLoaded)
				secure.saveConfiguration();
		} catch (Exception ex) {
			log.error("Error during WEM-SSO OAM Filter initialization", ex);
			throw new ServletException(ex);
		}
	}

	@Override
	public final void destroy() {
		if (timer != null)
			timer.cancel();
	}

	private boolean isLogger() {
		return log.isTraceEnabled();
	}

	private void doLogger(final String text) {
		if (log.isTraceEnabled())
			log.trace(text);
	}

	/**
	 * Implementation of the doFilter() method to accept or deny the user access
	 * based upon the remote user name and the presence of an OAM assertion
	 * header. We do not do a full tracking of the protected resouces, but only
	 * validate the remote user and assertion.
	 * 
	 * @param request
	 *            The HTTP Request
	 * @param response
	 *            The HTTP Response
	 * @param filterChain
	 *            The FilterChain with the list of Filters
	 * @throws IOException
	 *             Thrown by the target
	 * @throws ServletException
	 *             Thrown by the target
	 */
	@SuppressWarnings("unchecked")
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		httpRequest.setCharacterEncoding("UTF-8");

		final String policy = getRH(httpRequest, "FATGATE_POLICY");
		String remoteName = utfDecoding(getRH(httpRequest, OM_USER));
		final String idAssertion = getRH(httpRequest, OM_IDASS);
		final String sTicket = getQP(httpRequest, "ticket");
		final String mTicket = getQP(httpRequest,
				ASSERTION_MULTITICKET_PARAM);
		final String ticket = (mTicket != null ? mTicket : sTicket);
		String oamIdentity = "n/a";
		boolean restAssertion = false;
		OAMAssertion assertion = null;

		// Clear out any assertion in the holder, just in case
		SSOAssertionHolder.set(null);

		// If we were not used as part of OAM we need to look at the rest user
		// header
		if (remoteName == null) {
			remoteName = utfDecoding(getRH(httpRequest, REST_USER));
		}

		// First lets see if we have a full or stateless request since this will
		// determine so many other things
		final boolean isStateful = protectedURLMatcher.match(request);
		final boolean isStateless = protectedStatelessURLMatcher
				.match(request);

		// Note: for HttpSession, we never create one if isStateful is false
		HttpSession httpSession = httpRequest.getSession(isStateful);
		if (isLogger())
			doLogger("------------ doFilter [isStateful=" + isStateful
					+ ", isStateless=" + isStateless + "] --------");

		// No service for now, so just use the incoming URL
		String service = httpRequest.getRequestURL().toString();
		if (httpRequest.getQueryString() != null)
			service += "?" + httpRequest.getQueryString();
		String message = "Incoming URL=" + service;

		if (isLogger())
			doLogger(message);
		if (httpSession != null && isLogger())
			doLogger("SessionID=" + httpSession.getId());

		if (replicatedLogin && httpRequest.getMethod().equals("POST")
				&& httpRequest.getParameter("remoteLogin") != null) {
			if (isLogger())
				doLogger("Received remoteLoginPOST");

			SecurityCrypto crypto = SecurityBasis.getInstance()
					.getSecurityCrypto();
			SecurityKeys keys = SecurityBasis.getInstance()
					.getGeneralSecurityKeys();

			String sString = httpRequest.getParameter("remoteLogin");
			if (crypto.isEncrypted(sString)) {
				ObjectInputStream objectInput = null;
				try {
					String dString = crypto.decrypt(sString,
							keys.getPrivateKey());
					byte[] byteBuffer = crypto.toHex(dString);
					objectInput = new ObjectInputStream(new ByteArrayInputStream(
							byteBuffer));
					assertion = (OAMAssertion) objectInput.readObject();
					objectInput.close();

					// We had already called httpRequest.getSession() so we
					// should not get back null here, unless we
					// are forcing stateless
					if (httpSession == null)
						httpSession = httpRequest.getSession(true);
					if (isLogger())
						doLogger("Setting replicated assertion for "
								+ assertion.getAttributes().toString());
					// Since we were passed our assertion we now have a user who
					// has logged into another vaulted server.
					// Session timeout in seconds
					int iTimeout = 15 * 60;
					final String timeout = (String) assertion.getPrincipal()
							.getAttribute("cs.timeout");
					if (timeout != null)
						iTimeout = Integer.parseInt(timeout);
					httpSession.setMaxInactiveInterval(iTimeout);
					httpSession.setAttribute(SESSION_ASSERTION_PARAM,
							assertion);
					httpResponse.setStatus(HttpServletResponse.SC_OK);
					// If we were sent an assertion that is all we do so we
					// always return.
					return;
				} catch (Exception ex) {
					if (isLogger())
						doLogger("remoteLoginPOST EXception: " + ex);
					if (objectInput != null) {
						try {
							objectInput.close();
						} catch (IOException ioe) {
						}
					}
					if (isLogger())
						doLogger("remoteLoginPOST rejecting request");
					httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
					// This is a local object passing POST, so no further
					// processing should be done.
					return;
				}
			}
		}

		/*
		 * If we are doing full state we need to check things like if the user
		 * name changed and also if the user is logging out.
		 */
		if (httpSession != null) {
			// Lets see if an assertion is in the session
			assertion = (OAMAssertion) httpSession
					.getAttribute(SESSION_ASSERTION_PARAM);
			if (remoteName != null && assertion != null) {
				// Before we can even continue we need to see if our user name
				// changed, and if so we need to invalidate the session
				if (!remoteName.equalsIgnoreCase("Anonymous")) {
					final String userid = (String) assertion.getPrincipal()
							.getAttribute("username");
					if (userid != null && !userid.equalsIgnoreCase(remoteName)) {
						if (isLogger())
							doLogger("User name is changing from " + userid
									+ " to " + remoteName
									+ " so invalidating session");
						httpSession.invalidate();
						httpSession = httpRequest.getSession(true);
						assertion = null;
					}
				}
			}
			// Now we can consider continuing forward since a valid assertion is
			// in the session
			if (null != assertion) {
				// If we have an assertion, let's check to see if we are logging
				// out and if so we clean up and return
				String requestUrl = httpRequest.getRequestURL().toString();
				String contextPath = httpRequest.getContextPath();
				if (requestUrl.endsWith(contextPath
						+ "/oam_logout_success")) {

					// If we have anything to do do it
					if (ssoHandler != null)
						ssoHandler.handleLogout(httpSession.getId());

					doLogger("OAM logout succeeded: SessionId="
							+ httpSession.getId() + " is invalidated");
					httpSession.invalidate();
					// Make sure we don't continue to filter chain
					return;
				}

				if (isLogger())
					doLogger("Assertion is already present in session ("
							+ assertion + "), letting user in. Request ["
							+ httpRequest.getRequestURL() + "] from "
							+ httpRequest.getRemoteAddr());

				SSOAssertionHolder.set(assertion);
				filterChain.doFilter(request, response);

				return;
			}
		}

		// Log the request headers for debugging
		if (isLogger() && httpRequest.getRequestURI() != null) {
			Enumeration<String> names = httpRequest.getHeaderNames();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				if (name.equalsIgnoreCase("cookie"))
					continue;
				String value = httpRequest.getHeader(name);
				doLogger("Header: " + name + ": " + value);
			}
		}

		// Let's grab the oamIdentity, which is our identity token
		Cookie[] cookies = httpRequest.getCookies();

		if (cookies != null) {
			for (int ii = 0; ii < cookies.length; ii++) {
				String name = cookies[ii].getName();
				String value = cookies[ii].getValue();
				if (isLogger())
					doLogger("Cookie: " + name);
				if (name.equalsIgnoreCase(OM_OAMID))
					oamIdentity = value;
			}
		}

		if (policy != null && policy.equalsIgnoreCase("unprotected")
				&& sTicket == null && mTicket == null) {
			if (isLogger())
				doLogger("Unprotected policy - letting user in");
			filterChain.doFilter(request, response);
			return;
		}

		// Check to see if we have a ticket, and if so deal with it and any
		// incoming multiticket parm
		if (ticket != null) {
			if (mTicket != null && !config.isProxyTickets()) {
				assertion = mtStorage.retrieve(mTicket);
				if (assertion != null) {
					// This multiticket assertion is found in storage, so let it
					// go by
					if (isLogger()) {
						doLogger("Multiticket Assertion is already present ("
								+ assertion + "), letting user in. Request ["
								+ httpRequest.getRequestURL() + "] from "
								+ httpRequest.getRemoteAddr());

					}
					SSOAssertionHolder.set(assertion);
					filterChain.doFilter(request, response);
					return;
				}
			}
			// Now run by the provider to validate
			try {
				assertion = (OAMAssertion) provider.validate(null, ticket, null);
				remoteName = (String) assertion.getPrincipal().getAttribute(
						"username");
				if (isLogger())
					doLogger("Stateless validation success: username=" + remoteName);
				restAssertion = true;

				// Deal with proxy tickets in a slightly different way
				// In this case we have no session available to save
				// anything so we just return response to the caller
				if (config.isProxyTickets()) {
					// This has an inside effect of making the assertion carry
					// the sTicket same as with proxy, which is
					// probably what we need
					assertion.setTicket(sTicket);
					if (mTicket != null)
						assertion.getAttributes().put(ASSERTION_MULTITICKET_PARAM,
								mTicket);
					SSOAssertionHolder.set(assertion);
					filterChain.doFilter(request, response);
					// Now if we have an sTicket then invalidate it if
					// proxyTickets is on
					if (config.isProxyTickets() && sTicket != null) {
						provider.invalidate(sTicket, null);
						if (isLogger())
							doLogger("ProxyTickets, Invalidating sTicket="
									+ sTicket);
					}
					return;
				} else {
					// See if we have an sTicket, and if so invalidate it
					if (sTicket != null) {
						provider.invalidate(sTicket, null);
						if (isLogger())
							doLogger("Not proxyTickets, Invalidating sTicket="
									+ sTicket);
					}
				}
			} catch (SSOException so) {
				if (isLogger())
					doLogger("Stateless ticket exception: " + so);

				// We want to tell the caller and fallout
				httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		}

		/*
		 * Now we need to check to see if we are good or if we want to fail.
		 * Some of this logic depends on whether we have OAM authentation
		 * plugged in to something else.
		 */
		if (trustConfigured) { // If Trust mode
			/*
			 * In this mode we only really want at least a remote name and then
			 * consider this good, even if we have no assertion.
			 */
			if (!restAssertion && remoteName == null) {
				// This handles the unprotected or misconfigured case
				if (isLogger())
					doLogger("No remote name, consider unprotected");
				filterChain.doFilter(request, response);
				return;
			}
		} else { // If No Trust mode
			/*
			 * Note: this means that true unprotected must be very clear. Even if
			 * we have a user name we need to have some overt assertion to go
			 * further
			 */
			if (!restAssertion && (remoteName == null || idAssertion == null)) {
				if (isLogger())
					doLogger("No remote name and no OAM assertion, consider unprotected");
				filterChain.doFilter(request, response);
				return;
			}
		}

		/*
		 * Jump to the extenal provider API to retrieve the credentials for this
		 * user. Note that we may not have the user in the database, because in
		 * cases where not all users are in CS.
		 */
		Map<String, Object> attributes = getCredentials(remoteName);

		if (attributes == null) {
			log.warn("Failed to get user credentials for " + remoteName
					+ " from database");
			httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
			httpResponse.getWriter().println(
					"Failed to map remote user " + remoteName
							+ " to CS credentials.");
			return;
		}

		if (isLogger()) {
			doLogger("User attributes: " + attributes.toString());
		}

		/*
		 * We will now take the information that we have from talking to our
		 * database and see if we need to save any of this into our session for
		 * further reference.
		 */

		// If stateful merge in any additional user attributes
		if (isStateful)
			mergeAttributes(httpRequest, attributes);

		// Principal is the user
		final OAMPrincipal principal = new OAMPrincipal(attributes);
		// Assertion is the handoff token and is used to signify a user has been
		// ackknowleged
		assertion = new OAMAssertion(principal);
		// Whichever identity cookie we came in with
		assertion.setTicket(oamIdentity);
		// Our httpSession may be null if not stateful (no isStateful in
		// getSession())
		if (httpSession != null) {
			/*
			 * Calculate the session expire time and set it - so when time comes
			 * a session will be destroyed. The timeout comes from the user's
			 * cs.timeout attribute, in seconds.
			 */
			final String timeout = (String) attributes
					.get("cs.timeout");
			int iTimeout = Integer.parseInt(timeout);
			if (isLogger()) {
				doLogger("Setting MaxInactiveInterval to " + iTimeout
						+ " seconds");
			}
			httpSession.setMaxInactiveInterval(iTimeout);
			httpSession.setAttribute(SESSION_ASSERTION_PARAM, assertion);
		}

		// Okay, this is a likely RestAssertion so lets take care of it now
		if (restAssertion) {
			if (mTicket != null) {
				// Make the multi ticket be a part of the assertion and save it
				// in local storage
				assertion.getAttributes().put(ASSERTION_MULTITICKET_PARAM,
						mTicket);
				assertion.setTicket(mTicket);
				mtStorage.save(mTicket, assertion);
			} else {
				// We have no multiticket so just put the sTicket in the assertion
				assertion.getAttributes().put("ticket",
						sTicket);
			}
			if (isLogger())
				doLogger("RestAssertion ticket=" + ticket + ", assertion="
						+ assertion);
		}
		/*
		 * If we have a session request listener we need to notify us at the
		 * end of the session.
		 */
		if (ticket != null && httpSession != null) {
			// Save the session in memory to make sure when the listener is
			// called later we can deal with things
			OAMListener.getSessionMapping().add(ticket, httpSession);
			assertion.setTicket(ticket);
			if (ssoHandler != null)
				ssoHandler.handleLogin(ticket, httpSession);
		}

		/*
		 * Just before we process the final chain we will see if
		 * replicatedLogin is on and if so we make sure that the servlet that has
		 * IdentityResolver injected as identityResolver is notified
		 */
		if (replicatedLogin) {
			if (isLogger())
				doLogger("Invoking transferAssertion: "
						+ assertion.getAttributes().toString());
			identityResolver.transferAssertion(assertion);
		}

		/*
		 * And finally we are done with all our proceesing and we just need to
		 * continue the filter chain on to the servlet executor
		 */
		if (isLogger())
			doLogger("Assertion creation is complete - assertion=" + assertion);
		SSOAssertionHolder.set(assertion);
		filterChain.doFilter(request, response);
	}

	// Get request header
	private String getRH(final HttpServletRequest r, final String n) {
		String h = r.getHeader(n);

		return ((h != null && h.equalsIgnoreCase("NOT_FOUND")) ? null : h);
	}

	// Get query parameter on URL
	private String getQP(final HttpServletRequest r, final String n) {
		final String p = r.getParameter(n);
		return ((p != null && p.length() > 0) ? p : null);
	}

	// Decodes a "=?UTF-8?B?...?=" encoded header value
	private String utfDecoding(String value) {
		final String utfPrefix = "=?UTF-8?B?";
		String result = value;
		if (result != null && result.toUpperCase().startsWith(utfPrefix)) {
			String basis = result.substring(utfPrefix.length());
			int index = basis.indexOf("?=");
			if (index != -1) {
				result = new String(Base64.decodeBase64(basis.substring(0,
						index)), StandardCharsets.UTF_8);
			}
		}
		return result;
	}

	/**
	 * @return the config
	 */
	public SSOConfig getConfig() {
		return config;
	}

	/**
	 * @param config
	 *            the config to set
	 */
	public void setConfig(SSOConfig config) {
		this.config = config;
	}

	public OAMProvider getProvider() {
		return provider;
	}

	public void setProvider(OAMProvider provider) {
		this.provider = provider;
	}

	/**
	 * @return the ssoHandler
	 */
	public SSOHandler getSsoHandler() {
		return ssoHandler;
	}

	/**
	 * @param ssoHandler
	 *            the ssoHandler to set
	 */
	public void setSsoHandler(SSOHandler ssoHandler) {
		this.ssoHandler = ssoHandler;
	}

	public IdentityResolver getIdentityResolver() {
		return identityResolver;
	}

	public void setIdentityResolver(IdentityResolver identityResolver) {
		this.identityResolver = identityResolver;
	}

	public void setTrustConfigured(boolean trustConfigured) {
		this.trustConfigured = trustConfigured;
	}

	/**
	 * @return the trustConfigured
	 */
	public boolean isTrustConfigured() {
		return trustConfigured;
	}

	public void setReplicatedLogin(boolean replicatedLogin) {
		this.replicatedLogin = replicatedLogin;
	}

	public boolean isReplicatedLogin() {
		return replicatedLogin;
	}

	private class MultiTicketStorage {

		private final Map<String, AssertionHolder> cache = Collections
				.synchronizedMap(new HashMap<String, AssertionHolder>());

		/**
		 * Saves the {@link OAMAssertion} to the storage.
		 * 
		 * @param multiticket
		 *            the multiticket used as the key
		 * @param assertion
		 *            the assertion to store
		 */
		public void save(String multiticket, OAMAssertion assertion) {
			AssertionHolder holder = new AssertionHolder(assertion);
			cache.put(multiticket, holder);
		}

		/**
		 * Retrieves the {@link OAMAssertion} from the storage by the
		 * multiticket.
		 * 
		 * @param multiticket
		 *            the multiticket used as the key
		 * @return the stored assertion, or null if none
		 */
		public OAMAssertion retrieve(String multiticket) {
			AssertionHolder holder = cache.get(multiticket);
			if (holder == null)
				return null;
			else
				return holder.getAssertion();
		}

		/**
		 * This method is triggered periodically by timer. The method will
		 * remove all expired assertions and invalidate their OAM tickets,
		 * releasing the OAM resources in the background.
		 */
		public void cleanUp() {
			synchronized (cache) {
				for (Iterator<AssertionHolder> iter = cache.values()
						.iterator(); iter.hasNext();) {
					AssertionHolder holder = iter.next();
					if (timer == null
							|| holder.isExpired(config.getMultiticketTimeout())) {
						try {
							// invalidate the ticket.
							String ticket = holder.getAssertion().getTicket();
							if (ticket != null)
								provider.invalidate(ticket, null);
						} catch (SSOException se) {
							// do nothing here
						}
						iter.remove();
					}
				}
			}
		}

		/**
		 * Used as a cache entry in {@link MultiTicketStorage}.
		 */
		private final class AssertionHolder {

			private final OAMAssertion assertion;

			private final long timeInserted;

			protected AssertionHolder(OAMAssertion assertion) {
				this.assertion = assertion;
				this.timeInserted = System.currentTimeMillis();
			}

			public OAMAssertion getAssertion() {
				return this.assertion;
			}

			final boolean isExpired(long timeout) {
				return System.currentTimeMillis() - this.timeInserted > timeout;
			}
		}
	}

	/**
	 * Cleans up multiticket storage
	 */
	public final class MultiTicketCleanUpTimerTask extends TimerTask {

		private final MultiTicketStorage multiticketStorage;

		/**
		 * Constructs a new instance of the class MultiTicketCleanUpTimerTask
		 * 
		 * @param multiticketStorage
		 *            the storage to clean up
		 */
		public MultiTicketCleanUpTimerTask(
				MultiTicketStorage multiticketStorage) {
			this.multiticketStorage = multiticketStorage;
		}

		/**
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run() {
			multiticketStorage.cleanUp();
		}
	}

	/*
	 * This is the main method used to give us the necessary CS credentials for
	 * the user that is trying to log into CS. It starts with the user name as
	 * provided by normal methods and at this time we really do not allow
	 * anything else other than a user name to get in.
	 */
	public Map<String, Object> getCredentials(final String identifier) {
		return this.identityResolver
				.getUserAttributes(identifier,
						((OAMConfig) config).getDbUsername(),
						((OAMConfig) config).getDbPassword());
	}

	/*
	 * This is the routine that allows us to do the merge of attributes that are
	 * present at the incoming request header with the attributes that were
	 * previously aquired by using the user name via getUserAttributes(). It
	 * helps to know that this happens only for isStateful executions.
	 */
	private void mergeAttributes(final HttpServletRequest httpRequest,
			final Map<String, Object> attributes) {
		String attribute = null;
		if ((attribute = getRH(httpRequest, "FATGATE_DN")) != null)
			attributes.put(_DN_ATTRIBUTE_KEY, attribute);
		if ((attribute = getRH(httpRequest, "FATGATE_DISPLAYNAME")) != null)
			attributes.put(_DISPLAYNAME_ATTRIBUTE_KEY, attribute);
		if ((attribute = getRH(httpRequest, "FATGATE_EMAIL")) != null)
			attributes.put(_EMAIL_ATTRIBUTE_KEY, attribute);
		if ((attribute = getRH(httpRequest, "FATGATE_UID")) != null)
			attributes.put("currentUser", attribute);
		if ((attribute = getRH(httpRequest, "FATGATE_ACL")) != null)
			attributes.put("currentACL", attribute);
		if ((attribute = getRH(httpRequest, "FATGATE_CSTIMEOUT")) != null)
			attributes.put("cs.timeout", attribute);
	}
}
