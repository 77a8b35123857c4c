/*
 * Sends one HTTP request, through a proxy when asked, and reads the whole answer, error answers
 * included.
 */
package com.ralbevex.wem.sso.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

/**
 * Every call opens a new connection and closes it before returning, so instances keep no state
 * between requests.
 */
public class HttpUtil {

	/**
	 * The steps run in a fixed order: proxy choice, request method, caller headers, optional body,
	 * then status and answer. When headers is null, no request headers are set apart from the
	 * default Content-Type added when there is a body.
	 */
	public static IDCSResponse doHttpRequest(String url, String method, String body, Map<String, String> headers,
			boolean hasProxy, String proxyHost, int proxyPort) throws IOException {
		// When hasProxy is false, proxyHost and proxyPort are ignored.
		Proxy proxy = hasProxy ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort))
				: Proxy.NO_PROXY;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		conn.setRequestMethod(method);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		if (body != null) {
			conn.setDoOutput(true);
			// The default form type is added only when the caller's map has no entry under the
			// exact key "Content-Type".
			if (headers == null || !headers.containsKey("Content-Type")) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		int status = conn.getResponseCode();
		// A status of 400 or more reads the error stream instead; for example, a 404 answer still
		// returns its body. getErrorStream can return null, hence the check below.
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				answer.write(buffer, 0, n);
			}
			in.close();
		}
		conn.disconnect();
		// The body is kept as raw bytes, and the caller picks the charset through
		// getResponseBodyAsString.
		return new IDCSResponse(status, answer.toByteArray());
	}
}
