package stubs.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.jasig.cas.CentralAuthenticationServiceImpl;
import org.jasig.cas.authentication.principal.Principal;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.ticket.TicketException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

import com.ralbevex.security.common.SecurityCredential;
import com.ralbevex.wem.sso.cas.Cas;
import com.ralbevex.wem.sso.cas.custom.basis.CustomAuthenticator;
import com.ralbevex.wem.sso.cas.custom.basis.CustomConfiguration;
import com.ralbevex.wem.sso.cas.plugin.CSAuthenticationHandler;
import com.ralbevex.wem.sso.common.XMLSecurityHelper;

/**
 * The CAS server's plug-ins against the CS stand-in's login and resolver pages.
 */
public class CasPluginsOnCsTest {

	private static Hosts hosts;

	@BeforeClass
	public static void start() throws Exception {
		hosts = new Hosts("oam");
	}

	@AfterClass
	public static void stop() throws Exception {
		hosts.stop();
	}

	private static UsernamePasswordCredentials credentials(String username, String password) {
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials();
		credentials.setUsername(username);
		credentials.setPassword(password);
		return credentials;
	}

	@Test
	public void aCsLoginThroughCasAnswersTheUserWithTheCsAttributesAndTimeout() throws Exception {
		CSAuthenticationHandler handler = new CSAuthenticationHandler();
		handler.setLoginUrl(hosts.cs + "/login");
		CentralAuthenticationServiceImpl cas = Cas.create(handler);
		try {
			cas.createTicketGrantingTicket(credentials("bob", "wrong"));
			fail("a wrong CS password logged in");
		} catch (TicketException e) {
		}
		String st = cas.grantServiceTicket(cas.createTicketGrantingTicket(credentials("bob", "bobpass")), Cas.SERVICE);
		assertEquals(1800 * 1000L, CSAuthenticationHandler.csTimeOut);
		Principal principal = cas.validateServiceTicket(st, Cas.SERVICE).getChainedAuthentications().get(0).getPrincipal();
		assertEquals("bob", principal.getId());
		assertEquals("2", principal.getAttributes().get("currentUser"));
		assertEquals("Browser,Visitor", principal.getAttributes().get("currentACL"));
		assertEquals("1800", principal.getAttributes().get("timeout"));
	}

	@Test
	public void theResolverPageAnswersTheCasServerAndClearResolverCredentialsAreRewrittenEncrypted() throws Exception {
		final File file = File.createTempFile("customResolverCredential", ".xml");
		Files.copy(Paths.get("../../cas-server/src/main/webapp/WEB-INF/spring-configuration/customResolverCredential.xml"),
				file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		new CustomAuthenticator().setResourceLoader(new DefaultResourceLoader() {
			@Override
			protected Resource getResourceByPath(String path) {
				return new FileSystemResource(file);
			}
		});
		SecurityCredential credential = new SecurityCredential();
		credential.setUsername("fwadmin");
		credential.setPassword("xceladmin");
		new CustomConfiguration().setResolverCredential(credential);
		new CustomConfiguration().setResolverUrl(hosts.cs + "/resolver");

		Map<String, String> resolved = CustomAuthenticator.callCsResolverPage("a.jones", "uid");
		assertEquals("ann", resolved.get("username"));
		assertEquals("userid=3,ou=people", resolved.get("currentUser"));
		String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(stored, !stored.contains("xceladmin") && stored.contains("{AES}"));
		XMLSecurityHelper helper = new XMLSecurityHelper();
		helper.setBasePath(file.getParent() + "/");
		helper.loadConfiguration(file.getName());
		assertEquals("fwadmin", helper.decrypt(helper.findValue("username")));
	}
}
