package com.ralbevex.wem.sso;

import javax.servlet.http.HttpSession;

/**
 * Event handler for login and logout ( single sign-off ) notification.
 */
public interface SSOHandler {

	// Handle a login event
	void handleLogin(String ticket, HttpSession session);

	//Handle a logout event
	void handleLogout(String ticket);

	//Returns true, if the session is currently active
	boolean isValid(String ticket);
}
