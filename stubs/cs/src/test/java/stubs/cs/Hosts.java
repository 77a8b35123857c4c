/*
 * Picks a free port by briefly opening a socket on port 0, then sets every host URL as a system
 * property before any web app starts. One Jetty server then serves all contexts on that port.
 * `send` is the plain HTTP client the tests use against it; it does not follow redirects and keeps
 * only the name=value part of each cookie.
 */
package stubs.cs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import com.ralbevex.wem.sso.DynamicInjector;
import com.ralbevex.wem.sso.cas.cs.plugin.SSOValidatorPlugin;
import com.ralbevex.wem.sso.cas.filter.CASFilter;
import com.ralbevex.wem.sso.oam.filter.OAMFilter;

import COM.FutureTense.CS.Factory;

/**
 * Runs the hosts from their web.xml in one embedded Jetty, as the README's hosts run them: the
 * token service, the CS stand-in in a role, and on request the CAS server (its built war, with
 * JSP) and a satellite CS stand-in at /sat. Each CS stand-in runs from a copy of its web app in
 * target, since it writes into WEB-INF/classes, with class loaders of its own for the kit.
 */
public class Hosts {

	public final int port;
	public final String cs;
	public final String satellite;
	public final String casServer;
	public final String tokenService;
	private final Server server;

	public Hosts(String role, boolean withCas) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String base = "http://localhost:" + port;
		cs = base + "/cs";
		satellite = base + "/sat";
		casServer = base + "/cas";
		tokenService = base + "/FwTokenService/TokenAuthority";
		System.setProperty("cs.oam.ticketUrl", tokenService);
		System.setProperty("cs.oam.serviceUrl", cs + "/REST");
		System.setProperty("cs.cas.casUrl", casServer);
		System.setProperty("cs.loginUrl", cs + "/login");
		System.setProperty("cs.resolverUrl", cs + "/resolver");
		System.setProperty("cs.casLoginUrl", casServer + "/login");

		server = new Server(port);
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		WebAppContext tokenWebApp = new WebAppContext("../../001_sso/src/main/webapp", "/FwTokenService");
		tokenWebApp.setParentLoaderPriority(true);
		contexts.addHandler(tokenWebApp);
		contexts.addHandler(csWebApp("/cs", role, "target/test-cs"));
		if (withCas) {
			Path satelliteDir = Paths.get("target/test-sat");
			contexts.addHandler(csWebApp("/sat", "satellite", satelliteDir.toString()));
			Files.write(satelliteDir.resolve("WEB-INF/roles/satellite/satellite.properties"),
					("protocol=http://\nhost=localhost\nport=" + port + "\nservice=/cs/Satellite\n").getBytes(StandardCharsets.UTF_8));
			Configuration.ClassList.setServerDefault(server).addBefore(
					"org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
			WebAppContext cas = new WebAppContext("../../cas-server/target/cas.war", "/cas");
			cas.setTempDirectory(new File("target/test-cas"));
			contexts.addHandler(cas);
		}
		for (org.eclipse.jetty.server.Handler handler : contexts.getHandlers())
			((WebAppContext) handler).setThrowUnavailableOnStartupException(true);
		server.setHandler(contexts);
		server.start();
	}

	public Hosts(String role) throws Exception {
		this(role, false);
	}

	private static WebAppContext csWebApp(String path, String role, String dir) throws IOException {
		Path webapp = Paths.get(dir);
		copy(Paths.get("src/main/webapp"), webapp);
		Files.createDirectories(webapp.resolve("WEB-INF/classes"));
		Files.deleteIfExists(webapp.resolve("WEB-INF/classes/SSOConfig.role"));
		WebAppContext context = new WebAppContext(dir, path);
		context.setInitParameter("cs.role", role);
		StringBuilder kit = new StringBuilder();
		for (Class<?> type : new Class<?>[] { DynamicInjector.class, OAMFilter.class, CASFilter.class,
				SSOValidatorPlugin.class, Factory.class, RoleListener.class })
			kit.append(kit.length() > 0 ? ";" : "").append(type.getProtectionDomain().getCodeSource().getLocation().getPath());
		context.setExtraClasspath(kit.toString());
		return context;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file))
					Files.createDirectories(target);
				else
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** An answer: status, body, the session cookie it set, if any, and where it redirects to. */
	public static class Answer {
		public int status;
		public String body;
		public String cookie;
		public String location;
	}

	/** Sends a request with the headers given (name, value, ...), and a form body when form is not null. */
	public static Answer send(String url, String form, String... headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(false);
		for (int i = 0; i < headers.length; i += 2)
			conn.setRequestProperty(headers[i], headers[i + 1]);
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		Answer answer = new Answer();
		answer.status = conn.getResponseCode();
		InputStream in = answer.status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			in.close();
		}
		answer.body = body.toString("UTF-8");
		answer.location = conn.getHeaderField("Location");
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet())
			if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
				for (String cookie : header.getValue())
					answer.cookie = (answer.cookie == null ? "" : answer.cookie + "; ") + cookie.split(";")[0];
		return answer;
	}
}
