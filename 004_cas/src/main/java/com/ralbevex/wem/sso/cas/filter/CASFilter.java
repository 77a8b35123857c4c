/*
 * Servlet filter that enforces CAS single sign-on: it handles CAS single-logout POSTs, answers
 * proxy-granting-ticket callbacks, and for protected paths lets a request through only with a
 * valid session assertion, multiticket or service ticket, otherwise redirecting to CAS login or
 * replying 403. doFilter tries these stages in order and returns at the first that settles the
 * request; unmatched requests pass straight to the chain. Validated assertions are shared through
 * a session attribute, SSOAssertionHolder, the MultiTicketStorage cache and the CASListener
 * session mapping, which logout and validate() use to invalidate sessions. A daemon timer started
 * in init purges idle proxy-granting tickets until destroy cancels it.
 */
package com.ralbevex.wem.sso.cas.filter;

import com.ralbevex.wem.sso.SSO;
import com.ralbevex.wem.sso.SSOAssertionHolder;
import com.ralbevex.wem.sso.SSOConfig;
import com.ralbevex.wem.sso.SSOException;
import com.ralbevex.wem.sso.SSOHandler;
import com.ralbevex.wem.sso.SSOValidator;
import com.ralbevex.wem.sso.cas.CASProvider;
import com.ralbevex.wem.sso.cas.SSOAssertionCASAdapter;
import com.ralbevex.wem.sso.cas.cache.MultiTicketStorage;
import com.ralbevex.wem.sso.cas.filter.util.RequestMatcher;
import com.ralbevex.wem.sso.cas.listener.CASListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.XmlUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.AccessControlException;

/**
 * Collaborators config, provider and ssoHandler come through setters, not FilterConfig; config
 * must be set before init, provider before the first doFilter, while ssoHandler may stay null and
 * each use checks for that.
 */
public class CASFilter implements Filter {

	private static Log log = LogFactory.getLog(CASFilter.class);

	private SSOConfig config;

	private CASProvider provider;

	private SSOHandler ssoHandler;

	/**
	 * Matches only the configured proxy callback path, where CAS delivers the pgtIou/pgt pair.
	 */
	private RequestMatcher callbackMatcher;

	/**
	 * Decides which requests are protected and get a session created for them if they have none.
	 */
	private RequestMatcher protectedURLMatcher;
	
	/**
	 * Protected paths that must not create a session; these share the excludes list with the
	 * stateful matcher.
	 */
	private RequestMatcher protectedStatelessURLMatcher;

	/**
	 * Filled by the CAS proxy receptor on callback requests and read by the proxy ticket
	 * validator.
	 */
	private PgtStorage pgtStorage;

	private MultiTicketStorage mtStorage;

	private Timer timer;
	
	/**
	 * Static, so one value read from the ini file applies to every instance of this filter; stays
	 * false when no inipath is configured.
	 */
	private static boolean enableSecureHeader;

	private static final String TICKET_PARAM = "ticket";

	private static final String SERVICE_PARAM = "service";

	/**
	 * Query entry dropped from the rebuilt service URL, like ticket and multiticket.
	 */
	private static final String PAGEDATA_PARAM = "please_send_pagedata_to_ft_ss";

	private static final String MULTITICKET_PARAM = "multiticket";

	private static final String PGTIOU_PARAM = "pgtIou";

	private static final String GATEWAY_PARAM = "gateway";

	private static final String GATEWAYED_PARAM = "gatewayed";

	/**
	 * Session attribute key holding the SSOAssertionCASAdapter for the logged-in user.
	 */
	private static final String SESSION_ASSERTION_PARAM = "assertion";

	private static final String AUTH_REDIRECT_HEADER = "auth-redirect=";

	/**
	 * Assertion attribute holding a timeout in seconds; it is applied to the session as is and
	 * multiplied by 1000 for the multiticket cache.
	 */
	private static final String ASSERTION_TIMEOUT_PARAM="timeout";
	
	/**
	 * Key under which the validated multiticket is put into the CAS assertion's attributes.
	 */
	public static final String ASSERTION_MULTITICKET_PARAM="multiticket";
	
	private static final String X_CSRF_TOKEN = "X-CSRF-Token";
	
	/**
	 * Request attribute set to "true" or "false" after the header-token check, for code further
	 * down the chain.
	 */
	private static final String X_CSRF_TOKEN_VALIDATED="X-CSRF-TOKEN-VALIDATED";
	
	/**
	 * Delay and period, in milliseconds, of the proxy-granting-ticket clean-up task.
	 */
	private static final int CLEANUP_INTERVAL = 10000;

	public void init(FilterConfig filterconfig) throws ServletException {
		try {
			log.debug("Initializing WEM-SSO Filter");

			// A missing CAS URL fails init; the SSOException is caught below and rethrown as a
			// ServletException.
			if (null == config.getCasUrl()) {
				throw new SSOException("casUrl is a required parameter");
			}

			callbackMatcher = new RequestMatcher(Collections.singletonList(config.getApplicationProxyCallbackPath()));

			protectedURLMatcher = new RequestMatcher(config.getProtectedMappingIncludes(), config.getProtectedMappingExcludes());
			
			protectedStatelessURLMatcher = new RequestMatcher(config.getProtectedMappingStatelessIncludes(), config.getProtectedMappingExcludes());

			// Daemon thread, so a pending timer never keeps the JVM alive; it is also cancelled in
			// destroy.
			timer = new Timer(true); // should run as daemon

			mtStorage = MultiTicketStorage.getInstance();

			pgtStorage = new PgtStorage();

			final TimerTask pgtTimerTask = new PgtCleanUpTimerTask(pgtStorage);
			// First run 10 seconds after init, then every 10 seconds.
			timer.schedule(pgtTimerTask, CLEANUP_INTERVAL, CLEANUP_INTERVAL);
			
			Properties properties = new Properties();
			// Only when the inipath context parameter is set is the ini file below it read;
			// otherwise enableSecureHeader keeps its current value.
			if(filterconfig.getServletContext().getInitParameter("inipath")!=null){
				final FileInputStream ini = new FileInputStream(filterconfig.getServletContext().getInitParameter("inipath") + "/futuretense.ini");
				properties.load(ini);//intializing properties
				ini.close();
				// A missing property gives parseBoolean(null), which is false; only "true" in any
				// case enables the header check.
				enableSecureHeader=Boolean.parseBoolean((String)(properties.get("cs.enableSecureHeader")));                
            }
			
		} catch (Exception ex) {
			log.error("Error during CAS-SSO filter initialization", ex);
			throw new ServletException(ex);
		} 
	}

	public void destroy() {
		
		if(timer != null) {
			// Stops the clean-up task before the shared ticket and session caches are emptied.
			timer.cancel();
		}
		
		// cleans up possible lingering multi tickets
		mtStorage.cleanUp();
		CASListener.getSessionMapping().cleanUp();
		
	}

	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain filterChain) throws IOException, ServletException {

		final HttpServletRequest httpRequest = (HttpServletRequest) request;
		final HttpServletResponse httpResponse = (HttpServletResponse) response;

		if (log.isTraceEnabled()) {			
			log.trace("-----------[ doFilter entered ]---------------");
			String incomingURL = httpRequest.getRequestURI();
			final String queryString = httpRequest.getQueryString();
			if (queryString != null) {
				incomingURL = incomingURL + "?" + queryString;
			}
			log.trace(httpRequest.getMethod() + ":filter entry: " + incomingURL);
		}

		// Must come before any parameter is read, since the container decodes parameters on first
		// access.
		httpRequest.setCharacterEncoding("UTF-8");
		// Reset before any branch, so only a branch below that validates an assertion sets one for
		// this request.
		SSOAssertionHolder.set(null);

		// Do a logout request validation/intercept before any other processing
		// only if this logout is triggered from CAS SLO call
		// the redirect  login page does not trigger this logout session invalidation

		String logoutRequest = CommonUtils.safeGetParameter(httpRequest, "logoutRequest");
		// Only a POST carrying logoutRequest counts as a CAS single-logout call; a blank
		// SessionIndex falls through to normal processing.
		if ((CommonUtils.isNotBlank(logoutRequest)) && ("POST".equals(httpRequest.getMethod()))) {
			if (log.isTraceEnabled()) {
				log.trace("Logout request=[" + logoutRequest + "]. Request=[" + httpRequest.getRequestURL() + "] from " + httpRequest.getRemoteAddr());
			}
			// SessionIndex holds the ticket id the sessions were registered under at login, so all
			// sessions of that login are removed and invalidated together.
			final String sessionIdentifier = XmlUtils.getTextForElement(logoutRequest, "SessionIndex");
			if (CommonUtils.isNotBlank(sessionIdentifier)) {
				final List<HttpSession> sessions = CASListener.getSessionMapping().removeByTicketId(sessionIdentifier);
				if (ssoHandler != null) {
					ssoHandler.handleLogout(sessionIdentifier);
				}
				mtStorage.remove(sessionIdentifier);
				if (sessions != null) {
					for (final HttpSession session : sessions) {
						if (log.isTraceEnabled()) {
							log.trace("Invalidating session having hash value [" + getHashValue(session.getId()) + "] for ST [" + sessionIdentifier + "]");
						}
						try {
							// A session may already have been invalidated by the container or
							// another thread; that IllegalStateException is only logged.
							session.invalidate();
						} catch (IllegalStateException e) {
							log.debug("SessionInvalidation: " + e.getMessage(), e);
						}
					}
				}
				// Logout callbacks never reach the filter chain.
				return;
			}
		}

		if (callbackMatcher.match(request)) {
			if (log.isTraceEnabled()) {
				log.trace("Proxy callback request=[" + httpRequest.getRequestURL() + "] from " + httpRequest.getRemoteAddr());
			}
			// Do a PGT receptor request validation, then give the stored PGT its timeout
			CommonUtils.readAndRespondToProxyReceptorRequest(httpRequest, httpResponse, pgtStorage);
			// Gives the stored PGT the session's idle limit in milliseconds, e.g. 1800 s becomes
			// 1,800,000 ms; an unknown or missing pgtIou is ignored by setSessionTimeout.
			pgtStorage.setSessionTimeout(httpRequest.getParameter(PGTIOU_PARAM), 1000L * httpRequest.getSession().getMaxInactiveInterval());
			
			// just set a proper response code
			httpResponse.setStatus(HttpServletResponse.SC_OK);
			httpResponse.getWriter().close();
			return;
		}

		// A request can match both matchers; either one makes it protected further down.
		final boolean isStateful = protectedURLMatcher.match(request);
		final boolean isStateless = protectedStatelessURLMatcher.match(request);
		// Making stateless query getSession() return null; 
		HttpSession session = httpRequest.getSession(isStateful);
		
		if(log.isTraceEnabled()){
			
			String traceSessionId="";
			String hashValue="<no session>";

			// Trace logs carry the SHA-256 digest of the session id rather than the id itself.
			if(session != null){
				traceSessionId=session.getId();
				hashValue=getHashValue(traceSessionId);
			}
			log.trace("isStateful=" + isStateful + ", isStateless=" + isStateless + ", Session hash value=" + hashValue);
		}
		
		// Do a local session validation first and allow the flow to let the
		// user in if a local session exists.
		if ((null != session) && (CASListener.getSessionMapping().isSessionValid(session))) {
			final SSOAssertionCASAdapter assertion = (SSOAssertionCASAdapter) session.getAttribute(SESSION_ASSERTION_PARAM);
			if (null != assertion) {
				try {
					if (provider.validateAssertion(assertion)) {
						SSOAssertionHolder.set(assertion.getCasAssertion());
						if (log.isTraceEnabled()) {
							log.trace("Assertion is already present in session, letting user in. Request [" + httpRequest.getRequestURL() + "] from "
									+ httpRequest.getRemoteAddr());
						}
						try {
							// Exceptions from downstream are turned into a 500 with a fixed
							// message here, except FileNotFoundException, which is dropped
							// silently.
							filterChain.doFilter(request, response);
						} catch (FileNotFoundException e) {
							// Lets ignore this type of error.
						} catch (Exception e) {
							log.error("Exception met in filter Chain: ", e);
							httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
							httpResponse.getWriter().println("Exception met processing request");
						}
						return;
					}
				} catch (SSOException ssoe) {
					if (log.isTraceEnabled()) {
						log.trace("Error validating assertion: " + ssoe);
					}
					// nothing to do here, will continue redirect flow
				}
				if (log.isTraceEnabled()) {
					log.trace("dropping the assertion, Assertion=" + assertion);
				}
				// A rejected or unverifiable assertion is removed so the ticket flow below can set
				// a fresh one.
				session.removeAttribute(SESSION_ASSERTION_PARAM);
			}
		}
		String gateway = null;		

		String multiticket = CommonUtils.safeGetParameter(httpRequest, MULTITICKET_PARAM);
		String ticket = CommonUtils.safeGetParameter(httpRequest, TICKET_PARAM);

		gateway = CommonUtils.safeGetParameter(httpRequest, GATEWAY_PARAM);
		
		//If session and CSRF token enabled
		//validate if the token present against in session
		//else proceed to authentication flow.
		//if CSRF token is different in each request or if there is no token, validate the ticket
		String x_csrf = (multiticket != null) ? multiticket : (ticket != null) ? ticket : null;
		
		String headerToken = httpRequest.getHeader(X_CSRF_TOKEN);
		// a ticket validated here for the header token is used below, since it validates only once
		SSOAssertionCASAdapter headerTicketAssertion = null;
		if(enableSecureHeader){
			// A header whose value is literally the header name is treated like no header.
			if((headerToken != null) && (!headerToken.equals(X_CSRF_TOKEN))){
				
				// With no ticket parameters, the header token stands in for one: a "multi-" prefix
				// makes it the multiticket, otherwise any "ST-" inside makes it the service
				// ticket.
				if(x_csrf == null){
					if(headerToken.startsWith("multi-") && (multiticket==null)){
						multiticket=headerToken;
					} else if(headerToken.indexOf("ST-") != -1 && (ticket==null)){
						ticket=headerToken;
					}
				}
				if(x_csrf != null && session!=null){
					session.setAttribute(X_CSRF_TOKEN, x_csrf);
				}
				if(session!=null){
					String jsessionId = session.getId();
					// A header equal to the session id skips validation, leaving
					// X_CSRF_TOKEN_VALIDATED unset.
					if(!jsessionId.equals(headerToken)){
						try{
							//check the state of the ticket in the multiticket cache
							SSOAssertionCASAdapter assertion=mtStorage.retrieve(headerToken);
							
							if(null == assertion){
								
								//ticket not in cache may have to validate' 
								final boolean proxy=SSO.getSSOSession().isProxyTickets();
								final SSOValidator validator = proxy?provider.getProxyTicketValidator(httpRequest, pgtStorage):provider.getTicketValidator();
								// A service ticket is validated against the rebuilt service URL
								// and kept in headerTicketAssertion; any other token is validated
								// with "*" as service.
								if(ticket != null && !ticket.startsWith("multi-")){
										assertion = headerTicketAssertion = (SSOAssertionCASAdapter)provider.validate(validator,ticket, getService(httpRequest,false));
								} else {
									assertion = (SSOAssertionCASAdapter)provider.validate(validator, headerToken, "*");						
								}
								httpRequest.setAttribute(X_CSRF_TOKEN_VALIDATED, "true");
								//update ticket in cache
								if(assertion != null && multiticket!=null){
									final Object  timeout = assertion.getPrincipal().getAttributes().get(ASSERTION_TIMEOUT_PARAM);
									// Cache lifetime in milliseconds from the timeout attribute in
									// seconds, e.g. "1800" gives 1,800,000; -1 when the attribute
									// is absent. A non-numeric value throws and lands in the catch
									// as validation "false".
									mtStorage.save(headerToken, assertion, (timeout != null) ? (Long.parseLong(timeout.toString())*1000) : -1);
									if(!proxy){
										// Propagation is skipped for proxy tickets, matching the
										// session mapping calls further down.
										mtStorage.propagate(headerToken);
									}
								}
							} 
							
							session.setAttribute(X_CSRF_TOKEN,headerToken);
							
						} catch(Exception e) {
							// Any failure, including CAS rejecting the token, only marks the
							// request; the main flow below still decides access.
							httpRequest.setAttribute(X_CSRF_TOKEN_VALIDATED, "false");
						}
					}
				}else{
					
					// Without a session the header token is always checked, against the
					// multiticket cache first.
					try{
						//check the state of the ticket in the multiticket cache
						SSOAssertionCASAdapter assertion=mtStorage.retrieve(headerToken);
						
						if(null == assertion){
							
							//ticket not in cache may have to validate' 
							final boolean proxy=SSO.getSSOSession().isProxyTickets();
							final SSOValidator validator = proxy?provider.getProxyTicketValidator(httpRequest, pgtStorage):provider.getTicketValidator();
							if(ticket != null && !ticket.startsWith("multi-")){
									assertion = headerTicketAssertion = (SSOAssertionCASAdapter)provider.validate(validator,ticket, getService(httpRequest,false));
							} else {
								assertion = (SSOAssertionCASAdapter)provider.validate(validator, headerToken, "*");						
							}
							httpRequest.setAttribute(X_CSRF_TOKEN_VALIDATED, "true");
							//update ticket in cache
							if(assertion != null ){
								final Object  timeout = assertion.getPrincipal().getAttributes().get(ASSERTION_TIMEOUT_PARAM);
								mtStorage.save(headerToken, assertion, (timeout != null) ? (Long.parseLong(timeout.toString())*1000) : -1);
								if(!proxy){
									mtStorage.propagate(headerToken);
								}
							}
							httpRequest.setAttribute(X_CSRF_TOKEN_VALIDATED, "true");
						} else {
							httpRequest.setAttribute(X_CSRF_TOKEN_VALIDATED, "true");
						}
					} catch(Exception e) {
						httpRequest.setAttribute(X_CSRF_TOKEN_VALIDATED, "false");
					}
				
				}
			} else if(session != null){
				// Without a usable header, the parameter ticket (or the literal header name) is
				// recorded in the session.
				final String token = (x_csrf!=null) ? x_csrf : headerToken;
				if(token!=null){
					session.setAttribute(X_CSRF_TOKEN, token);
				}
			}
		}

		if (log.isTraceEnabled()) {
			log.trace("multiticket=" + multiticket + ", ticket=" + ticket + ", gateway=" + gateway);
		}

		// A multiticket parameter or substituted header makes even an unprotected path go through
		// authentication.
		if (isStateful|| isStateless  || multiticket != null) {
			// Simple case: we have to validated protected resource
			if (log.isTraceEnabled()) {
				log.trace("Request hit the protected area. Request [" + httpRequest.getRequestURL() + "] from " + httpRequest.getRemoteAddr());
			}
			
			// Check the auth-redirect header to determine whether to redirect/ respond with error. 
            // If auth-redirect is false then return error response, allow the filter to redirect.
			boolean authRedirect = config.isAuthRedirect();
        	
        	final Enumeration<String> pragma = httpRequest.getHeaders("Pragma");
        	
        	while(pragma.hasMoreElements()){
        		String value =pragma.nextElement();
        		if(value.startsWith(AUTH_REDIRECT_HEADER)){
        			authRedirect= Boolean.parseBoolean(value.substring(AUTH_REDIRECT_HEADER.length()));
        			break;
        		}
        	}
        	
        	  

			// If any part fails, including validate() rejecting the multiticket through the SSO
			// handler, the ticket branch below is tried next.
			if (config.isUseMultiTickets() && CommonUtils.isNotBlank(multiticket) && validate(httpRequest, multiticket)) {
				// We've got a request with multiticket parameter. Check it
				// cache and let user in if ticket is there, otherwise
				// validate. This is to prevent caching in session
				SSOAssertionCASAdapter assertion = mtStorage.retrieve(multiticket);
				if (null != assertion) {
					// Multiticket validated before...can be in cache
					// pass this assertion in
					// and let user in.					
					if (log.isTraceEnabled()) {
						log.trace("Found cached multiticket " + multiticket + ", letting user in. Request [" + httpRequest.getRequestURL() + "] from "
								+ httpRequest.getRemoteAddr());
					}
					// A cached multiticket on a sessionless path still creates a session to hold
					// the assertion.
					if (null == session) {
						session = httpRequest.getSession(true);
					}
					session.setAttribute(SESSION_ASSERTION_PARAM, assertion);
					SSOAssertionHolder.set(assertion.getCasAssertion());
					filterChain.doFilter(request, response);
					return;
				} else {
					try {
						if (log.isTraceEnabled()) {
							log.trace("Multiticket " + multiticket + " is being validated");
						}
						final boolean proxy=SSO.getSSOSession().isProxyTickets();
						final SSOValidator validator = proxy?provider.getProxyTicketValidator(httpRequest, pgtStorage):provider.getTicketValidator();
						// Multitickets are validated with "*" as service instead of the request
						// URL, so the same ticket can be presented from any page.
						assertion = (SSOAssertionCASAdapter) provider.validate(validator, multiticket, "*");
						final Object  timeout = assertion.getPrincipal().getAttributes().get(ASSERTION_TIMEOUT_PARAM);
						if (timeout!=null && session != null){
							int timeoutinterval = Integer.parseInt(timeout.toString());
							// The timeout attribute is taken as seconds, which
							// setMaxInactiveInterval expects; a non-numeric value throws
							// NumberFormatException, caught as RuntimeException below.
							session.setMaxInactiveInterval(timeoutinterval);
						}
						// Stores the ticket in the assertion so code that later reads it can tell
						// which multiticket authenticated the user.
						assertion.getCasAssertion().getAttributes().put(ASSERTION_MULTITICKET_PARAM, multiticket);
						
						mtStorage.save(multiticket, assertion, (timeout != null) ? (Long.parseLong(timeout.toString())*1000) : -1);
						
						if(!proxy){
							mtStorage.propagate(multiticket);
						}
						
						if (null != session) {
							if(!proxy){
								// Registering the session under the ticket id is what lets a later
								// logoutRequest or validate() call invalidate it.
								CASListener.getSessionMapping().addAndPropagate(multiticket, session);
							} else{
								CASListener.getSessionMapping().add(multiticket, session);
							}
							if (ssoHandler != null) {
								ssoHandler.handleLogin(multiticket, session);
							}
							session.setAttribute(SESSION_ASSERTION_PARAM, assertion);
						}
						SSOAssertionHolder.set(assertion.getCasAssertion());
						if (log.isTraceEnabled()) {
							log.trace("Multiticket " + multiticket + " validated, letting user in. Request [" + httpRequest.getRequestURL() + "] from "
									+ httpRequest.getRemoteAddr());
						}
						filterChain.doFilter(request, response);
						return;
					} catch (SSOException ex) {
						// Failures whose message names TicketValidationException are the expected
						// invalid-or-used case; anything else aborts the request with a
						// ServletException.
						if (!ex.getMessage().contains("TicketValidationException")) {
							log.error("Failed to parse assertion for multi ticket " + multiticket + ". Request [" + httpRequest.getRequestURL()
									+ "] from " + httpRequest.getRemoteAddr(), ex);
							throw new ServletException("Failed to parse assertion for multi ticket " + multiticket, ex);
						} else {
							// This is a normal use case and occures
							// when a multi ticket is either already validated
							// or is invalid.
							log.error("Multi ticket " + multiticket + " is either invalid or already expired. Request [" + httpRequest.getRequestURL()
									+ "] from " + httpRequest.getRemoteAddr(), ex);
							// With auth-redirect on, the code falls through to the CAS redirect
							// below instead of answering.
							if(!authRedirect) {
								httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
								
                                // The ticket came from the request, so it is escaped before being
                                // written into the response body.
                                final String cleanedMultiticket = cleanString(multiticket);
								httpResponse.getWriter().println("Multi ticket " + cleanedMultiticket + " is either invalid or already expired");
								return;
							}
						}
					} catch (RuntimeException ex) {
						// Unchecked exceptions from validation are reported as CAS being
						// unavailable and handled like an invalid ticket.
						log.error("Multiticket: CAS is not avalilable. Request [" + httpRequest.getRequestURL() + "] from " + httpRequest.getRemoteAddr(),
								ex);
						if (!authRedirect) {
							httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
							httpResponse.getWriter().println("CAS is not avalilable");
							return;
						}
					}
				}
			} else if (CommonUtils.isNotBlank(ticket) && validate(httpRequest, ticket)) {
				try {
					if (log.isTraceEnabled()) {
						log.trace("Ticket " + ticket + " is being validated");
					}
					final boolean proxy=SSO.getSSOSession().isProxyTickets();
					final SSOValidator validator = proxy?provider.getProxyTicketValidator(httpRequest, pgtStorage):provider.getTicketValidator();
					// Reuses the assertion obtained from the header token, since CAS accepts a
					// service ticket once and a second validate call would fail.
					final SSOAssertionCASAdapter assertion = (headerTicketAssertion != null) ? headerTicketAssertion
							: (SSOAssertionCASAdapter) provider.validate(validator, ticket, getService(httpRequest,false));
					final Object  timeout = assertion.getPrincipal().getAttributes().get(ASSERTION_TIMEOUT_PARAM);
					
					if (timeout!=null && session != null){
						int timeoutinterval = Integer.parseInt(timeout.toString());
						session.setMaxInactiveInterval(timeoutinterval);
					}
					if (null != session) {
						if(!proxy){
							CASListener.getSessionMapping().addAndPropagate(ticket, session);
						}else{
							CASListener.getSessionMapping().add(ticket, session);
						}
						if (ssoHandler != null) {
							ssoHandler.handleLogin(ticket, session);
						}
						session.setAttribute(SESSION_ASSERTION_PARAM, assertion);
					}
					SSOAssertionHolder.set(assertion.getCasAssertion());
					if (log.isTraceEnabled()) {
						log.trace("Ticket " + ticket + " validated, letting user in. Request [" + httpRequest.getRequestURL() + "] from "
								+ httpRequest.getRemoteAddr());
					}
					filterChain.doFilter(request, response);
					return;
				} catch (SSOException ex) {
					if (!ex.getMessage().contains("TicketValidationException")) {
						log.error("Failed to parse assertion for ticket " + ticket + ". Request [" + httpRequest.getRequestURL() + "] from "
								+ httpRequest.getRemoteAddr(), ex);
						throw new ServletException("Failed to parse assertion for ticket " + ticket, ex);
					} else {
						// This is a normal use case and occures
						// when a ticket is either already validated
						// or is invalid.
						log.error("Ticket " + ticket + " is either invalid or already expired. Request [" + httpRequest.getRequestURL() + "] from "
								+ httpRequest.getRemoteAddr(), ex);
						if (!authRedirect) {
							// make sure the ticket is not XSS'ed
							httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
							final String cleanedTicket = cleanString(ticket);
							httpResponse.getWriter().println("Ticket " + cleanedTicket + " is either invalid or already expired");
							return;
						}
					}
				} catch (RuntimeException ex) {
					// This is a normal use case and occures
					// when a ticket is either already validated
					// or is invalid.
					log.error("Ticket " + ticket + " is already validated " + "or CAS is not avalilable. Request [" + httpRequest.getRequestURL()
							+ "] from " + httpRequest.getRemoteAddr(), ex);
					if (!authRedirect) {
						// make sure the ticket is not XSS'ed
						httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
						final String cleanedTicket = cleanString(ticket);
						httpResponse.getWriter().println("Ticket " + cleanedTicket + " is already validated or CAS is not avalilable");
						return;
					}
				}
			} 
			// Reached when no ticket was present, or validation failed with auth-redirect on,
			// which skips this block.
			if(!authRedirect){
				// For a case when no ticket is present at all
				if (log.isTraceEnabled()) {
					log.trace("No ticket/multiticket parameter is present in the request. Sending 403 response code. " + "Request ["
							+ httpRequest.getRequestURL() + "] from " + httpRequest.getRemoteAddr());
				}
				httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
				httpResponse.getWriter().println("No ticket/multiticket parameter is present in the request");
				return;
			}
			if (log.isTraceEnabled()) {
				log.trace("No ticket/multiticket parameter is present in the request. Preparing to redirect");
			}

			// Send redirect
			String redirectUrl = null;
			// An explicit gateway=true forces a gateway redirect and gateway=false forbids it;
			// with neither, config.isGateway() decides.
			if ("true".equals(gateway) || ("false".equals(gateway) == false && config.isGateway())) {
				// Gateway Redirect is used for the First time
				// access to the page. Cookie checking is attempted first.
				// Upon failure, user is let in anyway, but without assertion.
				final String gatewayed = CommonUtils.safeGetParameter(httpRequest, GATEWAYED_PARAM);
				// After one gateway round trip the service URL carries gatewayed=true, so the
				// request is not redirected again and drops to the final chain call without an
				// assertion.
				if(!Boolean.parseBoolean(gatewayed)) {
					try {
						// An ESAPI rejection of the request URL surfaces here as an exception and
						// fails the request with a ServletException.
						redirectUrl = getRedirectUrl(httpRequest, true);
					} catch (Exception rex) {
						log.error("Gateway Redirect to authentication failed: " + rex);
						throw new ServletException("Failed gateway redirect " + rex);
					}
					if (log.isTraceEnabled()) {
						log.trace("Gateway is enabled for the public area. Sending redirect to [" + redirectUrl + "]. Request [" + httpRequest.getRequestURL()
								+ "] from " + httpRequest.getRemoteAddr());
					}
					httpResponse.sendRedirect(redirectUrl);
					return;
				} 
			} else {
				try {
					redirectUrl = getRedirectUrl(httpRequest, false);
				} catch (Exception rex) {
					log.error("Redirect to authentication failed: " + rex);
					throw new ServletException("Failed gateway redirect " + rex);
				}
				if (log.isTraceEnabled()) {
					log.trace("No ticket/multiticket parameter is present in the request. Sending redirect to [" + redirectUrl + "]. Request ["
							+ httpRequest.getRequestURL() + "] from " + httpRequest.getRemoteAddr());
				}
				httpResponse.sendRedirect(redirectUrl);
				return;
			}
		}

		try {
			// Unprotected requests and gatewayed requests end here; FileNotFoundException from
			// downstream is dropped.
			filterChain.doFilter(request, response);
		} catch (FileNotFoundException e) {
			// Lets ignore this type of error.
		}
	}

	/**
	 * Returns true when no SSO handler is set or it accepts the ticket; on rejection it also
	 * invalidates every session registered under that ticket before returning false.
	 */
	private boolean validate(HttpServletRequest httpRequest, String ticket) {
		// Do a Single SignOut Validation first
		if ((ssoHandler != null) && !ssoHandler.isValid(ticket)) {
			log.error("Ticket " + ticket + " is either invalid or already expired. Request [" + httpRequest.getRequestURL() + "] from "
					+ httpRequest.getRemoteAddr());

			if (log.isTraceEnabled()) {
				log.trace("Single Sign Out: Found out that ticket [" + ticket + "] is no longer valid, terminating all its sessions");
			}
			final List<HttpSession> sessions = CASListener.getSessionMapping().removeByTicketId(ticket);
			if (sessions != null) {
				for (final HttpSession session : sessions) {
					if (log.isTraceEnabled()) {
						log.trace("Single Sign Out: Invalidating session having hash value [" + getHashValue(session.getId()) + "] for ticket [" + ticket
								+ "]");
					}
					try {
						session.invalidate();
					} catch (IllegalStateException e) {
						log.debug(e.getMessage(), e);
					}
				}
			}
			return false;
		}
		return true;
	}

	private String getRedirectUrl(HttpServletRequest httpRequest, boolean gateway) throws UnsupportedEncodingException, AccessControlException {
        // E.g. a login path of "/login" gives casUrl + "/login?service=..."; a path already
        // containing "?" gets "&" before service.
        String redirectUrl = config.getCasUrl() + config.getLoginPath();
        if (config.getLoginPath().contains("?")) {
                redirectUrl += "&";
        } else {
                redirectUrl += "?";
        }
        redirectUrl += SERVICE_PARAM + "=" + getEncodedService(httpRequest, gateway);
        if(gateway){
                // Tells CAS not to prompt for credentials; CAS returns to the service URL, which
                // carries gatewayed=true.
                redirectUrl += "&" + GATEWAY_PARAM + "=true";
        }
        return redirectUrl;
	}
	
	private String getService(HttpServletRequest httpRequest, boolean gateway) throws  UnsupportedEncodingException {
	    if (log.isTraceEnabled()) {
	    	log.trace("Start reconstructing 'service' parameter, original request " + httpRequest.getRequestURL().toString() + (httpRequest.getQueryString() != null ? "?" + httpRequest.getQueryString() : ""));
	    }
		// getRequestURL omits the query, so the query is rebuilt below entry by entry.
		StringBuilder service = new StringBuilder(httpRequest.getRequestURL().toString());
    	final String query = httpRequest.getQueryString();
    	boolean many = false;
    	if (null != query && query.length() > 0) {
    		for(String entry:query.split("&")){
    			// Matching is by "name=" prefix, e.g. "a=1&ticket=X&b=2" becomes "?a=1&b=2"; an
    			// entry like "ticket" without "=" is kept.
    			if(entry.startsWith(TICKET_PARAM+"=") || entry.startsWith(MULTITICKET_PARAM+"=") ||
    					entry.startsWith(PAGEDATA_PARAM+"=")){
    				continue;
    			} else {  
	    			service.append(many ? "&" : "?").append(entry);
	    			many = true;
    			}
    		}
    	}
        if(gateway){
        	// E.g. "?a=1" becomes "?a=1&gatewayed=true", and an empty query gives
        	// "?gatewayed=true".
        	service.append(many ? "&" : "?").append(GATEWAYED_PARAM).append("=true");
        }
    	if (log.isTraceEnabled()) {
	    	log.trace("End reconstructing 'service' parameter, service "+ service);
	    }
    	return service.toString();
	}
	
	protected String getEncodedService(HttpServletRequest httpRequest, boolean gateway) throws UnsupportedEncodingException {
	    if (log.isTraceEnabled()) {
	    	log.trace("Start reconstructing 'service' parameter, original request " + httpRequest.getRequestURL().toString() + (httpRequest.getQueryString() != null ? "?" + httpRequest.getQueryString() : ""));
	    }
    	final String incomingUrl = httpRequest.getRequestURL().toString();
    	final String incomingQry = httpRequest.getQueryString();
    	// The full URL, query included, is checked by ESAPI before being used as the CAS redirect
    	// target.
    	String validateUrl = incomingUrl+"?"+incomingQry;
    	if (!ESAPI.validator().isValidRedirectLocation("Redirect", validateUrl, false)) {
    		// Thrown as UnsupportedEncodingException so callers that already handle that type
    		// catch it; doFilter wraps it in a ServletException.
    		throw new UnsupportedEncodingException("Redirect failed due to illegal URL " + incomingUrl);	
    	} 
        // The service URL is itself a query value in the login URL, so its own "?" and "&" must be
        // percent-encoded.
        final String serviceUrl = URLEncoder.encode(getService(httpRequest, gateway), "UTF-8");
    	if (log.isTraceEnabled()) {
	    	log.trace("End reconstructing 'service' parameter, service "+ serviceUrl);
	    }
    	return serviceUrl;
    }
	
	// Escapes the value for HTML output when it contains suspicious characters or cannot be decoded
	public static String cleanString(String s) {
	    // Null is returned unchanged.
	    if (null == s)
	        return s;
	    try {
	      // Checks the decoded form, but if a suspicious character is found the original,
	      // still-encoded string is what gets escaped.
	      final String decoded = URLDecoder.decode(s, "utf-8");
	      final boolean matches = StringUtils.containsAny(decoded, "<>:;%?'");
	      if (!matches) {
	        return s;
	      }       
	      // A value that cannot be decoded, such as a stray "%", ends up escaped too.
	      return EncodeString(s);
	    } catch (Exception ex) {
	      log.error(ex);
	    }
	    return EncodeString(s);
	  }
	 
	// Replaces markup and control characters with numeric character references
	public static String EncodeString(String str)
	{
		// Builds the result in one pass; characters not listed are copied unchanged.
		StringBuffer sBuffer = new StringBuffer();
		
		for (int i = 0; i < str.length(); i++)
		{
			
			char x = str.charAt(i);
			
			// Quotes, angle brackets, ampersand and control characters below 0x20 are replaced,
			// e.g. '<' (60) becomes "&#60;" and a tab (9) becomes "&#9;".
			if (x == '<' || x == '>' || x == '&' || x == '"' || x == '\'' || x < 0x20)
			{
				sBuffer.append("&#");
				sBuffer.append(Integer.toString(x));
				sBuffer.append(";");
				
			}
			else
			{
				sBuffer.append(x);
				
			}
		}
		return sBuffer.toString();
		
	}

	public SSOConfig getConfig() {
		return config;
	}

	public void setConfig(SSOConfig config) {
		this.config = config;
	}

	public CASProvider getProvider() {
		return provider;
	}

	public void setProvider(CASProvider provider) {
		this.provider = provider;
	}

	public SSOHandler getSsoHandler() {
		return ssoHandler;
	}

	public void setSsoHandler(SSOHandler ssoHandler) {
		this.ssoHandler = ssoHandler;
	}

	private class PgtStorage implements ProxyGrantingTicketStorage {
		/**
		 * Synchronized map, because the callback request thread, validator threads and the
		 * clean-up timer thread all touch it.
		 */
		private final Map<String, PgtStorageHolder> cache = Collections.synchronizedMap(new HashMap<String, PgtStorageHolder>());

		public void save(final String pgtIou, final String pgt) {
			final PgtStorageHolder holder = new PgtStorageHolder(pgt);
			// A new pgtIou entry starts with sessionTimeout 0, which isExpired treats as never
			// expiring.
			cache.put(pgtIou, holder);
		}

		public String retrieve(final String pgtIou) {
			final PgtStorageHolder holder = cache.get(pgtIou);
			if (holder == null)
				return null;
			// Each read refreshes lastUsed, so a PGT in use is not purged by the clean-up task.
			holder.update();
			return holder.getPgt();
		}

		public void setSessionTimeout(final String pgtIou, final Long sessionTimeout) {
			final PgtStorageHolder holder = cache.get(pgtIou);
			if (holder == null)
				return;
			holder.setSessionTimeout(sessionTimeout);

		}

		public void cleanUp() {
			// Iterating a synchronizedMap requires holding the map's lock; without it the timer
			// could collide with concurrent puts.
			synchronized (cache) {
				final Iterator<PgtStorageHolder> iter = cache.values().iterator();
				while (iter.hasNext()) {
					final PgtStorageHolder holder = iter.next();
					if (holder.isExpired()) {
						iter.remove();
					}
				}
			}
		}

		private final class PgtStorageHolder {
			private final String pgt;

			private long lastUsed;

			private long sessionTimeout;

			public PgtStorageHolder(final String pgt) {
				this.pgt = pgt;
				this.lastUsed = System.currentTimeMillis();
			}

			public String getPgt() {
				return pgt;
			}

			public void update() {
				this.lastUsed = System.currentTimeMillis();
			}

			public void setSessionTimeout(final long sessionTimeout) {
				this.sessionTimeout = sessionTimeout;
			}

			final boolean isExpired() {
				// Expires only with a positive timeout and idle time above it, e.g. timeout
				// 1,800,000 ms and last use 1,900,000 ms ago.
				return (sessionTimeout > 0) && (System.currentTimeMillis() - lastUsed > sessionTimeout);
			}
		}
	}

	/**
	 * Scheduled by init on the daemon timer; each run removes expired PGT entries.
	 */
	public final class PgtCleanUpTimerTask extends TimerTask {
		private final PgtStorage pgtStorage;

		public PgtCleanUpTimerTask(final PgtStorage pgtStorage) {
			this.pgtStorage = pgtStorage;
		}

		public void run() {
			pgtStorage.cleanUp();
		}
	}
	
	/**
	 * Returns a SHA-256 hex digest, used so trace logs never print raw session ids; null input
	 * returns null.
	 */
	private String getHashValue(String in) {
		if (in == null) {
			return in;
		}
		String hashValue = "";
		try {
			StringBuffer hexString = new StringBuffer();
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Uses the platform default charset for the input bytes.
			byte[] b = md.digest(in.getBytes());

			for (int i = 0; i < b.length; i++) {
				// No zero padding, so a byte such as 0x0A adds just "a"; the result is 32 to 64
				// characters long.
				hexString.append(Integer.toHexString(0xFF & b[i]));
			}
			hashValue = hexString.toString();
		} catch (Exception e) {
			// We should never get here.
		}
		// Stays empty if digesting throws.
		return hashValue;
	}

}
