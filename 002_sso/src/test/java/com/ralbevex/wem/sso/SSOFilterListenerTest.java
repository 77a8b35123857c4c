/*
 * Checks that SSOFilter and SSOListener pass each lifecycle call on to beans. The beans are the
 * nested recording classes, which log into one static list. The test runs the filter's init,
 * doFilter and destroy, then one session's creation and destruction, and compares the whole log.
 * Each session event appears twice in the expected log.
 */
package com.ralbevex.wem.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class SSOFilterListenerTest {

	/**
	 * Static, because the recording beans are created by SSOFilter and SSOListener rather than by
	 * the test, and they have no other way to report. It is cleared at the start of the test.
	 */
	public static final List<String> events = new ArrayList<String>();

	public static class RecordingFilter implements Filter {
		public void init(FilterConfig config) { events.add("init"); }
		/**
		 * chain.doFilter is never called, so the MockFilterChain receives no request; the last
		 * assertion checks that.
		 */
		public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) { events.add("filter"); }
		public void destroy() { events.add("destroy"); }
	}

	public static class RecordingListener implements HttpSessionListener {
		public void sessionCreated(HttpSessionEvent e) { events.add("created:" + e.getSession().getId()); }
		public void sessionDestroyed(HttpSessionEvent e) { events.add("destroyed:" + e.getSession().getId()); }
	}

	@Test
	public void filterAndListenerHandEachCallToTheirBeans() throws Exception {
		events.clear();
		SSOFilter filter = new SSOFilter();
		filter.init(new MockFilterConfig());
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), chain);
		filter.destroy();

		SSOListener listener = new SSOListener();
		MockHttpSession session = new MockHttpSession();
		listener.sessionCreated(new HttpSessionEvent(session));
		listener.sessionDestroyed(new HttpSessionEvent(session));

		String id = session.getId();
		// The session id is read from the mock session, so the expected log does not depend on a
		// fixed id.
		assertEquals("[init, filter, destroy, created:" + id + ", created:" + id + ", destroyed:" + id
				+ ", destroyed:" + id + "]", events.toString());
		assertSame(null, chain.getRequest());
	}
}
