package com.ralbevex.wem.sso.cas.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base class for components that requires a version 
 * 
 * 
 */
public class BuildBase {
	
	public static class Copyright  {
		

		private Copyright(){
			
		}
		
		/**
		 * Fixed at class load and read-only; entries keep insertion order, which sets the order of
		 * companies and years in the output.
		 */
		private static final List copyrightOwners;
		
		static{
			List<Owner> owners = new ArrayList<Owner>();
			owners.add(new Owner(2011, COMPANY_ORACLE + ORACLE_AFFILIATE));
			owners.add(new Owner(COMPANY_YEAR, COMPANY_ORACLE + ORACLE_AFFILIATE));
			copyrightOwners = Collections.unmodifiableList(owners); 
		}
		
	    private static final String COPYRIGHT = "Copyright (c)";
	    private static final String ALL_RIGHTS_RESERVED = "All Rights Reserved";
		
		static private class Owner {
			final private int year; 
			final private String company;

			private Owner(int year, String company) {
				super();
				this.year = year;
				this.company = company;
			}
		}

	    /**
	     * Produces one line per company from getOwners, each ending in '.' and '\n'; when
	     * yearCreated is after every owner year the result is empty.
	     */
	    public static final String getString(int yearCreated){
			StringBuilder result = new StringBuilder();
			String[] owners = getOwners(yearCreated);
			for (String owner : owners) {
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
		
	/**
	 * Joins with commas, in list order, the years of entries for this company that are at least
	 * firstYear; a company listed with years A then B, where firstYear is at most A, gives "A,B".
	 */
	private static final String getYearsForOwner(int firstYear, String company){
		StringBuilder bf= new StringBuilder();
		for (Object copyrightOwner : copyrightOwners) {
			Owner co = (Owner)copyrightOwner; 
			if (company.equals(co.company) && co.year >= firstYear){
				if (bf.length() >0){
					bf.append(",");							
				}
				bf.append(co.year);
			}
		}
		return bf.toString();
	}
		
    /**
     * Keeps each company once, in first-seen order, for entries whose year is at least the given
     * year.
     */
    private static final String[] getOwners(int year){
    	ArrayList<String> result= new ArrayList<String>();
    	for (Object copyrightOwner : copyrightOwners){
    		Owner co = (Owner)copyrightOwner; 
    		if (year <= co.year){
    			if (!result.contains(co.company))
    				result.add(co.company);
    		}
    	}
    	return (String[])result.toArray(new String[result.size()]);
    }	
	
	};

  private static final String STATUS_ALPHA = "Alpha";
	private static final String STATUS_BETA = "Beta";
	private static final String STATUS_RELEASE = "GA";
	private static final String STATUS_PATCH = "Patch";
	private static final String STATUS_DEVELOPMENT = "Dev";
  
	public static final String VERSION_NUMBER = "11.1.1.8.0";
  public static final String VERSION_STATUS = STATUS_RELEASE;
  private static final boolean isBeta = false;
	final private String m_sVersion;
	
	/**
	 * Hashtable, so registrations from concurrent constructors are synchronized; a later instance
	 * of the same class replaces the earlier entry.
	 */
	private static final Map m_mBuild = new Hashtable();
	
	private static final String COMPANY_ORACLE = "Oracle";
	private static final String ORACLE_AFFILIATE = " and/or its affiliates.";
	public static final int COMPANY_YEAR = 2013;
	
	public static final String PRODUCT_NAME="WebCenter Sites 11gR1";
	public static final String PRODUCT = 
		COMPANY_ORACLE + ' ' +
		PRODUCT_NAME + ' ' + 
		"("+ VERSION_NUMBER +")" + '\n' + 
		Copyright.getString(1998) ;



	protected BuildBase(final int iYear, final String sComponent, final String sBuild){
		
      // Each instance both keeps its own text and publishes it for getVersions.
      m_sVersion = version(iYear, sComponent, sBuild);
      m_mBuild.put(getClass().getName(), m_sVersion);
	}


	
	protected BuildBase (
		final int iYear, 
		final String sName, 
		final String sVersion, 
		final String sStatus, 
		final String sBuild){
		m_sVersion = version(iYear, sName, sVersion, sStatus, sBuild);
			  		  	
		m_mBuild.put(getClass().getName(), m_sVersion);
	}




	/**
	 * Copies the values so callers can change the returned collection without touching the table;
	 * order follows the Hashtable's iteration, not registration order.
	 */
	public static final Collection getVersions(){
		final Collection result = new ArrayList();
		for (Iterator it= m_mBuild.values().iterator(); it.hasNext();)
			result.add(it.next());
		return result;
	}
	
	public final String version(){
		return m_sVersion;
	}
	
	public static final String version(final int iYear, final String sComponent, final String sBuild){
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
	 * Puts name, version and status, space-separated, into the component slot of the
	 * three-argument form.
	 */
	public static final String version(final int iYear, final String sName, final String sVersion, final String sStatus, final String sBuild){
		return version(iYear, sName + ' ' + sVersion + ' ' + sStatus, sBuild);
	}

	public static final boolean isBeta(){
		return isBeta;
	}

}
