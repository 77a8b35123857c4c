/*
 * The answer to one HTTP request made by HttpUtil: its status and its body.
 */
package com.ralbevex.wem.sso.client;

import java.io.UnsupportedEncodingException;

public class IDCSResponse {

	private final int status;
	private final byte[] body;

	public IDCSResponse(int status, byte[] body) {
		this.status = status;
		this.body = body;
	}

	public int getStatus() {
		return status;
	}

	public String getResponseBodyAsString(String charset) throws UnsupportedEncodingException {
		return new String(body, charset);
	}
}
