/*
 * Stand-in for the security library of the content server (outside code, see README): posts a
 * string map as the form parameter "payload" and decodes the map in the reply.
 */
package com.ralbevex.security.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityRemotePost {

	private static Log log = LogFactory.getLog(SecurityRemotePost.class);

	/**
	 * @return the decoded reply, or null when the call fails
	 */
	public Map<String, Object> securePost(String url, Map<String, String> map) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(("payload=" + URLEncoder.encode(RemotePost.encode(map), "UTF-8"))
					.getBytes(StandardCharsets.UTF_8));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				log.error("POST to " + url + " answered " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new HashMap<String, Object>(RemotePost.decode(body.toString("UTF-8")));
		} catch (Exception e) {
			log.error("POST to " + url + " failed: " + e);
			return null;
		}
	}
}
