/*
 * Drives the TokenAuthority servlet end to end. Each test sets token.* system properties, runs
 * OAMTokenListener and the servlet's init through start, then posts requests with call. call
 * encodes a key/value map with RemotePost into the "payload" parameter and decodes the answer back
 * into a map. The OAM path writes an AccessClient settings file into a temporary folder. The
 * OAuth2 path starts a stub OAuth2Server and points the servlet at it. System properties and
 * TICKET_TIMEOUT are JVM-wide, so stop resets them after every test to keep one test's setup out
 * of the next.
 */
package com.ralbevex.wem.sso.oam.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContextEvent;

import oracle.security.am.asdk.AccessClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import com.ralbevex.security.common.RemotePost;

import stubs.oauth2.OAuth2Server;

public class TokenAuthorityTest {

	private static final String SERVICE = "http%3A%2F%2Flocalhost%3A8080%2Fcs%2FSatellite";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TokenAuthority authority;
	private OAuth2Server oauth2;

	/** Starts the servlet as the container does, over an OAM server whose sessions last the given seconds. */
	private void startOam(String sessionTimeout, String mode, boolean loginValidator) throws Exception {
		// The settings file is written with user bob (password bobpass), a protected pattern and
		// the session timeout. It goes into the folder that token.oblixPath names.
		Files.write(new File(folder.getRoot(), AccessClient.SETTINGS_FILE).toPath(), ("user.bob=bobpass\n"
				+ "protected.1=//localhost:*/cs/*\nsessionTimeout=" + sessionTimeout + "\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("token.oblixPath", folder.getRoot().getPath());
		System.setProperty("token.compatibilityMode", mode);
		System.setProperty("token.loginValidator", String.valueOf(loginValidator));
		// Turning IDCS off selects the OAM path; startOAuth2 turns it on instead.
		System.setProperty("token.enableIdcs", "false");
		start();
	}

	/**
	 * The listener's contextInitialized runs before the servlet's init, matching the container
	 * order of context listeners before servlets.
	 */
	private void start() throws Exception {
		new OAMTokenListener().contextInitialized(new ServletContextEvent(new MockServletContext()));
		authority = new TokenAuthority();
		authority.init(new MockServletConfig());
	}

	private void startOAuth2(String client, String validateEndpoint) throws Exception {
		Properties users = new Properties();
		users.setProperty("client.id", "kit");
		users.setProperty("client.secret", "kit-secret");
		users.setProperty("user.bob", "bobpass");
		// Port 0 is passed, and the real port is read back through getPort when building
		// token.idcsUrl.
		oauth2 = new OAuth2Server(0, users);
		oauth2.start();
		System.setProperty("token.enableIdcs", "true");
		// client is "idcs" or "rhsso". validateEndpoint picks the stub's ME_PATH or USERINFO_PATH
		// as the validation endpoint.
		System.setProperty("token.client", client);
		System.setProperty("token.idcsUrl", "http://127.0.0.1:" + oauth2.getPort());
		System.setProperty("token.clientId", "kit");
		System.setProperty("token.clientSecret", "kit-secret");
		System.setProperty("token.validateTokenEndpoint", validateEndpoint);
		start();
	}

	/**
	 * Destroys the servlet and stops the stub only when one was started. It then clears all nine
	 * token.* properties and restores TICKET_TIMEOUT to 15 minutes (900,000 ms), because
	 * ticketsExpireAfterTheTicketTimeout lowers it to 50.
	 */
	@After
	public void stop() {
		authority.destroy();
		if (oauth2 != null)
			oauth2.stop();
		for (String name : new String[] { "oblixPath", "compatibilityMode", "loginValidator", "enableIdcs", "client",
				"idcsUrl", "clientId", "clientSecret", "validateTokenEndpoint" })
			System.clearProperty("token." + name);
		TokenAuthority.TICKET_TIMEOUT = 15 * 60 * 1000;
	}

	/**
	 * Arguments alternate key and value; for example, call("action", "bogus") posts
	 * {action=bogus}. An odd count throws at pairs[i + 1]. Refusals still answer HTTP 200, with an
	 * "error" key in the decoded map, so the status is asserted here once for every test.
	 */
	private Map<String, String> call(String... pairs) throws Exception {
		Map<String, String> input = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2)
			input.put(pairs[i], pairs[i + 1]);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/TokenAuthority");
		request.addParameter("payload", RemotePost.encode(input));
		MockHttpServletResponse response = new MockHttpServletResponse();
		authority.doPost(request, response);
		assertEquals(200, response.getStatus());
		return RemotePost.decode(response.getContentAsString());
	}

	/**
	 * Returns the ticket from a request for SERVICE, or null when the answer carries an error
	 * instead.
	 */
	private String request(String password) throws Exception {
		return call("action", "request", "username", "bob", "password", password, "service", SERVICE).get("ticket");
	}

	@Test
	public void requestIssuesATicketOnlyForAValidLoginToAProtectedResource() throws Exception {
		// A valid login returns both a ticket and a sessionid. A wrong password, an unprotected
		// service, a missing password and an unknown action each return an error text.
		startOam("3600", "11G", true);
		Map<String, String> ok = call("action", "request", "username", "bob", "password", "bobpass", "service", SERVICE);
		assertNotNull(ok.get("ticket"));
		assertNotNull(ok.get("sessionid"));
		assertTrue(call("action", "request", "username", "bob", "password", "bad", "service", SERVICE).get("error")
				.contains("not logged in"));
		assertTrue(call("action", "request", "username", "bob", "password", "bobpass", "service",
				"http%3A%2F%2Flocalhost%3A8080%2Fother").get("error").contains("not protected"));
		assertTrue(call("action", "request", "username", "bob", "service", SERVICE).get("error").contains("Missing"));
		assertTrue(call("action", "bogus").get("error").contains("unrecognized"));
	}

	@Test
	public void proxyTicketsValidateToTheSourceSessionAndInvalidateOnlyThemselves() throws Exception {
		// In 10G mode, a proxy ticket shares its source's sessionid but cannot itself be proxied.
		// Invalidating the proxy ticket leaves the source valid; invalidating the source makes it
		// "invalid".
		startOam("3600", "10G", true);
		String ticket = request("bobpass");
		Map<String, String> proxy = call("action", "proxyrequest", "ticket", ticket);
		assertEquals(call("action", "validate", "ticket", ticket).get("sessionid"), proxy.get("sessionid"));
		assertTrue(call("action", "proxyrequest", "ticket", proxy.get("ticket")).get("error").contains("proxy ticket"));
		assertEquals("bob", call("action", "validate", "ticket", proxy.get("ticket")).get("username"));

		assertNotNull(call("action", "invalidate", "ticket", proxy.get("ticket")).get("success"));
		assertNotNull(call("action", "validate", "ticket", proxy.get("ticket")).get("error"));
		assertEquals("bob", call("action", "validate", "ticket", ticket).get("username"));

		assertNotNull(call("action", "invalidate", "ticket", ticket).get("success"));
		assertTrue(call("action", "validate", "ticket", ticket).get("error").contains("invalid"));
		assertTrue(call("action", "validate", "ticket", "unknown").get("error").contains("invalid"));
	}

	@Test
	public void aTicketWhoseSessionEndedIsRefusedAndDropped() throws Exception {
		// With a 1-second session and an 1100 ms sleep, the session has ended. The first validate
		// reports "User is not logged in", and the second finds the ticket gone, so the first
		// failure drops it.
		startOam("1", "11G", true);
		String ticket = request("bobpass");
		Thread.sleep(1100);
		assertEquals("User is not logged in", call("action", "validate", "ticket", ticket).get("error"));
		assertTrue(call("action", "validate", "ticket", ticket).get("error").contains("invalid"));
	}

	@Test
	public void withLoginValidatorOffAnEndedSessionStillValidates() throws Exception {
		// Same timing as above, but with loginValidator false the ended OAM session is not checked
		// and bob still validates.
		startOam("1", "11G", false);
		String ticket = request("bobpass");
		Thread.sleep(1100);
		assertEquals("bob", call("action", "validate", "ticket", ticket).get("username"));
	}

	@Test
	public void ticketsExpireAfterTheTicketTimeout() throws Exception {
		startOam("3600", "11G", true);
		// TICKET_TIMEOUT is set to 50 ms and the test sleeps 100 ms, so the ticket is past its
		// lifetime before validate.
		TokenAuthority.TICKET_TIMEOUT = 50;
		String ticket = request("bobpass");
		Thread.sleep(100);
		assertTrue(call("action", "validate", "ticket", ticket).get("error").contains("invalid"));
	}

	@Test
	public void anUnsupportedCompatibilityModeIsReported() throws Exception {
		// "9G" is accepted at start, and the unsupported mode is only reported as an error on the
		// first request.
		startOam("3600", "9G", true);
		assertTrue(call("action", "request", "username", "bob", "password", "bobpass", "service", SERVICE).get("error")
				.contains("Unsupported compatibilityMode=9G"));
	}

	@Test
	public void theIdleClientIsShutDownAndRebuiltAndDestroyShutsIt() throws Exception {
		// lastAccess is pushed back to 60,001 ms ago before the timer task runs. The task then
		// shuts the static AccessClient down and nulls it. The next request builds a new client,
		// and destroy shuts that new one down.
		startOam("3600", "11G", true);
		AccessClient client = staticClient();
		assertTrue(client.isInitialized());
		Field lastAccess = TokenAuthority.class.getDeclaredField("lastAccess");
		lastAccess.setAccessible(true);
		lastAccess.setLong(authority, System.currentTimeMillis() - 60 * 1000 - 1);
		authority.new AccessClientTimerTask(authority).run();
		assertFalse(client.isInitialized());
		assertNull(staticClient());

		assertNotNull(request("bobpass"));
		AccessClient rebuilt = staticClient();
		assertTrue(rebuilt.isInitialized());
		authority.destroy();
		assertFalse(rebuilt.isInitialized());
	}

	/**
	 * accessClient is a static field, hence get(null).
	 */
	private static AccessClient staticClient() throws Exception {
		Field field = TokenAuthority.class.getDeclaredField("accessClient");
		field.setAccessible(true);
		return (AccessClient) field.get(null);
	}

	@Test
	public void theListenerStopsTheTicketCacheAndACallWithoutActionFails() throws Exception {
		// contextDestroyed empties OAMTokenStorage, so the issued ticket is no longer found. A
		// POST without a payload parameter answers 500, unlike call, which expects 200.
		startOam("3600", "11G", true);
		String ticket = request("bobpass");
		new OAMTokenListener().contextDestroyed(new ServletContextEvent(new MockServletContext()));
		assertNull(OAMTokenStorage.getInstance().get(ticket));

		MockHttpServletResponse response = new MockHttpServletResponse();
		authority.doPost(new MockHttpServletRequest("POST", "/TokenAuthority"), response);
		assertEquals(500, response.getStatus());
	}

	/**
	 * Shared by both OAuth2 clients. A bad password fails with "Authentication failed" rather than
	 * the OAM text, and invalidating the source ticket makes it fail to validate.
	 */
	private void runOAuth2Actions() throws Exception {
		assertTrue(call("action", "request", "username", "bob", "password", "bad", "service", SERVICE).get("error")
				.contains("Authentication failed"));
		Map<String, String> ticket = call("action", "request", "username", "bob", "password", "bobpass", "service", SERVICE);
		Map<String, String> proxy = call("action", "proxyrequest", "ticket", ticket.get("ticket"));
		assertEquals(ticket.get("sessionid"), proxy.get("sessionid"));
		assertNotNull(call("action", "proxyrequest", "ticket", proxy.get("ticket")).get("error"));
		assertEquals("bob", call("action", "validate", "ticket", proxy.get("ticket")).get("username"));
		assertNotNull(call("action", "invalidate", "ticket", ticket.get("ticket")).get("success"));
		assertNotNull(call("action", "validate", "ticket", ticket.get("ticket")).get("error"));
	}

	@Test
	public void theFourActionsRunAgainstIdcs() throws Exception {
		startOAuth2("idcs", OAuth2Server.ME_PATH);
		runOAuth2Actions();
	}

	@Test
	public void theFourActionsRunAgainstRhsso() throws Exception {
		// Runs the shared actions with the userinfo endpoint, then starts a new servlet that
		// validates against ME_PATH.
		startOAuth2("rhsso", OAuth2Server.USERINFO_PATH);
		runOAuth2Actions();
		// a validation endpoint that does not answer user_id and preferred_username refuses the token
		System.setProperty("token.validateTokenEndpoint", OAuth2Server.ME_PATH);
		start();
		String ticket = request("bobpass");
		assertEquals("User is not logged in", call("action", "validate", "ticket", ticket).get("error"));
	}
}
