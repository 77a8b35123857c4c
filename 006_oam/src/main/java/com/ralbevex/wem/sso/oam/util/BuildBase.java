package com.ralbevex.wem.sso.oam.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BuildBase
{
	private static final String STATUS_ALPHA	= "Alpha";
	private static final String STATUS_BETA		= "Beta";
	private static final String STATUS_RELEASE	= "GA";
	private static final String STATUS_PATCH	= "Patch";
	private static final String STATUS_DEVELOPMENT	= "Dev";

	public static final String VERSION_NUMBER	= "11.1.1.8.0";
	public static final String VERSION_STATUS	= STATUS_RELEASE;
	private static final boolean isBeta = false;		// build type
	/**
	 * Keyed by the runtime class name, so building a second instance of the same subclass replaces
	 * its entry; Hashtable synchronizes each put and read.
	 */
	private static final Map<String,String> m_mBuild = new Hashtable<String,String>();
	private static final String COMPANY_ORACLE	= "Examplecorp";
	private static final String ORACLE_AFFILIATE	= " and/or its affiliates.";
	public static final int COMPANY_YEAR = 2013;
	public static final String PRODUCT_NAME = "WebCenter Sites 11gR1";
	public static final String PRODUCT = COMPANY_ORACLE + ' ' + PRODUCT_NAME  + ' ' + "(" + VERSION_NUMBER + ")" + '\n' + Copyright.getString(1998);

	public static class Copyright
	{
		private static final List copyrightOwners;
		private static final String COPYRIGHT = "Copyright (c)",
										ALL_RIGHTS_RESERVED = "All Rights Reserved";
		static {
	        List<Owner> owners = new ArrayList<Owner>();
	        owners.add(new Owner(2011, COMPANY_ORACLE + ORACLE_AFFILIATE));
	        owners.add(new Owner(COMPANY_YEAR, COMPANY_ORACLE + ORACLE_AFFILIATE));
	        // Read-only after this block, so later calls see the same entries in the same order.
	        copyrightOwners = Collections.unmodifiableList(owners);

		}
		private Copyright()
		{
		}

		private static class Owner {
			private final String company;
			private final int year;

			private Owner(int year, String company) {
				this.year = year;
				this.company = company;
			}
		}

		/**
		 * Gives one line per distinct company that has an entry no earlier than yearCreated. Both
		 * entries share one company text, so a creation year up to the earlier entry yields a
		 * single line listing both entry years comma-joined. A year between them lists only the
		 * later one, and a year after both yields an empty string.
		 */
		public static final String getString(int yearCreated)
		{
			StringBuilder result = new StringBuilder();
			final String [] owners = getOwners(yearCreated);
			for (String owner: owners) {
				result.append(COPYRIGHT);
				result.append(' ');
				result.append(getYearsForOwner(yearCreated, owner));
				result.append(' ');
				result.append(owner);
				result.append(' ');
				result.append(ALL_RIGHTS_RESERVED);
				result.append('.');
				result.append('\n');
			}

			return result.toString();
		}

		private static final String getYearsForOwner(int firstYear, String company) {
			StringBuilder bf = new StringBuilder();
			for (Iterator it = copyrightOwners.iterator(); it.hasNext();) {
				Owner co = (Owner) it.next();
				if (company.equals(co.company)) {
					// Years are listed in owner-list order, not sorted.
					if (co.year >= firstYear) {
						if (bf.length() > 0) {
							bf.append(",");
						}
						bf.append(co.year);
					}
				}
			}

			return bf.toString();
		}

		private static final String [] getOwners(int year) {
			ArrayList<String> result = new ArrayList<String>();
			for (Iterator it = copyrightOwners.iterator(); it.hasNext();) {
				Owner co = (Owner) it.next();
				if (year <= co.year) {
					if (! result.contains(co.company)) {
						result.add(co.company);
					}
				}
			}
			return (String []) result.toArray(new String[result.size()]);
		}
	}

	protected BuildBase(int iYear, String sComponent, String sBuild)
	{
		m_sVersion = version(iYear, sComponent, sBuild);
		m_mBuild.put(getClass().getName(), m_sVersion);
	}

	protected BuildBase(int iYear, String sName, String sVersion, String sStatus, String sBuild)
	{
		m_sVersion = version(iYear, sName, sVersion, sStatus, sBuild);
		m_mBuild.put(getClass().getName(), m_sVersion);
	}

	public static final Collection getVersions()
	{
		Collection<String> result = new ArrayList<String>();
		for( String s : m_mBuild.values()) {
			result.add(s);
		}
		return result;
	}

	public final String version()
	{
		return m_sVersion;
	}
	public static final String version(int iYear, String sComponent, String sBuild)
	{
		StringBuilder oStringBuffer = new StringBuilder();
		oStringBuffer.append(COMPANY_ORACLE).append(' ');
		oStringBuffer.append(PRODUCT_NAME).append(' ');
		oStringBuffer.append(VERSION_NUMBER).append('\n');
		oStringBuffer.append(Copyright.getString(iYear)).append('\n');
		oStringBuffer.append(sComponent).append(' ');
		oStringBuffer.append(sBuild).append('\n');

		return oStringBuffer.toString();
	}
	public static final String version(int iYear, String sName, String sVersion, String sStatus, String sBuild)
	{
		// Name, version and status are joined with spaces to form the component text.
		return version(iYear, sName + ' ' + sVersion + ' ' + sStatus, sBuild);
	}
	private final String m_sVersion;

	public static final boolean isBeta()
	{
		return isBeta;
	} 
}
