package stubs.cs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the token service and the CS stand-in from their web.xml in one embedded Jetty, as the
 * README's hosts run them. The CS web app runs from the copy the build makes in target/test-cs,
 * since it writes its SSOConfig.xml into WEB-INF/classes.
 */
public class Hosts {

	public final int port;
	public final String cs;
	public final String tokenService;
	private final Server server;

	public Hosts(String role) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		cs = "http://localhost:" + port + "/cs";
		tokenService = "http://localhost:" + port + "/FwTokenService/TokenAuthority";
		System.setProperty("cs.role", role);
		System.setProperty("cs.oam.ticketUrl", tokenService);
		System.setProperty("cs.oam.serviceUrl", cs + "/REST");

		Path webapp = Paths.get("target/test-cs");
		Files.deleteIfExists(webapp.resolve("WEB-INF/classes/SSOConfig.role"));

		ContextHandlerCollection contexts = new ContextHandlerCollection();
		contexts.addHandler(webApp("/FwTokenService", new File("../../001_sso/src/main/webapp")));
		contexts.addHandler(webApp("/cs", webapp.toFile()));
		server = new Server(port);
		server.setHandler(contexts);
		server.start();
	}

	private static WebAppContext webApp(String path, File dir) {
		WebAppContext context = new WebAppContext(dir.getPath(), path);
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		return context;
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** An answer: status, body and the session cookie it set, if any. */
	public static class Answer {
		public int status;
		public String body;
		public String cookie;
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
		for (Map.Entry<String, java.util.List<String>> header : conn.getHeaderFields().entrySet())
			if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
				answer.cookie = header.getValue().get(0).split(";")[0];
		return answer;
	}
}
