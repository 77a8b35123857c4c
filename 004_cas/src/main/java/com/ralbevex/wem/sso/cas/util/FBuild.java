/*
 * Supplies this module's fixed build stamp to BuildBase. getVersion formats text for a named
 * component without registering anything, while a null name or main creates an instance, which
 * registers its version text.
 */
package com.ralbevex.wem.sso.cas.util;

/**
 * Build Compoent / Version / Date stamps
 *
 * 
 */
public class FBuild extends BuildBase {
	private static final String m_sBuild = "Build Date: 2013-07-22 15:16:56 Number: 69 Revision: 158275";

	public FBuild(){
		super(1998, "Oracle WebCenter Sites", VERSION_NUMBER, VERSION_STATUS, m_sBuild);
	}
	
	public static final String getVersion(final String sComponent){
		if (null != sComponent){
			return version(2005, sComponent, VERSION_NUMBER, VERSION_STATUS, m_sBuild);
		} else {
			return new FBuild().version();
		}
	}
	
	public static void main(String[] args) {
		System.out.println(new FBuild().version());
	}

}
