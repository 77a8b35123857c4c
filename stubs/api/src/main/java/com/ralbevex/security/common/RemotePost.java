/*
 * Stand-in for the security library of the content server (outside code, see README): the text
 * form of a string map sent between the kit's hosts, as URL-encoded key=value pairs joined by '&'.
 */
package com.ralbevex.security.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RemotePost {

	private static final String UTF8 = "UTF-8";

	public static String encode(Map<String, String> map) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(entry.getKey(), UTF8)).append('=')
					.append(URLEncoder.encode(entry.getValue(), UTF8));
		}
		return sb.toString();
	}

	public static Map<String, String> decode(String text) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null) {
			return map;
		}
		for (String pair : text.trim().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), UTF8),
						URLDecoder.decode(pair.substring(eq + 1), UTF8));
			}
		}
		return map;
	}
}
