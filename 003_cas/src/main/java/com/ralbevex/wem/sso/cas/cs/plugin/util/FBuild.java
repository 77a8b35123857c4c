/*
 * Concrete banner source: constructing it registers a full banner in the shared table, and
 * getVersion formats one for a named component or, given null, returns a freshly registered
 * instance's banner.
 */
package com.ralbevex.wem.sso.cas.cs.plugin.util;

public class FBuild extends BuildBase
{
   private static final String m_sBuild = "Build Date: 2013-06-14 18:08:07 Number: 555 Revision: 157925";

   public FBuild ()
   {
      super(1998, "Oracle WebCenter Sites", VERSION_NUMBER, VERSION_STATUS, m_sBuild);
   }

   public static final String getVersion (String sComponent)
   {
      return (sComponent != null) ? BuildBase.version(2005, sComponent, VERSION_NUMBER, VERSION_STATUS, m_sBuild)
                                  : new FBuild().version();
   }

   public static void main (String[] args)
   {
      System.out.println( new FBuild().version() );
   }
}
