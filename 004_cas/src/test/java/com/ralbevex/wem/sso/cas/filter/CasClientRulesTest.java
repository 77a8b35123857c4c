/*
 * Checks the CAS client's rules that need no network. It covers the service URL rebuilt by
 * CASFilter, the escaping of tickets shown in pages, RequestMatcher patterns and CASConfig
 * normalisation. It also covers the session-to-ticket mapping kept by CASListener and expiry in
 * MultiTicketStorage. The last two use process-wide instances, obtained through
 * CASListener.getSessionMapping and MultiTicketStorage.getInstance, so their keys can meet those
 * of other tests in the same JVM.
 */
package com.ralbevex.wem.sso.cas.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSessionEvent;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import com.ralbevex.wem.sso.cas.SSOAssertionCASAdapter;
import com.ralbevex.wem.sso.cas.cache.MultiTicketStorage;
import com.ralbevex.wem.sso.cas.cache.SessionMappingStorage;
import com.ralbevex.wem.sso.cas.conf.CASConfig;
import com.ralbevex.wem.sso.cas.filter.util.RequestMatcher;
import com.ralbevex.wem.sso.cas.listener.CASListener;

public class CasClientRulesTest {

	@Test
	public void theServiceUrlDropsTicketMultiticketAndPagedata() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/cs/ContentServer");
		// The server name keeps the mock's default of localhost; port 8080 is not a default port,
		// so it appears in the rebuilt URL.
		request.setServerPort(8080);
		request.setQueryString("pagename=x&ticket=T&multiticket=M&please_send_pagedata_to_ft_ss=P&a=b");
		CASFilter filter = new CASFilter();
		// ticket, multiticket and please_send_pagedata_to_ft_ss are dropped while pagename and a
		// keep their order; the result comes back URL-encoded, so it is decoded before comparing.
		assertEquals("http://localhost:8080/cs/ContentServer?pagename=x&a=b",
				URLDecoder.decode(filter.getEncodedService(request, false), "UTF-8"));
		// With only a ticket in the query and the gateway flag set, the stripped query is empty
		// and gatewayed=true becomes the whole query.
		request.setQueryString("ticket=T");
		assertEquals("http://localhost:8080/cs/ContentServer?gatewayed=true",
				URLDecoder.decode(filter.getEncodedService(request, true), "UTF-8"));
	}

	@Test
	public void ticketsShownInPagesAreEscapedOnlyWhenSuspicious() {
		// cleanString leaves plain ticket text and percent-encoded text as they are, and turns "<"
		// and ">" into &#60; and &#62; while keeping a "%" beside them. EncodeString escapes &,
		// double quote, single quote and newline in every case.
		assertEquals("ST-1-abc-cas", CASFilter.cleanString("ST-1-abc-cas"));
		assertEquals("&#60;script&#62;", CASFilter.cleanString("<script>"));
		assertEquals("%3Cb%3E", CASFilter.cleanString("%3Cb%3E"));
		assertEquals("&#60;b&#62;%", CASFilter.cleanString("<b>%"));
		assertEquals("a&#38;&#34;&#39;&#10;", CASFilter.EncodeString("a&\"'\n"));
	}

	@Test
	public void mappingsMatchWildcardsParameterRulesAndExclusions() {
		// Two includes and one exclusion are given; the second include carries a bracketed rule on
		// pagename.
		RequestMatcher matcher = new RequestMatcher(Arrays.asList("/ContentServer*", "REST/*?[pagename=a|b*, #]"),
				Arrays.asList("ContentServerAdmin"));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/cs/ContentServer");
		request.setContextPath("/cs");
		// The request URI carries the /cs context path, yet it matches a pattern written without
		// it.
		assertTrue(matcher.match(request));
		assertFalse(matcher.match("ContentServerAdmin", new HashMap<String, String[]>()));
		// pagename "b2" matches through "b*" and the extra "other" parameter does not stop the
		// match. A value list holding "a" and "b2" matches too, and "c" alone does not.
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("pagename", new String[] { "b2" });
		params.put("other", new String[] { "x" });
		assertTrue(matcher.match("REST/x", params));
		params.put("pagename", new String[] { "a", "b2" });
		assertTrue(matcher.match("REST/x", params));
		params.put("pagename", new String[] { "c" });
		assertFalse(matcher.match("REST/x", params));
	}

	@Test
	public void configPathsGainALeadingSlashAndTheInternalUrlFallsBackOnTheCasUrl() {
		// "login" becomes "/login" and " v1" is trimmed to "/v1". An unset ticket URL and an unset
		// internal URL both fall back on casUrl.
		CASConfig config = new CASConfig();
		config.setLoginPath("login");
		config.setRestPath(" v1");
		config.setCasUrl("http://cas/cas");
		assertEquals("/login", config.getLoginPath());
		assertEquals("/v1", config.getRestPath());
		assertEquals("http://cas/cas", config.getTicketUrl());
		assertEquals("http://cas/cas", config.getCasInternalURL());
		// Once serviceUrl is set, it becomes the internal URL.
		config.setServiceUrl("http://internal/cas");
		assertEquals("http://internal/cas", config.getCasInternalURL());
		config.setTicketUrl("http://cas/cas/ ");
		assertEquals("http://cas/cas", config.getTicketUrl());
	}

	@Test
	public void aDestroyedSessionLeavesItsTicketsMappingAndTheLastOneTakesTheTicket() {
		SessionMappingStorage mapping = CASListener.getSessionMapping();
		MockHttpSession one = new MockHttpSession(), two = new MockHttpSession();
		// Two sessions share ticket ST-1; destroying one drops only that session.
		mapping.add("ST-1", one);
		mapping.add("ST-1", two);
		assertTrue(mapping.isSessionValid(one));
		new CASListener().sessionDestroyed(new HttpSessionEvent(one));
		assertFalse(mapping.isSessionValid(one));
		assertTrue(mapping.isSessionValid(two));
		// Removing by ticket returns the remaining session and invalidates it, a second removal
		// gives null, and a session never added is never valid.
		assertEquals(Arrays.asList(two), mapping.removeByTicketId("ST-1"));
		assertFalse(mapping.isSessionValid(two));
		assertNull(mapping.removeByTicketId("ST-1"));
		assertFalse(mapping.isSessionValid(new MockHttpSession()));
	}

	@Test
	public void multiticketsExpireAndLeaveUnderAllTheirKeys() throws Exception {
		MultiTicketStorage storage = MultiTicketStorage.getInstance();
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("distinguishedName", "bob");
		attributes.put("displayName", "bob");
		SSOAssertionCASAdapter assertion = new SSOAssertionCASAdapter(new AssertionImpl(new AttributePrincipalImpl("bob", attributes)));
		// A lifetime of 50 ms has passed after an 80 ms sleep, so retrieve then yields null.
		storage.save("multi-1", assertion, 50);
		assertEquals("bob", storage.retrieve("multi-1").getPrincipal().getName());
		Thread.sleep(80);
		assertNull(storage.retrieve("multi-1"));

		// A lifetime of -1 is used here. Storing the same entry under "alias" and then removing
		// "alias" also makes "multi-2" unreadable. Removing an unknown key must not throw.
		storage.save("multi-2", assertion, -1);
		storage.put("alias", storage.get("multi-2"));
		storage.remove("alias");
		assertNull(storage.retrieve("multi-2"));
		storage.remove("unknown");
	}
}
