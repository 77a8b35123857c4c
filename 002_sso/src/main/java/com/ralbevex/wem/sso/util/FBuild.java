package com.ralbevex.wem.sso.util;

/**
 * Utility class managing build information.
 */
public class FBuild extends BuildBase {

	/**
	 * Text representing the build string for this build.
	 */
	private final static String m_sBuild = "Build Date: 2013-06-14 17:19:03 Number: 367 Revision: 157925";

	/**
	 * Default constructor.
	 */
	public FBuild() {
		// Construction also registers this version in the shared map kept by BuildBase.
		super(1998, "Examplesoft WebCenter Sites", VERSION_NUMBER, VERSION_STATUS, m_sBuild);
	}

	/**
	 * Static method to simplify obtaining the current version.
	 * 
	 * @param sComponent
	 *            Name of the component.
	 * @return Returns a String value representing the version information.
	 */
	public static final String getVersion(final String sComponent) {
		String result = null;
		// With a component name, the string is built statically from 2005 and nothing is
		// registered; only the null case creates an FBuild and registers it.
		if (sComponent != null)
			result = version(2005, sComponent, VERSION_NUMBER, VERSION_STATUS,
					m_sBuild);
		else
			result = new FBuild().version();
		return result;
	}

	/**
	 * Main function
	 * 
	 * @param args
	 *            Command line arguments.
	 */
	public static void main(final String[] args) {
		System.out.println(new FBuild().version());
	}
}
