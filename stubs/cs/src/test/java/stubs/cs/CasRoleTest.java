package stubs.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;

import org.jasig.cas.client.proxy.ProxyGrantingTicketStorageImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.ralbevex.wem.sso.SSOAssertionHolder;
import com.ralbevex.wem.sso.cas.CASProvider;
import com.ralbevex.wem.sso.cas.SSOAssertionCASAdapter;
import com.ralbevex.wem.sso.cas.conf.CASConfig;
import com.ralbevex.wem.sso.example.SSOClientExample;

import com.sun.net.httpserver.HttpServer;

import stubs.cs.Hosts.Answer;

/**
 * The CAS server and the CAS client in the running CS stand-in (CAS role) and its satellite.
 */
public class CasRoleTest {

	private static Hosts hosts;
	private static CASProvider provider;
	private static String page;

	@BeforeClass
	public static void start() throws Exception {
		hosts = new Hosts("cas", true);
		page = hosts.cs + "/ContentServer?pagename=home";
		CASConfig config = new CASConfig();
		config.setCasUrl(hosts.casServer);
		provider = new CASProvider();
		provider.setConfig(config);
	}

	@AfterClass
	public static void stop() throws Exception {
		hosts.stop();
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	/** Logs in at the CAS login form as a browser does; returns the answer to the form post. */
	private static Answer casLogin(String service, String password) throws Exception {
		Answer form = Hosts.send(hosts.casServer + "/login?service=" + encode(service), null);
		String lt = form.body.replaceAll("(?s).*name=\"lt\" value=\"([^\"]*)\".*", "$1");
		return Hosts.send(hosts.casServer + "/login?service=" + encode(service),
				"username=bob&password=" + password + "&lt=" + lt + "&_eventId=submit", "Cookie", form.cookie);
	}

	@Test
	public void aBrowserLogsInAtCasAndTheCsLetsItsSessionIn() throws Exception {
		Answer first = Hosts.send(page, null);
		assertEquals(302, first.status);
		assertEquals(hosts.casServer + "/login?service=" + encode(page), first.location);
		assertEquals(403, Hosts.send(page, null, "Pragma", "auth-redirect=false").status);
		Answer gateway = Hosts.send(page + "&gateway=true", null);
		assertEquals(hosts.casServer + "/login?service=" + encode(page + "&gateway=true&gatewayed=true") + "&gateway=true",
				gateway.location);
		assertTrue(Hosts.send(page + "&gateway=true&gatewayed=true", null).body.contains("Not logged in"));

		assertTrue(casLogin(page, "wrong").body.contains("name=\"lt\""));
		Answer login = casLogin(page, "bobpass");
		assertEquals(302, login.status);
		assertTrue(login.cookie.contains("CASTGC=TGT-"));
		assertTrue(login.location.startsWith(page + "&ticket=ST-"));

		Answer back = Hosts.send(login.location, null);
		assertEquals("currentUser=2\nusername=bob\n", back.body);
		assertEquals("currentUser=2\nusername=bob\n", Hosts.send(page, null, "Cookie", back.cookie).body);

		Answer again = Hosts.send(login.location, null, "Pragma", "auth-redirect=false");
		assertEquals(403, again.status);
		assertEquals(302, Hosts.send(page + "&ticket=ST-0-bad", null).status);
		assertTrue(Hosts.send(page + "&ticket=%3Cb%3E", null, "Pragma", "auth-redirect=false").body.contains("&#60;b&#62;"));

		Answer withHeader = casLogin(page, "bobpass");
		String ticket = withHeader.location.substring(withHeader.location.indexOf("ticket=") + 7);
		assertEquals("currentUser=2\nusername=bob\n", Hosts.send(withHeader.location, null, "X-CSRF-Token", ticket).body);
	}

	@Test
	public void casValidatesAServiceTicketWithTheCsAttributes() throws Exception {
		String ticket = provider.getTicket(page, "bob", "bobpass");
		String answer = Hosts.send(hosts.casServer + "/serviceValidate?service=" + encode(page) + "&ticket=" + ticket, null).body;
		assertTrue(answer, answer.contains("<cas:user>bob</cas:user>"));
		assertTrue(answer, answer.contains("<cas:currentUser>2</cas:currentUser>"));
		assertTrue(answer, answer.contains("<cas:timeout>1800</cas:timeout>"));
		assertTrue(Hosts.send(hosts.casServer + "/proxyValidate?service=" + encode(page) + "&ticket=" + ticket, null)
				.body.contains("INVALID_TICKET"));
	}

	@Test
	public void aMultiticketIsValidatedOnceAndThenServedFromStorage() throws Exception {
		String multiticket = provider.getMultiTicket("bob", "bobpass");
		assertTrue(multiticket.startsWith("multi-ST-"));
		assertEquals("currentUser=2\nusername=bob\n", Hosts.send(page + "&multiticket=" + multiticket, null).body);
		assertEquals("currentUser=2\nusername=bob\n", Hosts.send(page + "&multiticket=" + multiticket, null).body);
		String header = provider.getMultiTicket("bob", "bobpass");
		assertEquals("currentUser=2\nusername=bob\n", Hosts.send(page, null, "X-CSRF-Token", header).body);
	}

	@Test
	public void aSatelliteTakesTheMultiticketTheCsValidated() throws Exception {
		String multiticket = provider.getMultiTicket("bob", "bobpass");
		assertEquals("currentUser=2\nusername=bob\n",
				Hosts.send(hosts.satellite + "/ContentServer?multiticket=" + multiticket, null).body);
		assertTrue(Hosts.send(hosts.cs + "/Satellite?pagename=ralbevex/wem/sso/validateMultiticket&multiticket="
				+ multiticket, null).body.startsWith("Assertion:"));
	}

	@Test
	public void aValidatedUserGetsProxyTicketsTheCsAccepts() throws Exception {
		assertEquals(200, Hosts.send(hosts.cs + "/proxycallback?pgtIou=PGTIOU-1&pgtId=PGT-1", null).status);

		final ProxyGrantingTicketStorageImpl storage = new ProxyGrantingTicketStorageImpl();
		HttpServer receptor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receptor.createContext("/app/proxycallback", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			if (query != null && query.contains("pgtId="))
				storage.save(query.replaceAll(".*pgtIou=([^&]*).*", "$1"), query.replaceAll(".*pgtId=([^&]*).*", "$1"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		receptor.start();
		try {
			String app = "http://localhost:" + receptor.getAddress().getPort() + "/app/page";
			MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/page");
			request.setServerPort(receptor.getAddress().getPort());
			request.setContextPath("/app");
			SSOAssertionCASAdapter assertion = (SSOAssertionCASAdapter) provider.validate(
					provider.getProxyTicketValidator(request, storage), provider.getTicket(app, "bob", "bobpass"), app);
			SSOAssertionHolder.set(assertion.getCasAssertion());
			String proxyTicket = provider.getTicket(page);
			assertTrue(proxyTicket, proxyTicket.startsWith("ST-"));
			assertEquals("currentUser=2\nusername=bob\n", Hosts.send(page + "&ticket=" + proxyTicket, null).body);
		} finally {
			SSOAssertionHolder.set(null);
			receptor.stop(0);
		}
	}

	@Test
	public void casSingleSignOutEndsTheCsSession() throws Exception {
		Answer login = casLogin(page, "bobpass");
		String tgt = login.cookie.replaceAll(".*(CASTGC=[^;]*).*", "$1");
		Answer back = Hosts.send(login.location, null);
		Hosts.send(hosts.casServer + "/logout", null, "Cookie", tgt);
		Answer after = null;
		for (int i = 0; i < 50 && (after == null || after.status == 200); i++) {
			Thread.sleep(100);
			after = Hosts.send(page, null, "Cookie", back.cookie);
		}
		assertEquals(302, after.status);
	}

	@Test
	public void theExampleClientValidatesThroughACasConfigurationAndThroughCasInfo() throws Exception {
		System.setProperty("sso.casUrl", hosts.casServer);
		for (String configuration : new String[] { "cas-sso.xml", hosts.cs + "/" }) {
			PrintStream out = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed));
			try {
				SSOClientExample.main(new String[] { configuration, "bob", "bobpass", page });
			} finally {
				System.setOut(out);
			}
			assertTrue(printed.toString(), printed.toString().contains("principal: bob"));
			assertTrue(printed.toString(), printed.toString().contains("signout: " + hosts.casServer + "/logout?url=" + encode(page)));
		}
		SSOAssertionHolder.set(null);
	}
}
