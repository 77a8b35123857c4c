/*
 * Tests how SSO finds its provider and configuration in three ways: the default classpath
 * configuration, a named classpath file, and a URL from which a casInfo page is fetched. The page
 * comes from a loopback HttpServer started once for the class. Its handler writes XML naming
 * RecordingProvider and RecordingConfig, and path prefixes select broken variants. Provider
 * instances are then fetched from DynamicInjector, so the test can read the calls they recorded.
 */
package com.ralbevex.wem.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class SSOTest {

	private static HttpServer server;
	private static String base;

	/** Answers casInfo pages from the path: /<case>/Satellite?pagename=ralbevex/wem/sso/casInfo */
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into base once the server
		// starts.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// "/notprovider/" names java.lang.String, which does not implement SSOProvider.
			// "/noticket/" drops ticketServerUrl. Both are used by badConfigurationsAreRefused.
			String provider = path.startsWith("/notprovider/") ? "java.lang.String" : RecordingProvider.class.getName();
			String body = "<casInfo><providerClass>" + provider + "</providerClass>"
					+ "<configClass>" + RecordingConfig.class.getName() + "</configClass>"
					+ (path.startsWith("/noticket/") ? "" : "<ticketServerUrl>http://cas.example:8080/cas/login</ticketServerUrl>")
					+ "</casInfo>";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length sent is the UTF-8 byte count, which is what sendResponseHeaders expects.
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void defaultSessionHandsEachCallToTheClasspathProvider() throws Exception {
		// The default session reports "recording", RecordingProvider's unchanged type. Each answer
		// below is the string the provider recorded for that call.
		SSOSession session = SSO.getSSOSession();
		assertEquals("recording", session.getProviderType());
		assertEquals("ticket:http://app", session.getTicket("http://app"));
		assertEquals("ticket:http://app:bob", session.getTicket("http://app", "bob", "pw"));
		assertEquals("multiticket:bob", session.getMultiTicket("bob", "pw"));
		assertEquals("signout:http://back", session.getSignoutUrl("http://back"));
		session.invalidate("T1", "http://app");
		// invalidate returns nothing, so its effect is checked in the calls of the provider
		// registered under "ssoprovider".
		RecordingProvider provider = DynamicInjector.instance().get("ssoprovider");
		assertTrue(provider.calls.contains("invalidate:T1"));
	}

	@Test
	public void atomicValidatorGetsATicketAndValidatesIt() throws Exception {
		new SSOAtomicValidator("named-sso.xml").validate("http://app", "ann", "pw");
		RecordingProvider provider = DynamicInjector.instance("named-sso.xml").get("ssoprovider");
		assertEquals("validate:ticket:http://app:ann", provider.calls.get(provider.calls.size() - 1));
	}

	@Test
	public void namedSessionLoadsItsClasspathFile() throws Exception {
		assertEquals("named", SSO.getSSOSession("named-sso.xml").getProviderType());
	}

	@Test
	public void namedSessionFromUrlRegistersTheProviderAndConfigTheCasInfoPageNames() throws Exception {
		SSOSession session = SSO.getSSOSession(base + "/cs");
		assertEquals("ticket:svc", session.getTicket("svc"));
		RecordingProvider provider = DynamicInjector.instance(base + "/cs").get("ssoprovider");
		RecordingConfig config = (RecordingConfig) provider.getConfig();
		assertEquals("http://cas.example:8080/cas", config.getTicketUrl());
		assertEquals(base + "/cs/REST", config.getServiceUrl());
		assertEquals("/v1", config.getRestPath());
	}

	@Test
	public void badConfigurationsAreRefused() throws Exception {
		// Parallel arrays: each name is paired with a fragment its SSOException message must
		// contain. A blank name is "invalid", and a missing file is named in the message.
		String[] names = { " ", "missing-sso.xml", base + "/noticket/", base + "/notprovider/" };
		String[] reasons = { "invalid", "missing-sso.xml", "ticketServerUrl is missing", "is not an SSOProvider" };
		for (int i = 0; i < names.length; i++) {
			try {
				new SSOAtomicValidator(names[i]).validate("svc", "u", "p");
				fail("accepted " + names[i]);
			} catch (SSOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(reasons[i]));
			}
		}
	}
}
