/*
 * Stand-in for the OAM access client SDK (a server that can't be had here, see README): every
 * protected resource of the stand-in server uses a form login with user name and password.
 */
package oracle.security.am.asdk;

public class AuthenticationScheme {

	private final boolean form;

	public AuthenticationScheme(ResourceRequest request) {
		this.form = request.isProtected();
	}

	public boolean isForm() {
		return form;
	}
}
