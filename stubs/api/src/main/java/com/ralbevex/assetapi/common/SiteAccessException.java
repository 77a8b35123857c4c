/*
 * Stand-in for the content server API (a host that can't be had here, see README).
 */
package com.ralbevex.assetapi.common;

public class SiteAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public SiteAccessException(String message) {
		super(message);
	}
}
