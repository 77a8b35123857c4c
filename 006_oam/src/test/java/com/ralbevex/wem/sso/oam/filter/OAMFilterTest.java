/*
 * Drives OAMFilter with a real OAMProvider and UsernameResolver set up by start(), which writes
 * SSOConfig.xml into a temporary web app root and calls init with a servlet context on it.
 * Requests carry headers added by request(). Results are read from the session's "assertion"
 * attribute, the session timeout and SSOAssertionHolder. The tests cover one-time encryption of
 * the credentials in the file, header login with and without trust mode, and replicated login from
 * a posted encrypted assertion.
 */
package com.ralbevex.wem.sso.oam.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import com.ralbevex.security.common.SecurityBasis;
import com.ralbevex.security.common.SecurityCrypto;
import com.ralbevex.wem.sso.SSOAssertionHolder;
import com.ralbevex.wem.sso.common.XMLSecurityHelper;
import com.ralbevex.wem.sso.oam.OAMAssertion;
import com.ralbevex.wem.sso.oam.OAMPrincipal;
import com.ralbevex.wem.sso.oam.OAMProvider;
import com.ralbevex.wem.sso.oam.UsernameResolver;
import com.ralbevex.wem.sso.oam.conf.OAMConfig;

public class OAMFilterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Replaced by each start() call, so a test that starts twice sees the config of the second
	 * filter.
	 */
	private OAMConfig config;

	/** A filter joined as the SSOConfig.xml of the CS web app joins it, over the CS stand-in's users. */
	private OAMFilter start(boolean trust, boolean replicated, String dbUsername) throws Exception {
		File classes = new File(folder.getRoot(), "WEB-INF/classes");
		classes.mkdirs();
		File file = new File(classes, "SSOConfig.xml");
		// The file is written only when absent, so a second start in the same test reuses the file
		// the first init rewrote.
		if (!file.exists())
			Files.write(file.toPath(), ("<beans><bean id=\"ssoconfig\">"
					+ "<property name=\"dbUsername\" value=\"fwadmin\"/><property name=\"dbPassword\" value=\"xceladmin\"/>"
					+ "</bean></beans>").getBytes(StandardCharsets.UTF_8));
		config = new OAMConfig();
		config.setTicketUrl("http://localhost:1/unused");
		config.getProtectedMappingIncludes().add("/ContentServer*");
		config.setDbUsername(dbUsername);
		// A plain user is paired with the plain password; any other user is taken to be the
		// encrypted one already in the file, so the password is encrypted to match.
		config.setDbPassword(dbUsername.equals("fwadmin") ? "xceladmin" : new XMLSecurityHelper().encrypt("xceladmin"));
		OAMProvider provider = new OAMProvider();
		provider.setConfig(config);
		OAMFilter filter = new OAMFilter();
		filter.setConfig(config);
		filter.setProvider(provider);
		filter.setIdentityResolver(new UsernameResolver());
		filter.setTrustConfigured(trust);
		filter.setReplicatedLogin(replicated);
		// The context is rooted at the temporary folder with a file system loader, so
		// WEB-INF/classes/SSOConfig.xml resolves to the file written above.
		filter.init(new MockFilterConfig(new MockServletContext("file:" + folder.getRoot().getPath(), new FileSystemResourceLoader())));
		return filter;
	}

	/**
	 * Headers come as name, value pairs, so an even count is required; an odd count would read
	 * past the array.
	 */
	private static MockHttpServletRequest request(String method, String... headers) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/cs/ContentServer");
		request.setContextPath("/cs");
		for (int i = 0; i < headers.length; i += 2)
			request.addHeader(headers[i], headers[i + 1]);
		return request;
	}

	/**
	 * Gives null when no session exists, so a test can check that no login happened without
	 * creating one.
	 */
	private static OAMAssertion sessionAssertion(MockHttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session == null ? null : (OAMAssertion) session.getAttribute("assertion");
	}

	@Test
	public void initEncryptsTheDatabaseCredentialsOnceAndDecryptsThemAfterwards() throws Exception {
		// After the first init, the file's dbUsername is stored encrypted and dbPassword decrypts
		// back to the plain password.
		start(false, false, "fwadmin");
		XMLSecurityHelper helper = new XMLSecurityHelper();
		helper.setBasePath(folder.getRoot().getPath() + "/WEB-INF/classes/");
		helper.loadConfiguration("SSOConfig.xml");
		String stored = helper.findValue("dbUsername");
		assertTrue(helper.isEncrypted(stored));
		assertEquals("xceladmin", helper.decrypt(helper.findValue("dbPassword")));

		// Starting again with the stored encrypted user leaves plain values in the config and the
		// file unchanged, so encryption happens only once.
		start(false, false, stored);
		assertEquals("fwadmin", config.getDbUsername());
		assertEquals("xceladmin", config.getDbPassword());
		helper.loadConfiguration("SSOConfig.xml");
		assertEquals(stored, helper.findValue("dbUsername"));
	}

	@Test
	public void aHeaderLoginKeepsTheAssertionForTheCsTimeout() throws Exception {
		// The remote-user header together with an identity-assertion header passes the request on.
		// The session assertion then carries username bob, and the session timeout takes the
		// resolver's 1800. The holder exposes the resolver's email.
		MockHttpServletRequest request = request("GET", "OAM_REMOTE_USER", "bob", "OAM_IDENTITY_ASSERTION", "a");
		MockFilterChain chain = new MockFilterChain();
		start(false, false, "fwadmin").doFilter(request, new MockHttpServletResponse(), chain);
		assertNotNull(chain.getRequest());
		assertEquals("bob", sessionAssertion(request).getPrincipal().getAttribute("username"));
		assertEquals(1800, request.getSession().getMaxInactiveInterval());
		assertEquals("bob@example.com", ((OAMAssertion) SSOAssertionHolder.get()).getPrincipal().getAttribute("email"));
	}

	@Test
	public void onlyTrustModeLetsTheRemoteNameAloneLogIn() throws Exception {
		// Without trust mode, the remote-user header alone creates no session assertion; with
		// trust mode, the same header logs bob in.
		MockHttpServletRequest untrusted = request("GET", "OAM_REMOTE_USER", "bob");
		start(false, false, "fwadmin").doFilter(untrusted, new MockHttpServletResponse(), new MockFilterChain());
		assertNull(sessionAssertion(untrusted));

		MockHttpServletRequest trusted = request("GET", "OAM_REMOTE_USER", "bob");
		start(true, false, "fwadmin").doFilter(trusted, new MockHttpServletResponse(), new MockFilterChain());
		assertEquals("bob", sessionAssertion(trusted).getPrincipal().getAttribute("username"));
	}

	@Test
	public void aReplicatedLoginPutsTheAssertionPostedInTheSession() throws Exception {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("username", "ann");
		attributes.put("cs.timeout", "600");
		// The assertion for ann with a timeout of 600 is serialised, then written as two lowercase
		// hex digits per byte. The "& 0xff" keeps a negative byte such as -1 to "ff" rather than a
		// sign-extended value. The hex is then encrypted with the general private key.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(new OAMAssertion(new OAMPrincipal(attributes)));
		out.close();
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes.toByteArray())
			hex.append(String.format("%02x", b & 0xff));
		SecurityCrypto crypto = SecurityBasis.getInstance().getSecurityCrypto();
		OAMFilter filter = start(false, true, "fwadmin");

		MockHttpServletRequest post = request("POST");
		post.addParameter("remoteLogin", crypto.encrypt(hex.toString(), SecurityBasis.getInstance().getGeneralSecurityKeys().getPrivateKey()));
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The post is answered with 200, and its session gets ann with a max inactive interval of
		// 600 taken from cs.timeout.
		filter.doFilter(post, response, new MockFilterChain());
		assertEquals(200, response.getStatus());
		assertEquals("ann", sessionAssertion(post).getPrincipal().getAttribute("username"));
		assertEquals(600, post.getSession().getMaxInactiveInterval());

		// A payload encrypted with the same key but not made from a serialised assertion is
		// refused with 403.
		MockHttpServletRequest garbage = request("POST");
		garbage.addParameter("remoteLogin", crypto.encrypt("0badc0de", SecurityBasis.getInstance().getGeneralSecurityKeys().getPrivateKey()));
		response = new MockHttpServletResponse();
		filter.doFilter(garbage, response, new MockFilterChain());
		assertEquals(403, response.getStatus());
	}
}
