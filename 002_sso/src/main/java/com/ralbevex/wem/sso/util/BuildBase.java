package com.ralbevex.wem.sso.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Utility class representing the base implementation for build management
 * classes.
 */
public class BuildBase {
	/**
	 * Bean representing a Product Version Status of Alpha.
	 */
	private static final String STATUS_ALPHA = "Alpha";

	/**
	 * Bean representing a Product Version Status of Beta.
	 */
	private static final String STATUS_BETA = "Beta";

	/**
	 * Bean representing a Product Version Status of GA.
	 */
	private static final String STATUS_RELEASE = "GA";

	/**
	 * Bean representing a Product Version Status for unscheduled patch builds.
	 */
	private static final String STATUS_PATCH = "Patch";

	/**
	 * Bean representing an end state for snapshot builds on major milestone
	 * product boundaries.
	 */
	private static final String STATUS_DEVELOPMENT = "Dev";

	public static final String VERSION_NUMBER = "11.1.1.8.0";

	/**
	 * Bean representing the current version status.
	 */
	public static final String VERSION_STATUS = STATUS_RELEASE;

	/**
	 * Flag to determine if the version is a beta version.
	 */
	private static final boolean isBeta = VERSION_STATUS
			.equals(STATUS_ALPHA)
			|| VERSION_STATUS.equals(STATUS_BETA);

	/**
	 * Map of build strings.
	 */
	private static final Map<String, String> m_mBuild = new Hashtable<String, String>();

	private static final String COMPANY_ORACLE = "Examplesoft";

	private static final String ORACLE_AFFILIATE = " and/or its affiliates.";

	public static class Copyright {

		private static class Owner {

			private final int year;

			private final String company;

			private Owner(final int year, final String company) {
				this.year = year;
				this.company = company;
			}
		}

		private Copyright() {

		}

		private static final List copyrightOwners;

		static {
			final List<Owner> owners = new ArrayList<Owner>();
			// Both entries share one company string, so getOwners yields a single owner and
			// getYearsForOwner joins the years, e.g. "2011,2013".
			owners.add(new Owner(2011, COMPANY_ORACLE + ORACLE_AFFILIATE));
			owners.add(new Owner(COMPANY_YEAR, COMPANY_ORACLE + ORACLE_AFFILIATE));
			// The list is fixed once at class load; adding an owner means editing this block.
			copyrightOwners = Collections.unmodifiableList(owners);
		}

		private static final String COPYRIGHT =  "Copyright (c)";
		private static final String ALL_RIGHTS_RESERVED = "All Rights Reserved";
		
		public static final String getString(final int yearCreated) {
			final StringBuilder result = new StringBuilder();
			final String[] owners = getOwners(yearCreated);
			for (final String owner : owners) {
                result.append(COPYRIGHT);
				result.append(' ');
				result.append(getYearsForOwner(yearCreated, owner));
				result.append(' ');
				result.append(owner);
                result.append(' ');
                result.append(Copyright.ALL_RIGHTS_RESERVED);
				result.append('.');
				result.append('\n');
			}
			return result.toString();
		}

		private static final String getYearsForOwner(final int firstYear,
				final String company) {

			final StringBuilder bf = new StringBuilder();
			for (final Object copyrightOwner : copyrightOwners) {
				final Owner co = (Owner) copyrightOwner;
				if (company.equals(co.company)) {
					// Years before firstYear are left out, e.g. firstYear 2012 gives just "2013".
					if (co.year >= firstYear) {
						// The comma goes only between years, never before the first.
						if (bf.length() > 0)
							bf.append(",");
						bf.append(co.year);
					}
				}
			}
			return bf.toString();
		}

		private static final String[] getOwners(final int year) {
			final ArrayList<String> result = new ArrayList<String>();
			for (final Object copyrightOwner : copyrightOwners) {
				final Owner co = (Owner) copyrightOwner;
				// An owner counts only if one of its years is at or after the created year;
				// getString(2014) therefore returns an empty string.
				if (year <= co.year) {
					// Keeps first-seen order and drops duplicates, so each company gets exactly
					// one line.
					if (!result.contains(co.company)) {
						result.add(co.company);
					}
				}
			}

			return result.toArray(new String[result.size()]);
		}
	}

	/**
	 * Bean representing the copyright year for the product's companies. 
	 */
	public static final int COMPANY_YEAR = 2013;

	/**
	 * Bean representing the name of the product.
	 */
	public static final String PRODUCT_NAME = "WebCenter Sites 11gR1";

	/**
	 * Text representing the default build string.
	 */
	public static final String PRODUCT = COMPANY_ORACLE
			+ " " + PRODUCT_NAME + " (" + VERSION_NUMBER 
			+ ")" + '\n'
			+ Copyright.getString(1998);

	/**
	 * Text representing the version string of the current build.
	 */
	private final String m_sVersion;

	/**
	 * Constructor.
	 * 
	 * @param sComponent
	 *            Component version.
	 * @param sBuild
	 *            Build String.
	 */
	protected BuildBase(final int iYear, final String sComponent,
			final String sBuild) {
		m_sVersion = version(iYear, sComponent, sBuild);
		// Each subclass registers under its class name, so a later instance of the same class
		// replaces the earlier entry.
		m_mBuild.put(getClass().getName(), m_sVersion);
	}

	/**
	 * Constructor.
	 * 
	 * @param sName
	 *            Name of the application
	 * @param sVersion
	 *            Version of the application
	 * @param sStatus
	 *            Status of the application
	 * @param sBuild
	 *            Build String
	 */
	protected BuildBase(final int iYear, final String sName,
			final String sVersion, final String sStatus, final String sBuild) {
		m_sVersion = version(iYear, sName, sVersion, sStatus, sBuild);
		m_mBuild.put(getClass().getName(), m_sVersion);
	}

	/**
	 * Getter method for component versions.
	 * 
	 * @return Returns a Collection of Strings.
	 */
	public static final Collection getVersions() {

		// Returns a copy so callers cannot change the shared map; order follows the Hashtable and
		// is not fixed.
		final Collection<String> result = new ArrayList<String>();

		for (final String s : m_mBuild.values()) {
			result.add(s);
		}

		return result;
	}

	/**
	 * Getter method for component version.
	 * 
	 * @return Returns a String value.
	 */
	public final String version() {
		return m_sVersion;
	}

	/**
	 * Method to build a String representing the build information.
	 * 
	 * @param sComponent
	 *            Component version.
	 * @param sBuild
	 *            Build String.
	 * @return Returns a String value
	 */
	public static final String version(final int iYear,
			final String sComponent, final String sBuild) {
		final StringBuilder oStringBuffer = new StringBuilder();
		oStringBuffer.append(COMPANY_ORACLE).append(' ');
		oStringBuffer.append(PRODUCT_NAME).append(' ');
		oStringBuffer.append(VERSION_NUMBER).append('\n');
		oStringBuffer.append(Copyright.getString(iYear)).append('\n');
		oStringBuffer.append(sComponent).append(' ');
		oStringBuffer.append(sBuild).append('\n');
		return oStringBuffer.toString();
	}

	/**
	 * Method to build a String representing the build information.
	 * 
	 * @param sName
	 *            Name of the application
	 * @param sVersion
	 *            Version of the application
	 * @param sStatus
	 *            Status of the application
	 * @param sBuild
	 *            Build String
	 * @return Returns a String value.
	 */
	public static final String version(final int iYear, final String sName,
			final String sVersion, final String sStatus, final String sBuild) {
		// With sStatus "GA" the component line reads "<name> <version> GA <build>".
		return version(iYear, sName + ' ' + sVersion + ' ' + sStatus, sBuild);
	}

	/**
	 * Method stating if this build is a beta build.
	 * 
	 * @return Returns a boolean value.
	 */
	public static final boolean isBeta() {
		return isBeta;
	}
}
