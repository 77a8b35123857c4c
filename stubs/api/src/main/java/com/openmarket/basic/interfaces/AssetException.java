/*
 * Stand-in for the content server API (a host that can't be had here, see README).
 */
package com.openmarket.basic.interfaces;

public class AssetException extends Exception {

	private static final long serialVersionUID = 1L;

	public AssetException(String message) {
		super(message);
	}
}
