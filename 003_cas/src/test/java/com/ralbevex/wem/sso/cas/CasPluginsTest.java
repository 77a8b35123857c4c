/*
 * Tests the kit's CAS plug-ins inside a real CentralAuthenticationServiceImpl built by Cas.create,
 * with Answering standing in for the customer authenticator. The tests cover login with custom
 * credentials and the principal attributes it produces, and ticket expiry under the CS timeout.
 * They also cover the login view action's mapping of codes to flow events, REST token login in
 * CSAuthenticationHandler, and attributes from CSAttributeDao. The rest check the coding of REST
 * tokens and parameter maps. CSAuthenticationHandler and CSAttributeDao keep static state, which
 * reset restores after every test.
 */
package com.ralbevex.wem.sso.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.CentralAuthenticationServiceImpl;
import org.jasig.cas.authentication.principal.Principal;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.ticket.TicketException;
import org.jasig.cas.ticket.TicketGrantingTicketImpl;
import org.jasig.cas.ticket.ServiceTicketImpl;
import org.jasig.cas.ticket.support.NeverExpiresExpirationPolicy;
import org.jasig.cas.authentication.ImmutableAuthentication;
import org.jasig.cas.authentication.principal.SimplePrincipal;
import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.webflow.execution.RequestContext;
import org.springframework.webflow.test.MockRequestContext;

import com.ralbevex.wem.sso.cas.custom.basis.CustomAuthenticator;
import com.ralbevex.wem.sso.cas.custom.basis.CustomCredentials;
import com.ralbevex.wem.sso.cas.custom.basis.CustomRestTokenCoding;
import com.ralbevex.wem.sso.cas.custom.interfaces.CustomAuthentication;
import com.ralbevex.wem.sso.cas.custom.util.EncodedParameterMap;
import com.ralbevex.wem.sso.cas.plugin.CSAttributeDao;
import com.ralbevex.wem.sso.cas.plugin.CSAuthenticationHandler;
import com.ralbevex.wem.sso.cas.plugin.CustomAuthenticationHandler;
import com.ralbevex.wem.sso.cas.ticket.CSTimeoutExpirationPolicy;
import com.ralbevex.wem.sso.cas.web.CustomLoginViewAction;

public class CasPluginsTest {

	/** An authenticator whose answers the test sets. */
	static class Answering extends CustomAuthenticator {
		/**
		 * Returned by every method except authenticate, which returns code only when the password
		 * attribute is "secret" and FAILURE otherwise.
		 */
		int code = CustomAuthentication.SUCCESS;
		boolean loggedOut;
		Answering() { setCustomRestCoder(new CustomRestTokenCoding()); }
		public int authenticate(CustomCredentials cred) { return "secret".equals(cred.getAttributes().get("password")) ? code : FAILURE; }
		public int authenticateRest(UsernamePasswordCredentials cred) { return code; }
		public int performLoginAction(RequestContext c, CustomAuthentication a, CentralAuthenticationService s) { return code; }
		public void performLogoutAction(HttpServletRequest request, HttpServletResponse response) { loggedOut = true; }
	}

	@After
	public void reset() {
		// Restores the two-hour default (7,200,000 ms) after tests that set 400 or 0. It also
		// clears the stored logins and the DAO's authenticator, all of which are static.
		CSAuthenticationHandler.csTimeOut = 2 * 60 * 60 * 1000;
		CSAuthenticationHandler.timeoutset = false;
		CSAuthenticationHandler.userIdMap.clear();
		CSAttributeDao.customAuthenticator = null;
	}

	/**
	 * Standard attributes, plus two extra ones (distinguishedName, department) and the password
	 * that Answering checks.
	 */
	private static CustomCredentials carol(String password) {
		CustomCredentials credentials = new CustomCredentials();
		Map<String, Object> attributes = credentials.getAttributes();
		attributes.put("username", "carol");
		attributes.put("displayName", "Carol");
		attributes.put("currentUser", "7");
		attributes.put("currentACL", "Browser");
		attributes.put("email", "carol@example.com");
		attributes.put("cstimeout", "600");
		attributes.put("distinguishedName", "cn=carol");
		attributes.put("department", "sales");
		attributes.put("password", password);
		return credentials;
	}

	private static CentralAuthenticationServiceImpl customCas(Answering authenticator) {
		CustomAuthenticationHandler handler = new CustomAuthenticationHandler();
		handler.setCustomAuthentication(authenticator);
		return Cas.create(handler);
	}

	@Test
	public void customCredentialsLogInThroughTheAuthenticatorAndGapsAloneTakeExtraAttributes() throws Exception {
		CentralAuthenticationServiceImpl cas = customCas(new Answering());
		// Logs in, grants a service ticket and validates it; the principal comes from the first
		// chained authentication.
		String st = cas.grantServiceTicket(cas.createTicketGrantingTicket(carol("secret")), Cas.SERVICE);
		Principal principal = cas.validateServiceTicket(st, Cas.SERVICE).getChainedAuthentications().get(0).getPrincipal();
		assertEquals("carol", principal.getId());
		// distinguishedName ends up as "Carol", the display name, not the supplied "cn=carol".
		// department, which no standard attribute fills, is kept.
		assertEquals("Carol", principal.getAttributes().get("distinguishedName"));
		assertEquals("7", principal.getAttributes().get("currentUser"));
		assertEquals("600", principal.getAttributes().get("cstimeout"));
		assertEquals("sales", principal.getAttributes().get("department"));
		try {
			cas.createTicketGrantingTicket(carol("wrong"));
			fail("wrong custom credentials logged in");
		} catch (TicketException e) {
		}
		// Even with the right password, a GOTOWEM answer fails the login, so only SUCCESS logs in.
		Answering goToWem = new Answering();
		goToWem.code = CustomAuthentication.GOTOWEM;
		try {
			customCas(goToWem).createTicketGrantingTicket(carol("secret"));
			fail("an answer other than SUCCESS logged in");
		} catch (TicketException e) {
		}
	}

	@Test
	public void grantingTicketsExpireAfterTheCsTimeoutSinceTheirLastUseAndServiceTicketsAfterOneUse() throws Exception {
		CentralAuthenticationServiceImpl cas = customCas(new Answering());
		// Timeline with a 400 ms timeout: the granting ticket is made at about 0 ms and used at
		// 250, which is within 400. A service ticket validates once and is refused the second
		// time. The late ticket is granted at about 500 ms and checked at about 950. About 450 ms
		// have passed since the last use, which is over 400, so both it and the idle granting
		// ticket are refused.
		CSAuthenticationHandler.csTimeOut = 400;
		String tgt = cas.createTicketGrantingTicket(carol("secret"));
		Thread.sleep(250);
		String st = cas.grantServiceTicket(tgt, Cas.SERVICE);
		cas.validateServiceTicket(st, Cas.SERVICE);
		try {
			cas.validateServiceTicket(st, Cas.SERVICE);
			fail("a service ticket was used twice");
		} catch (TicketException e) {
		}
		Thread.sleep(250);
		String late = cas.grantServiceTicket(tgt, Cas.SERVICE);
		Thread.sleep(450);
		try {
			cas.validateServiceTicket(late, Cas.SERVICE);
			fail("a service ticket outlived the CS timeout");
		} catch (TicketException e) {
		}
		try {
			cas.grantServiceTicket(tgt, Cas.SERVICE);
			fail("an idle granting ticket outlived the CS timeout");
		} catch (TicketException e) {
		}
	}

	@Test
	public void checkingAServiceTicketMovesItsGrantingTicketsLastUseForward() throws Exception {
		// Both tickets never expire on their own policies, so only CSTimeoutExpirationPolicy is
		// under test.
		TicketGrantingTicketImpl tgt = new TicketGrantingTicketImpl("TGT-1", new ImmutableAuthentication(
				new SimplePrincipal("carol")), new NeverExpiresExpirationPolicy());
		ServiceTicketImpl st = (ServiceTicketImpl) tgt.grantServiceTicket("ST-1", Cas.SERVICE, new NeverExpiresExpirationPolicy(), false);
		Thread.sleep(20);
		// isValidFor moves the service ticket's last use forward. The granting ticket stays older
		// until the policy checks the service ticket, after which both times are equal.
		st.isValidFor(Cas.SERVICE);
		assertTrue(tgt.getLastTimeUsed() < st.getLastTimeUsed());
		assertFalse(new CSTimeoutExpirationPolicy().isExpired(st));
		assertEquals(st.getLastTimeUsed(), tgt.getLastTimeUsed());
		// With a timeout of 0 the granting ticket is still not expired, while a null ticket counts
		// as expired.
		CSAuthenticationHandler.csTimeOut = 0;
		assertFalse(new CSTimeoutExpirationPolicy().isExpired(tgt));
		assertTrue(new CSTimeoutExpirationPolicy().isExpired(null));
	}

	@Test
	public void theLoginActionsCodesBecomeTheFlowsEventsAndSignoutReachesTheAuthenticator() throws Exception {
		CustomLoginViewAction action = new CustomLoginViewAction();
		Answering authenticator = new Answering();
		action.setCustomAuthentication(authenticator);
		// Pairs by index: codes 0, 1, 2, 3, 4, 5 and -1 give success, gotowem, error, redirect,
		// error, repeat and error.
		String[] events = { "success", "gotowem", "error", "redirect", "error", "repeat", "error" };
		int[] codes = { 0, 1, 2, 3, 4, 5, -1 };
		for (int i = 0; i < codes.length; i++) {
			authenticator.code = codes[i];
			assertEquals("code " + codes[i], events[i], action.execute(new MockRequestContext()).getId());
		}
		// The static signout reaches the authenticator set on the action instance above.
		CustomLoginViewAction.handleSignout(new MockHttpServletRequest(), new MockHttpServletResponse());
		assertTrue(authenticator.loggedOut);
		// With no authenticator, the action answers gotowem.
		action.setCustomAuthentication(null);
		assertEquals("gotowem", action.execute(new MockRequestContext()).getId());
	}

	@Test
	public void restTokenLoginsAreDecidedByAuthenticateRestAndOtherAnswersFallBackOnTheCsLogin() throws Exception {
		// The same token is both username and password. The result then follows authenticateRest:
		// SUCCESS passes, while FAILURE and GOTOWEM fail. With a different password the handler
		// falls back on the CS login at localhost port 1, and the test expects that login to fail.
		String token = new CustomRestTokenCoding().createAuthenticationToken(new String[] { "carol", "secret" });
		CSAuthenticationHandler handler = new CSAuthenticationHandler();
		handler.setLoginUrl("http://localhost:1/cs/login");
		Answering authenticator = new Answering();
		handler.setCustomAuthentication(authenticator);
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials();
		credentials.setUsername(token);
		credentials.setPassword(token);
		assertTrue(handler.authenticate(credentials));
		authenticator.code = CustomAuthentication.FAILURE;
		assertFalse(handler.authenticate(credentials));
		authenticator.code = CustomAuthentication.GOTOWEM;
		assertFalse(handler.authenticate(credentials));
		credentials.setPassword("other");
		authenticator.code = CustomAuthentication.SUCCESS;
		assertFalse(handler.authenticate(credentials));
	}

	@Test
	public void csAttributesComeFromTheStoredLoginOfTheUserTheTokenResolvesTo() {
		// With no stored login, a plain name yields username, displayName and distinguishedName,
		// all [dave]. The TreeMap sorts the keys so the text compares reliably.
		CSAttributeDao dao = new CSAttributeDao();
		assertEquals("{displayName=[dave], distinguishedName=[dave], username=[dave]}",
				new java.util.TreeMap<String, Object>(dao.getMultivaluedUserAttributes("dave")).toString());
		String token = new CustomRestTokenCoding().createAuthenticationToken(new String[] { "dave" });
		Map<String, String> login = new HashMap<String, String>();
		login.put("currentUser", "9");
		login.put("currentACL", "Browser");
		login.put("cstimeout", "60");
		login.put("password", token);
		// The stored login is keyed by user name, and its password is the token. Once the DAO has
		// an authenticator, the token resolves to "dave" and the attributes come from this login,
		// with cstimeout returned under "timeout".
		CSAuthenticationHandler.userIdMap.put("dave", login);
		dao.setCustomAuthenticator(new Answering());
		Map<String, java.util.List<Object>> attributes = dao.getMultivaluedUserAttributes(token);
		assertEquals("[dave]", attributes.get("username").toString());
		assertEquals("[9]", attributes.get("currentUser").toString());
		assertEquals("[Browser]", attributes.get("currentACL").toString());
		assertEquals("[60]", attributes.get("timeout").toString());
	}

	@Test
	public void tokensAndParameterMapsSurviveTheirEncoding() throws Exception {
		CustomRestTokenCoding coding = new CustomRestTokenCoding();
		// A password with a space and a non-ASCII letter survives the round trip, and a string
		// that is not a token extracts to null.
		String token = coding.createAuthenticationToken(new String[] { "ann", "pä ss" });
		assertTrue(coding.isEncodedAuthenticationToken(token));
		assertEquals("[ann, pä ss]", java.util.Arrays.toString(coding.extractFromAuthenticationToken(token)));
		assertEquals(null, coding.extractFromAuthenticationToken("plain"));
		Map<String, String> map = new HashMap<String, String>();
		// A value containing "=" and non-ASCII keys and values come back unchanged, and an empty
		// string decodes to an empty map.
		map.put("a", "b=c");
		map.put("user", "ünï");
		assertEquals(map, EncodedParameterMap.decode(EncodedParameterMap.encode(map)));
		assertTrue(EncodedParameterMap.decode("").isEmpty());
	}
}
