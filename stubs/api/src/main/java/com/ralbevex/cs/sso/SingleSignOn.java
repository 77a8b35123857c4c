/*
 * Stand-in for the content server API (a host that can't be had here, see README): the
 * plug-in the content server asks whether a request carries a login.
 */
package com.ralbevex.cs.sso;

import java.util.Map;

public interface SingleSignOn {

	/**
	 * @param in the request's parameters
	 * @param out filled with "username" and "currentUser" of the login
	 * @return true when the request carries a login
	 */
	boolean validateLogin(Map in, Map out);
}
