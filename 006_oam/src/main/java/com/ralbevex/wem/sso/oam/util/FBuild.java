/*
 * Supplies the concrete build record: constructing it registers its version text under its class
 * name, while getVersion with a component builds text with a different creation year and registers
 * nothing.
 */
package com.ralbevex.wem.sso.oam.util;

public class FBuild extends BuildBase
{
	private static final String m_sBuild = "Build Date: 2013-06-14 18:08:54 Number: 553 Revision: 157925";
	public FBuild()
	{
		super(1998, "Examplecorp WebCenter Sites", VERSION_NUMBER, VERSION_STATUS, m_sBuild);
	}
	public static final String getVersion(String sComponent)
	{
		String result = null;
		
		if (sComponent != null)
			result = version(2005, sComponent, VERSION_NUMBER, VERSION_STATUS, m_sBuild);
		else
			result = (new FBuild()).version();

		return result;
	}
	public static void main(String [] sArgs)
	{
		System.out.println((new FBuild()).version());
	}
}
