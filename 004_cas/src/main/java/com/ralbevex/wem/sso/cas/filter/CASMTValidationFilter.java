package com.ralbevex.wem.sso.cas.filter;

import com.ralbevex.wem.sso.DynamicInjector;
import com.ralbevex.wem.sso.SSOAssertionHolder;
import com.ralbevex.wem.sso.SSOException;
import com.ralbevex.wem.sso.SSOHandler;
import com.ralbevex.wem.sso.cas.SSOAssertionCASAdapter;
import com.ralbevex.wem.sso.cas.cache.MultiTicketStorage;
import com.ralbevex.wem.sso.cas.conf.CASConfig;
import com.ralbevex.wem.sso.cas.filter.util.RequestMatcher;
import com.ralbevex.wem.sso.cas.listener.CASListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.util.CommonUtils;

public class CASMTValidationFilter implements Filter {
	private static Log log = LogFactory.getLog(CASMTValidationFilter.class);
	private CASConfig config;
	private SSOHandler ssoHandler;
	private RequestMatcher protectedURLMatcher;
	private RequestMatcher protectedStatelessURLMatcher;
	private MultiTicketStorage mtStorage;
	/**
	 * Base URL built by setCSUrl from satellite.properties; the validation request is sent to this
	 * URL plus the satellite path.
	 */
	private String csUrl;
	private static final String MULTITICKET_PARAM = "multiticket";
	private static final String SESSION_ASSERTION_PARAM = "assertion";
	public static final String ASSERTION_MULTITICKET_PARAM = "multiticket";
	private static final String AUTH_REDIRECT_HEADER = "auth-redirect=";
	private static final String SATELLITE_PROP_FILE = "satellite.properties";
	
	//Markers for parsing Assertion data from satellite output
	private final String STREAM_MARKER_START = "Assertion:";
	private final String STREAM_MARKER_END = "EndAssertion.";
	
	/**
	 * The main SSO filter from DynamicInjector; requests go to it, not directly to the chain.
	 */
	private Filter filter;

	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
        try {
	        log.debug("Initializing WEM-SSO MT validation Filter");
	        // A null config throws NullPointerException here, which the catch below wraps in
	        // ServletException. Both matchers share the same exclude list.
	        protectedURLMatcher = new RequestMatcher(config
	        		.getProtectedMappingIncludes(), config
	        		.getProtectedMappingExcludes());
	        protectedStatelessURLMatcher = new RequestMatcher(config
	        		.getProtectedMappingStatelessIncludes(), config
	        		.getProtectedMappingExcludes());
	        
		    mtStorage = MultiTicketStorage.getInstance();
		    
		    //Set CS url (Will be used to retrieve value of multiticket)
		    setCSUrl();
		    
        } catch (Exception ex) {
        	log.error("Error during CAS-SSO MT validdation filter initialization", ex);
            throw new ServletException(ex);
        }
        
		try {
			log.debug("attempting to retrieve Main SSO Filter");
			// Looked up under the name "mainssofilter" and initialized with this filter's own
			// FilterConfig.
			filter = DynamicInjector.instance().get("mainssofilter");
			filter.init(filterConfig);

		} catch (Exception ex) {
			String msg = "Failed to create Main SSO filter. Reason: "+ex.getMessage();
			log.error(msg, ex);
			throw new ServletException(msg, ex);
		}        
	}

	@Override
	public void destroy() {
		log.trace("ssofilter destroy()");

		// Null when init failed before the main filter was obtained.
		if (null!=this.filter){
			filter.destroy();
		}   
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException,
			ServletException {
		
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// Both matchers are evaluated independently, so a request may count as both stateful and
		// stateless.
		boolean isStateful = protectedURLMatcher.match(request);
		boolean isStateless = protectedStatelessURLMatcher.match(request);
		// A session is created only for stateful matches; otherwise an existing session or null is
		// returned.
		HttpSession session = httpRequest.getSession(isStateful);
		String multiticket = CommonUtils.safeGetParameter(httpRequest, MULTITICKET_PARAM);
				
		boolean authRedirect = this.config.isAuthRedirect();

		try {
			if (isStateful || isStateless) {

				// get AUTH_REDIRECT header if present
				Enumeration<String> pragma = httpRequest
						.getHeaders("Pragma");
				// The first matching value wins: "auth-redirect=false" sets false, and any text
				// other than "true" (ignoring case) also gives false.
				while (pragma.hasMoreElements()) {
					String value = pragma.nextElement();
					if (value.startsWith(AUTH_REDIRECT_HEADER)) {
						authRedirect = Boolean
								.parseBoolean(value
										.substring(AUTH_REDIRECT_HEADER
												.length()));
						break;
					}
				}

				if (this.config.isUseMultiTickets()) {

					if (CommonUtils.isNotBlank(multiticket)) {

						// A rejected ticket does nothing more here, and the request reaches the
						// main filter at the end.
						if (validate(httpRequest,multiticket)) {

							SSOAssertionCASAdapter assertion = mtStorage
									.retrieve(multiticket);

							// A cache hit lets the request through without contacting the
							// satellite.
							if (null != assertion) {
								if (log.isTraceEnabled()) {
									log.trace("Found cached multiticket "
											+ multiticket
											+ ", letting user in. Request ["
											+ httpRequest.getRequestURL()
											+ "] from "
											+ httpRequest.getRemoteAddr());
								}
								// assertion found
								if (null != session) {
									// The assertion is stored in the session only when one exists.
									session.setAttribute(
											SESSION_ASSERTION_PARAM, assertion);
								}

								// put assertion into SSO Thread local
								SSOAssertionHolder.set(assertion
										.getCasAssertion());
								invokeNextFilter(request, response,
										filterChain);
								// Returning here keeps the main filter from being invoked a second
								// time at the end of the method.
								return;
							}

							// Received a new MultiTicket, retrieve it

							//Retrive assertion from satellite 
							String url= csUrl + "/Satellite?pagename=ralbevex/wem/sso/validateMultiticket&multiticket=" + URLEncoder.encode(multiticket, "UTF-8");
							log.debug("Validating multiticket using " + url);
							HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
							conn.setDoOutput(true);
							conn.setDoInput(true);
							conn.setUseCaches(false);

							conn.setRequestMethod("GET");
							conn.connect();
							
							//GET  Response 
							int responseCode = conn.getResponseCode();
							// A non-200 body becomes the SSOException message. If that text
							// contains "TicketValidationException", the invalid-ticket branch
							// below handles it; otherwise the request ends in a ServletException.
							if (responseCode != HttpServletResponse.SC_OK) {
								BufferedReader reader = new BufferedReader(
										new InputStreamReader(conn
												.getErrorStream()));
								String line = null;
								String responseXML = "";
								while ((line = reader.readLine()) != null) {
									// Lines are joined without separators, so the markers are
									// searched in one continuous string.
									responseXML += line;
								}
								reader.close();
								conn.disconnect();
								throw new SSOException(responseXML);
							}

							
							//Parse the Assertion data
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(conn
											.getInputStream()));
							String line = null;
							String responseXML = "";
							try {
								while ((line = reader.readLine()) != null) {
									responseXML += line;
								}
							} finally {
								reader.close();
								conn.disconnect();
							}
							
							//Parse assertion data
							//layout will be the following: 
							//  Assertion: <assertion data> EndAssertion.
							int markerIdx = responseXML.indexOf(STREAM_MARKER_START);
							int endIdx = responseXML.indexOf(STREAM_MARKER_END);
							if (markerIdx < 0 || endIdx <0){
								throw new SSOException(responseXML);
							}
							int startIdx = markerIdx + STREAM_MARKER_START.length();
							String assertionStr = responseXML.substring(startIdx, endIdx);
							Base64 base64Decoder = new Base64(-1);
							byte[] data = base64Decoder.decode(assertionStr);
							ByteArrayInputStream bais = new ByteArrayInputStream(data);
							ObjectInputStream ois = new ObjectInputStream(bais);
							// A class missing from the classpath gives ClassNotFoundException; an
							// object of another type gives ClassCastException, which the
							// RuntimeException branch reports as CAS unavailable.
							MultiTicketStorage.AssertionHolder assertionHolder = (MultiTicketStorage.AssertionHolder) ois.readObject();
							ois.close();
							conn.disconnect();

							// After caching, this request gets no session attribute or
							// thread-local assertion here; it continues to the main filter, and
							// later requests with the same ticket take the cache-hit path.
							if (assertionHolder != null) {
								mtStorage.put(multiticket, assertionHolder);

							}
						}
					}
				}
			}
		} catch (SSOException ex) {
			
			if (ex.getMessage().contains("TicketValidationException")){
				log.error("Multi ticket " + multiticket
						+ " is either invalid or already expired. Request ["
						+ httpRequest.getRequestURL() + "] from "
						+ httpRequest.getRemoteAddr(), ex);
				// With authRedirect on, the request falls through to the main filter instead of
				// receiving a 403.
				if (!authRedirect) {
					httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
					httpResponse
							.getWriter()
							.println(
									"Multi ticket "
											+ CASFilter.cleanString(multiticket)
											+ " is either invalid or already expired");
					return;
				}
			} else {
				
				log
				.error("Failed to parse assertion for multi ticket "
						+ multiticket + ". Request ["
						+ httpRequest.getRequestURL() + "] from "
						+ httpRequest.getRemoteAddr(), ex);
				// Any other SSOException ends the request with a ServletException, whatever
				// authRedirect says.
				throw new ServletException("Failed to parse assertion for multi ticket " + multiticket, ex);				
			}
		} catch (ClassNotFoundException e) {
			log.error(e);
			if (!authRedirect) {
				httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
				httpResponse
						.getWriter()
						.println("Exception reading assertion." + e);
				return;
			}
		} catch (RuntimeException | SocketException | UnknownHostException ex) {
			log.error("CAS is not avalilable. Request ["
					+ httpRequest.getRequestURL() + "] from "
					+ httpRequest.getRemoteAddr(), ex);
			if (!authRedirect) {
				httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
				httpResponse.getWriter().println("CAS is not avalilable");
				return;
			}
			
			
		}
		
		// Reached when no mapping matches, the ticket is blank or rejected, multitickets are off,
		// a new assertion was just cached, or an error occurred with authRedirect on.
		invokeNextFilter(request, response, filterChain);		
	}
	
	private void invokeNextFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException{
		log.trace("Main sso doFilter()");
		
		// Without a main filter, filterChain is not called either, so the request goes no further.
		if(null!=this.filter){
			filter.doFilter(request, response, filterChain);
		}else{
			log.trace("Main SSO filter is null");
		}
		
	}


	private void setCSUrl() throws IOException {
		// A missing resource yields null, and Properties.load then throws NullPointerException,
		// which init wraps.
		InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(SATELLITE_PROP_FILE);
		Properties props = new Properties();
		props.load(inputStream);
		inputStream.close();
		String protocol = props.getProperty("protocol");
		String host = props.getProperty("host");
		String port = props.getProperty("port");
		String service = props.getProperty("service");
		service = service.substring(0, service.indexOf('/', 1));
		csUrl = protocol + host + ":" + port + service;
		
	}

	public CASConfig getConfig() {
		return config;
	}

	public void setConfig(CASConfig config) {
		this.config = config;
	}
	
	public String getCsUrl() {
		return csUrl;
	}

	/**
	 * init always calls setCSUrl, which replaces any value set here beforehand.
	 */
	public void setCsUrl(String csUrl) {
		this.csUrl = csUrl;
	}

	public SSOHandler getSsoHandler() {
		return ssoHandler;
	}

	public void setSsoHandler(SSOHandler ssoHandler) {
		this.ssoHandler = ssoHandler;
	}
	
	/**
	 * Returns true when no handler is set. When the handler rejects the ticket, every session
	 * mapped to it is removed from the CASListener mapping and invalidated, and false is returned.
	 */
	private boolean validate(HttpServletRequest httpRequest,String ticket) {
		if(ssoHandler!=null){
			if (!ssoHandler.isValid(ticket)) {
				
				log.error("Ticket " + ticket + " is either invalid or already expired. Request ["
							+ httpRequest.getRequestURL() + "] from "
							+ httpRequest.getRemoteAddr());
				
				if (log.isTraceEnabled()) {
					log
							.trace("Single Sign Out: Found out that ticket ["
									+ ticket
									+ "] is no longer valid, terminating all its sessions");
				}
				List<HttpSession> sessions = CASListener.getSessionMapping()
						.removeByTicketId(ticket);
				if (sessions != null) {
					for (HttpSession s : sessions) {
						if (log.isTraceEnabled()) {
							log.trace("Single Sign Out: Invalidating session ["
									+ s.getId() + "] for ticket [" + ticket + "]");
						}
						try {
							// Throws IllegalStateException when the session was already
							// invalidated; the loop then continues with the next session.
							s.invalidate();
						} catch (IllegalStateException e) {
							// ignore, session already invalidated
							log.debug(e.getMessage(), e);
						}
					}
				}
				return false;
				
			}
		}
		return true;
		
	}
	
	
}
