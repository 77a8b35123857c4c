/*
 * Starts the hosts once per class in the OAM role and drives them through headers, tickets,
 * multitickets, the resolver page and the example client, checking each answer's status and body.
 */
package stubs.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbevex.wem.sso.SSOAssertionHolder;
import com.ralbevex.wem.sso.SSOException;
import com.ralbevex.wem.sso.example.SSOClientExample;
import com.ralbevex.wem.sso.oam.OAMAssertion;
import com.ralbevex.wem.sso.oam.OAMPrincipal;
import com.ralbevex.wem.sso.oam.OAMProvider;
import com.ralbevex.wem.sso.oam.RemoteUsernameResolver;
import com.ralbevex.wem.sso.oam.conf.OAMConfig;

import stubs.cs.Hosts.Answer;

/**
 * The OAM client and the CS-side plug-ins in the running CS stand-in (OAM role) and token service.
 */
public class OamRoleTest {

	private static Hosts hosts;
	private static OAMProvider provider;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("cs.oam.multiticketTimeout", "3000");
		hosts = new Hosts("oam");
		OAMConfig config = new OAMConfig();
		config.setTicketUrl(hosts.tokenService);
		config.setServiceUrl(hosts.cs + "/REST");
		config.setSignoutUrl(hosts.cs);
		config.setSignoutPath("oam_logout_success");
		provider = new OAMProvider();
		provider.setConfig(config);
	}

	@AfterClass
	public static void stop() throws Exception {
		hosts.stop();
	}

	private static Answer page(String query, String... headers) throws Exception {
		return Hosts.send(hosts.cs + "/ContentServer" + query, null, headers);
	}

	@Test
	public void headerLoginKeepsTheCsUserInTheSessionUntilLogout() throws Exception {
		Answer bob = page("?pagename=home", "OAM_REMOTE_USER", "bob", "OAM_IDENTITY_ASSERTION", "assert");
		assertEquals(200, bob.status);
		assertEquals("currentUser=2\nusername=bob\n", bob.body);

		assertEquals("currentUser=2\nusername=bob\n", page("", "Cookie", bob.cookie).body);

		Answer ann = page("", "Cookie", bob.cookie, "OAM_REMOTE_USER", "ann", "OAM_IDENTITY_ASSERTION", "assert");
		assertEquals("currentUser=3\nusername=ann\n", ann.body);
		assertNotEquals(bob.cookie, ann.cookie);

		Hosts.send(hosts.cs + "/oam_logout_success", null, "Cookie", ann.cookie);
		assertTrue(page("", "Cookie", ann.cookie).body.contains("Not logged in"));
	}

	@Test
	public void requestsWithoutAnAssertedLoginArePassedOnUnprotected() throws Exception {
		String[][] requests = { {}, { "OAM_REMOTE_USER", "bob" },
				{ "FATGATE_POLICY", "unprotected", "OAM_REMOTE_USER", "bob", "OAM_IDENTITY_ASSERTION", "assert" } };
		for (String[] headers : requests) {
			Answer answer = page("", headers);
			assertEquals(403, answer.status);
			assertTrue(answer.body, answer.body.contains("Not logged in"));
		}
		Answer unknown = page("", "OAM_REMOTE_USER", "nobody", "OAM_IDENTITY_ASSERTION", "assert");
		assertEquals(403, unknown.status);
		assertTrue(unknown.body.contains("Failed to map remote user nobody"));
	}

	@Test
	public void aTicketIsValidatedThroughTheTokenServiceAndInvalidatedAfterUse() throws Exception {
		String ticket = provider.getTicket(null, "bob", "bobpass");
		assertEquals("currentUser=2\nusername=bob\n", page("?ticket=" + ticket).body);
		assertEquals(403, page("?ticket=" + ticket).status);
		assertEquals(403, page("?ticket=bad").status);
	}

	@Test
	public void aMultiticketAssertionIsKeptUntilTheCleanupTimerDropsIt() throws Exception {
		String multiticket = provider.getMultiTicket("bob", "bobpass");
		assertEquals(200, page("?multiticket=" + multiticket).status);
		provider.invalidate(multiticket, null);
		assertEquals("currentUser=2\nusername=bob\n", page("?multiticket=" + multiticket).body);
		Thread.sleep(13500);
		assertEquals(403, page("?multiticket=" + multiticket).status);
	}

	@Test
	public void theProviderDerivesProxyTicketsAndInvalidatesThem() throws Exception {
		String ticket = provider.getTicket(null, "bob", "bobpass");
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("multiticket", "M-1");
		OAMAssertion assertion = new OAMAssertion(new OAMPrincipal(attributes));
		assertion.setTicket(ticket);
		SSOAssertionHolder.set(assertion);
		String proxy = provider.getTicket("http://app");
		assertEquals("M-1", provider.getMultiTicket());
		SSOAssertionHolder.set(null);

		assertEquals("bob", provider.validate(null, proxy, null).getPrincipal().getAttribute("username"));
		assertEquals(hosts.cs + "/oam_logout_success", provider.getSignoutUrl("http://back"));
		provider.invalidate(ticket, null);
		try {
			provider.validate(null, ticket, null);
			fail("an invalidated ticket validated");
		} catch (SSOException e) {
			assertTrue(e.getMessage().contains("invalid"));
		}
	}

	@Test
	public void theResolverPageAnswersRemoteUsernameResolver() throws Exception {
		RemoteUsernameResolver resolver = new RemoteUsernameResolver();
		resolver.setCsServerUrl(hosts.cs + "/resolver");
		Map<String, Object> mapped = resolver.getUserMappedAttributes("b.smith", "fwadmin", "xceladmin", "uid");
		assertEquals("bob", mapped.get("username"));
		assertEquals("2", mapped.get("currentUser"));
		assertEquals("Browser,Visitor", mapped.get("currentACL"));
		assertEquals("1800", mapped.get("cs.timeout"));

		Map<String, Object> byName = resolver.getUserAttributes("ann", "fwadmin", "xceladmin");
		assertEquals("3", byName.get("currentUser"));
		assertEquals("unknown@someplace.com", byName.get("email"));

		assertNull(resolver.getUserMappedAttributes("nobody", "fwadmin", "xceladmin", "uid"));
		assertNull(resolver.getUserMappedAttributes("b.smith", "fwadmin", "wrong", "uid"));
	}

	@Test
	public void theDescriptionsPageListsTheLoggers() throws Exception {
		Answer answer = Hosts.send(hosts.cs + "/descriptions", null);
		assertTrue(answer.body.startsWith("commons-logging.properties"));
		for (String logger : new String[] { "com.ralbevex.wem.sso = INFO", "org.jasig.cas.client = WARN",
				"org.jasig.cas.client.util.CommonUtils = ERROR", "com.ralbevex.rest = WARN", "com.ralbevex.rest.time = INFO" })
			assertTrue(logger, answer.body.contains(logger));
	}

	@Test
	public void theExampleClientGetsATicketAndValidatesALogin() throws Exception {
		System.setProperty("sso.ticketUrl", hosts.tokenService);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			SSOClientExample.main(new String[] { "oam-sso.xml", "bob", "bobpass" });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("principal: bob"));
	}
}
