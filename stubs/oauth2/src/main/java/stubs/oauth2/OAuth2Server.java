/*
 * Stand-in for the IDCS and RHSSO OAuth2 servers (a sign-in service that can't be had here, see
 * README), on the JDK's HTTP server:
 *   POST TOKEN_PATH  password grant with the client's Basic credentials -> {"access_token": ...}
 *   GET  ME_PATH       (IDCS)  bearer token -> {"id": ..., "userName": ...}
 *   GET  USERINFO_PATH (RHSSO) bearer token -> {"user_id": ..., "preferred_username": ...}
 * The client and the users (user.NAME=PASSWORD) come from a properties file.
 * Start: java -cp stubs/oauth2/target/classes stubs.oauth2.OAuth2Server PORT stubs/oauth2/users.properties
 */
package stubs.oauth2;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OAuth2Server {

	public static final String TOKEN_PATH = "/oauth2/v1/token";
	public static final String ME_PATH = "/admin/v1/Me";
	public static final String USERINFO_PATH = "/protocol/openid-connect/userinfo";

	private final Properties settings;
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final HttpServer server;

	public OAuth2Server(int port, Properties settings) throws IOException {
		this.settings = settings;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(TOKEN_PATH, this::token);
		server.createContext(ME_PATH, exchange -> userInfo(exchange, "id", "userName"));
		server.createContext(USERINFO_PATH, exchange -> userInfo(exchange, "user_id", "preferred_username"));
	}

	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		InputStream in = new FileInputStream(args[1]);
		settings.load(in);
		in.close();
		new OAuth2Server(Integer.parseInt(args[0]), settings).start();
		System.out.println("OAuth2 stand-in listening on port " + args[0]);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void token(HttpExchange exchange) throws IOException {
		String basic = "Basic " + Base64.getEncoder().encodeToString((settings.getProperty("client.id") + ":"
				+ settings.getProperty("client.secret")).getBytes(StandardCharsets.UTF_8));
		if (!"POST".equals(exchange.getRequestMethod())
				|| !basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			reply(exchange, 401, "{\"error\":\"invalid_client\"}");
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : read(exchange.getRequestBody()).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String user = form.get("username");
		String password = settings.getProperty("user." + user);
		if (!"password".equals(form.get("grant_type")) || password == null || !password.equals(form.get("password"))) {
			reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
			return;
		}
		// The access token is an opaque random UUID, whereas IDCS and RHSSO issue signed JWT
		// access tokens.
		String token = UUID.randomUUID().toString();
		// Tokens stay valid until this server stops: the reply reports expires_in 3600 but nothing
		// enforces it, unlike a real OAuth2 server, which rejects expired access tokens.
		tokens.put(token, user);
		reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
	}

	private void userInfo(HttpExchange exchange, String idField, String nameField) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		String user = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
		if (user == null) {
			reply(exchange, 401, "{\"error\":\"invalid_token\"}");
		} else {
			reply(exchange, 200, "{\"" + idField + "\":\"id-" + user + "\",\"" + nameField + "\":\"" + user + "\"}");
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		return body.toString("UTF-8");
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
