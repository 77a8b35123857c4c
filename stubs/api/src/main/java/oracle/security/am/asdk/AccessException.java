/*
 * Stand-in for the OAM access client SDK (a server that can't be had here, see README).
 */
package oracle.security.am.asdk;

public class AccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccessException(String message) {
		super(message);
	}
}
