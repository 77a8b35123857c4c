/*
 * Drives the two CAS client filters against an in-process HttpServer on a free loopback port,
 * which is started once before the tests and stopped after them. The /cas/proxyValidate context
 * sends a success document only when the query holds "ticket=ST-1&", and a failure document
 * otherwise. The /cs/Satellite context always answers 403. Each test builds its own CASConfig and
 * filter and calls init before doFilter. It then checks the chain, the response or the
 * process-wide MultiTicketStorage singleton.
 */
package com.ralbevex.wem.sso.cas.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.ralbevex.wem.sso.cas.CASProvider;
import com.ralbevex.wem.sso.cas.cache.MultiTicketStorage;
import com.ralbevex.wem.sso.cas.conf.CASConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * CASFilter and CASMTValidationFilter over a local server answering as CAS (ST-1 is valid, with
 * the name attributes and no timeout) and as the CS page the satellite asks (it refuses).
 */
public class CasClientFiltersTest {

	private static HttpServer server;
	/**
	 * Set in start() once the bind has chosen a port; tests append /cas or /cs to it to form the
	 * CAS and CS URLs.
	 */
	private static String base;

	/** The satellite's main filter: records that the request was handed on. */
	public static class NextFilter implements Filter {
		public void init(FilterConfig config) {
		}

		/**
		 * The chain is not called, so the "next" attribute is the only trace left; the redirect
		 * case expects to find it on the request.
		 */
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
			request.setAttribute("next", "called");
		}

		public void destroy() {
		}
	}

	/**
	 * The exact UTF-8 byte length is sent before the body, so the client reads a fixed-length
	 * reply, and closing the stream ends the exchange.
	 */
	private static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 keeps the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The match needs the trailing "&", so a ticket given last in the query, or one such as
		// ST-12 that only starts with ST-1, gets the failure document.
		server.createContext("/cas/proxyValidate", exchange -> answer(exchange, 200,
				exchange.getRequestURI().getQuery().contains("ticket=ST-1&")
						? "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'><cas:authenticationSuccess><cas:user>bob</cas:user>"
								+ "<cas:attributes>\n<cas:distinguishedName>bob</cas:distinguishedName>\n<cas:displayName>bob</cas:displayName>\n"
								+ "</cas:attributes></cas:authenticationSuccess></cas:serviceResponse>"
						: "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'><cas:authenticationFailure code='INVALID_TICKET'>"
								+ "not recognized</cas:authenticationFailure></cas:serviceResponse>"));
		// Answers every request with 403, whatever the multiticket.
		server.createContext("/cs/Satellite", exchange -> answer(exchange, 403, "TicketValidationException: the multiticket is not valid"));
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/**
	 * The multiticket goes both into the parameters and into the query string, so both views of
	 * the request agree; null gives a request with neither.
	 */
	private static MockHttpServletRequest request(String method, String multiticket) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/cs/ContentServer");
		request.setContextPath("/cs");
		if (multiticket != null) {
			request.addParameter("multiticket", multiticket);
			request.setQueryString("multiticket=" + multiticket);
		}
		return request;
	}

	@Test
	public void aStatelessMultiticketWithoutTimeoutLetsTheUserInAndLeavesAtSingleSignOut() throws Exception {
		CASConfig config = new CASConfig();
		config.setCasUrl(base + "/cas");
		config.setProxyTickets(false);
		config.setProtectedMappingStatelessIncludes(Arrays.asList("/ContentServer*"));
		CASProvider provider = new CASProvider();
		provider.setConfig(config);
		CASFilter filter = new CASFilter();
		filter.setConfig(config);
		filter.setProvider(provider);
		filter.init(new MockFilterConfig());

		// The login passes if the chain received the request and the multiticket can be read back
		// from the shared storage.
		MockHttpServletRequest login = request("GET", "multi-ST-1");
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(login, new MockHttpServletResponse(), chain);
		assertNotNull(chain.getRequest());
		assertNotNull(MultiTicketStorage.getInstance().retrieve("multi-ST-1"));

		// A POST whose logoutRequest parameter names the multiticket in its SessionIndex must
		// remove that entry from the storage singleton, which would otherwise keep it beyond this
		// test.
		MockHttpServletRequest logout = request("POST", null);
		logout.addParameter("logoutRequest", "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
				+ "<samlp:SessionIndex>multi-ST-1</samlp:SessionIndex></samlp:LogoutRequest>");
		filter.doFilter(logout, new MockHttpServletResponse(), new MockFilterChain());
		assertNull(MultiTicketStorage.getInstance().retrieve("multi-ST-1"));
		filter.destroy();
	}

	@Test
	public void aSatelliteRefusesAMultiticketTheCsRefusesOrCannotBeAsked() throws Exception {
		CASConfig config = new CASConfig();
		// With authRedirect off, a refusal is written into the response rather than handed on.
		config.setAuthRedirect(false);
		config.setProtectedMappingIncludes(Arrays.asList("/ContentServer*"));
		CASMTValidationFilter filter = new CASMTValidationFilter();
		filter.setConfig(config);
		filter.init(new MockFilterConfig());

		filter.setCsUrl(base + "/cs");
		MockHttpServletResponse refused = new MockHttpServletResponse();
		// The multiticket holds "<" and ">", and the expected message shows them as &#60; and
		// &#62;, so the echoed ticket is escaped.
		filter.doFilter(request("GET", "multi-<b>"), refused, new MockFilterChain());
		assertEquals(403, refused.getStatus());
		assertEquals("Multi ticket multi-&#60;b&#62; is either invalid or already expired", refused.getContentAsString().trim());

		// Binding a ServerSocket to port 0 and closing it at once yields a port that was free a
		// moment ago, so a connection to it is expected to be refused.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		filter.setCsUrl("http://localhost:" + closed + "/cs");
		MockHttpServletResponse unreachable = new MockHttpServletResponse();
		filter.doFilter(request("GET", "multi-x"), unreachable, new MockFilterChain());
		assertEquals("CAS is not avalilable", unreachable.getContentAsString().trim());
		// With authRedirect on, the same unreachable case hands the request on instead, which the
		// "next" attribute shows.
		config.setAuthRedirect(true);
		MockHttpServletRequest redirected = request("GET", "multi-x");
		filter.doFilter(redirected, new MockHttpServletResponse(), new MockFilterChain());
		assertEquals("called", redirected.getAttribute("next"));
	}
}
