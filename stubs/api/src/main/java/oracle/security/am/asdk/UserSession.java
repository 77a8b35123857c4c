/*
 * Stand-in for the OAM access client SDK (a server that can't be had here, see README): a login
 * session of the stand-in server.
 */
package oracle.security.am.asdk;

import java.util.Hashtable;
import java.util.UUID;

public class UserSession {

	public static final int AWAITINGLOGIN = 0;
	public static final int LOGGEDIN = 1;
	public static final int LOGINFAILED = 2;
	public static final int EXPIRED = 3;
	public static final int LOGGEDOUT = 4;

	private String sessionToken;

	private int status;

	/**
	 * Logs the user named by "userid" in with "password".
	 */
	public UserSession(ResourceRequest request, Hashtable<String, String> credentials) throws AccessException {
		AccessClient client = AccessClient.getDefault();
		if (request.isProtected() && client.checkPassword(credentials.get("userid"), credentials.get("password"))) {
			sessionToken = UUID.randomUUID().toString();
			AccessClient.sessions.put(sessionToken, new Object[] { credentials.get("userid"),
					System.currentTimeMillis() + client.sessionTimeoutMillis() });
			status = LOGGEDIN;
		} else {
			status = LOGINFAILED;
		}
	}

	/**
	 * Finds the session of a token.
	 */
	public UserSession(String sessionToken) throws AccessException {
		AccessClient.getDefault();
		Object[] session = AccessClient.sessions.get(sessionToken);
		if (session == null) {
			throw new AccessException("Unknown session token");
		}
		this.sessionToken = sessionToken;
		if ((Long) session[1] > System.currentTimeMillis()) {
			status = LOGGEDIN;
		} else {
			AccessClient.sessions.remove(sessionToken);
			status = EXPIRED;
		}
	}

	public int getStatus() {
		return status;
	}

	public boolean isAuthorized(ResourceRequest request) {
		return status == LOGGEDIN && request.isProtected();
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void logoff() {
		AccessClient.sessions.remove(sessionToken);
		status = LOGGEDOUT;
	}
}
