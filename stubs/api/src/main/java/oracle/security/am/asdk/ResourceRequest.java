/*
 * Stand-in for the OAM access client SDK (a server that can't be had here, see README): a
 * resource, protected when a pattern of the server's settings matches it.
 */
package oracle.security.am.asdk;

public class ResourceRequest {

	private final boolean isProtected;

	public ResourceRequest(String hostIdentifier, String resource, String operation) throws AccessException {
		this.isProtected = AccessClient.getDefault().isProtected(resource);
	}

	public boolean isProtected() {
		return isProtected;
	}
}
