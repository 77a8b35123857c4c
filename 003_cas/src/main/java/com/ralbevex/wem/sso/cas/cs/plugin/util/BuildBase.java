package com.ralbevex.wem.sso.cas.cs.plugin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BuildBase
{
   private static final String STATUS_ALPHA = "Alpha";
   private static final String STATUS_BETA = "Beta";
   private static final String STATUS_RELEASE = "GA";
   private static final String STATUS_PATCH = "Patch";
   private static final String STATUS_DEVELOPMENT = "Dev";


   public static final String VERSION_NUMBER = "11.1.1.8.0";

   public static final String VERSION_STATUS = STATUS_RELEASE;

   private static final boolean isBeta = false;

   /**
    * Shared by all instances; it is a Hashtable, so puts are synchronized, and a second instance
    * of one subclass replaces that subclass's entry rather than adding one.
    */
   private static final Map<String, String> m_mBuild = new Hashtable<String, String>();

   private static final String COMPANY_ORACLE = "Oracle";
   private static final String ORACLE_AFFILIATE = " and/or its affiliates.";

   /**
    * Copyright helper class.
    */
   public static class Copyright
   {
      private static final String COPYRIGHT = "Copyright (c)";
      private static final String ALL_RIGHTS_RESERVED = "All Rights Reserved";
      private Copyright() {}

      private static class Owner
      {
         private final String company;
         private final int year;
         private Owner(int year, String company)
         {
            this.year = year;
            this.company = company;
         }
      }

      private static final List<Owner> copyrightOwners;

      static {
         List<Owner> owners = new ArrayList<Owner>();

         owners.add(new Owner(2011, COMPANY_ORACLE + ORACLE_AFFILIATE));
         // COMPANY_YEAR is declared later but is a compile-time constant, so its value is set when
         // this block runs.
         owners.add(new Owner(COMPANY_YEAR, COMPANY_ORACLE + ORACLE_AFFILIATE));

         copyrightOwners = Collections.unmodifiableList(owners);
      }

      /**
       * Writes one line per company from getOwners, each ending in '.' and a newline; the result
       * is empty when no owner year is at or after firstYear.
       */
      public static final String getString(int firstYear)
      {
         StringBuilder result = new StringBuilder();

         String[] owners = getOwners(firstYear);

         for (int iOwner = 0; iOwner < owners.length; iOwner++)
         {
            String owner = owners[iOwner];

            result.append(COPYRIGHT);
            result.append(' ');
            result.append(getYearsForOwner(firstYear, owner));
            result.append(' ');
            result.append(owner);
            result.append(' ');
            result.append(ALL_RIGHTS_RESERVED);
            result.append('.');

            result.append('\n');
         }

         return result.toString();
      }

      private static final String getYearsForOwner(int firstYear, String company)
      {
         StringBuilder bf = new StringBuilder();

         Owner co;

         for (Iterator iter = copyrightOwners.iterator(); iter.hasNext();)
         {
            co = (Owner) iter.next();

            // Years stay in list order, comma-joined without spaces; a firstYear between the two
            // owner years yields only the later one, while one at or before both yields both.
            if ((company.equals(co.company) && co.year >= firstYear))
            {
               if (bf.length() > 0) bf.append(",");
               bf.append(co.year);
            }
         }

         return bf.toString();
      }

      private static final String[] getOwners(int year)
      {
         ArrayList<String> result = new ArrayList<String>();
         Owner co;

         for (Iterator iter = copyrightOwners.iterator(); iter.hasNext();)
         {
            co = (Owner) iter.next();

            if (year <= co.year)
            {
               if (!result.contains(co.company))
               {
                  result.add(co.company);
               }
            }
         }

         return result.toArray(new String[result.size()]);
      }
   }

   public static final int COMPANY_YEAR = 2013;
   public static final String PRODUCT_NAME = "WebCenter Sites 11gR1";
   /**
    * Not a constant expression, because of the getString call, so it is computed at class
    * initialization rather than inlined.
    */
   public static final String PRODUCT = COMPANY_ORACLE + ' ' +
           PRODUCT_NAME + ' ' +
           '(' + VERSION_NUMBER + ')' + '\n' +
           Copyright.getString(1998);

   private final String m_sVersion;

   protected BuildBase (int iYear, String sComponent, String sBuild)
   {
      m_sVersion = version(iYear, sComponent, sBuild);
      // Keyed by getClass(), the subclass actually built, so each subclass keeps one entry.
      m_mBuild.put(getClass().getName(), m_sVersion);
   }


   protected BuildBase (int iYear, String sName, String sVersion, String sStatus, String sBuild)
   {
      m_sVersion = version(iYear, sName, sVersion, sStatus, sBuild);
      m_mBuild.put(getClass().getName(), m_sVersion);
   }


   /**
    * Copies the values into a new list, so callers can change it freely; order follows the
    * Hashtable, not registration.
    */
   public static final Collection getVersions()
   {
      Collection<String> result = new ArrayList<String>();

      for (String s : m_mBuild.values())
         result.add(s);

      return result;
   }

   public final String version() { return m_sVersion; }

   public static final String version(int iYear, String sComponent, String sBuild)
   {
      StringBuilder oStringBuffer = new StringBuilder();

      oStringBuffer.append(COMPANY_ORACLE).append(' ');
      oStringBuffer.append(PRODUCT_NAME).append(' ');
      oStringBuffer.append(VERSION_NUMBER).append('\n'); // put Oracle product + version
      // getString already ends each line with a newline, so this one leaves a blank line before
      // the component line.
      oStringBuffer.append(Copyright.getString(iYear)).append('\n'); // put copyright right after product info
      oStringBuffer.append( sComponent ).append(' ');
      oStringBuffer.append( sBuild ).append('\n');

      return oStringBuffer.toString();
   }

   public static final String version(int iYear, String sName, String sVersion, String sStatus, String sBuild)
   {
      // Joins name, version and status with spaces into one component label.
      return version(iYear, sName +' '+ sVersion +' '+ sStatus, sBuild);
   }

   public static final boolean isBeta()
   {
      return isBeta;
   }

}
