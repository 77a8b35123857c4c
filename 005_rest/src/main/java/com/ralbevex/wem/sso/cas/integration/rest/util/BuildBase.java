package com.ralbevex.wem.sso.cas.integration.rest.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class BuildBase {
    /**
     * Constant for product status of alpha release: "Alpha".
     */
    private static final String STATUS_ALPHA =
            "Alpha";

    /**
     * Constant for product status of beta release: "Beta".
     */
    private static final String STATUS_BETA =
            "Beta";

    /**
     * Constant for product status of production release: "GA".
     */
    private static final String STATUS_RELEASE =
            "GA";

    /**
     * Constant for product status of patch release: "Patch".
     */
    private static final String STATUS_PATCH =
            "Patch";

    /**
     * Constant for product status of development build: "Dev".
     */
    private static final String STATUS_DEVELOPMENT =
            "Dev";

    /**
     * Major product version number.
     *
     */
    public static final int    MAJOR_VERSION = 1;

    /**
     * Minor product version number.
     *
     */
    public static final int    MINOR_VERSION = 1;

    /**
     * Maintenance release version number.
     *
     */
    public static final int    MAINTENANCE_VERSION =
            4;

    /**
     * Full product version number.
     */
    public static final String VERSION_NUMBER =
            "1.1.4";

    /**
     * Product status.
     */
    public static final String VERSION_STATUS =
            STATUS_RELEASE;

    /**
     * Is this a beta release?
     */
    private static final boolean isBeta =
            false;

    /**
     * Keyed by concrete class name, so each subclass keeps only its most recently built version
     * string; Hashtable makes the shared static map synchronized.
     */
    private static final Map<String,String> m_mBuild = new Hashtable<String,String>();

    private static final String COMPANY_FUTURETENSE = "Northwind Labs";

    private static final String COMPANY_OPENMARKET  = "Contoso Systems";

    private static final String COMPANY_DIVINE      = "Fabrikam Group";

    private static final String COMPANY_RALBEVEX     = "Example Software Co.";

    /**
     * The current company name.
     */
    public static final String  COMPANY             = COMPANY_RALBEVEX;


    /**
     * The current company starting year for copyright.
     */
    public static final int COMPANY_YEAR = 2012;

    /**
     * The current product name.
     */
    public static final String  PRODUCT_NAME        = "Content Server";

    /**
     * The current component name.
     */
    public static final String COMPONENT_NAME       = "Content Server";

    /**
     * The birth year of this component/product.
     */
    public static final int COMPONENT_BIRTH_YEAR    = 2009;

    /**
     * The current product version.
     */
    public static final String  PRODUCT_VERSION     = VERSION_NUMBER;

    /**
     * Company, product name and version followed by the copyright notice
     * starting from 1998.
     */
    public static final String  PRODUCT             = COMPANY
                                                    + ' ' + PRODUCT_NAME
                                                    + ' ' + VERSION_NUMBER
                                                    + '\n' + Copyright.getString( 1998 );

    //
    // BEGIN COPYRIGHT ***************************************************
    //

    /**
     * Contains the copyright holders for Content Server.
     */
	public static class Copyright
	{

		private final static List copyrightOwners;
	    static
	    {
			java.util.List<Owner> m_copyrightOwners = new ArrayList<Owner>();
	        // Entries stay in ascending year order, because getYearsForOwner joins years in list
	        // order.
	        m_copyrightOwners.add(new Owner(COMPONENT_BIRTH_YEAR, COMPANY_RALBEVEX));
	        m_copyrightOwners.add(new Owner(COMPANY_YEAR,         COMPANY_RALBEVEX));
			copyrightOwners = Collections.unmodifiableList(m_copyrightOwners);
		};
	    private static class Owner
	    {

			private final int year;
			private final String company;

	        private Owner(int year, String company)
	        {
	            this.year = year;
	            this.company = company;
	        }
	    }

	    private static final String COPYRIGHT           = "Copyright (c)";
	    private static final String ALL_RIGHTS_RESERVED = "All Rights Reserved";

	    private Copyright(){}

	    /**
	     * Returns the <code>String</code> form of the copyright notice.
	     * @param year The starting year to mark with copyright.
	     * @returns the <code>String</code> form of a copyright notice.
	     */
	    public static final String getString( final int year )
	    {
	        StringBuilder result = new StringBuilder();
			String[] owners = getOwners( year );
	       	// One line is produced per distinct owner; an owner with no year at or after the start
	       	// year is left out entirely.
	       	for (String owner : owners)
			{
				result.append( COPYRIGHT )
					.append( ' ' )
					.append( getYearsForOwner( year, owner ) )
					.append( ' ' )
					.append( owner )
					.append( ' ' )
					.append( ALL_RIGHTS_RESERVED )
					.append( '.' )
					.append( '\n' );
	       	}
	       	return result.toString();
	    }
	    private static final String getYearsForOwner( final int firstYear, final String company )
		{
	    	StringBuilder bf = new StringBuilder();
	    	// Joins the owner's years at or after firstYear with " - ", e.g. firstYear 1998 gives
	    	// "2009 - 2012", and firstYear 2010 gives "2012".
	    	for (Object copyrightOwner : copyrightOwners) {
	    		Owner co = (Owner)copyrightOwner;
				if ( company.equals( co.company ) && co.year >= firstYear )
	    		{
	    			if ( bf.length() > 0 )
	    				bf.append( " - " );
					bf.append( co.year );
	    		}
	    	}
			return bf.toString();
		}
	    private static final String[] getOwners( final int year )
		{
			ArrayList<String> result = new ArrayList<String>();
	    	for (Object copyrightOwner : copyrightOwners) {
	    		Owner co = (Owner)copyrightOwner;
				// Owners are kept in first-seen order and each appears once even when listed for
				// several years.
				if ( year <= co.year && !result.contains( co.company ) )
					result.add( co.company );
			}
			return (String[]) result.toArray( new String[ result.size() ] );
		}
	}
    //
    // END COPYRIGHT *****************************************************
    //


    private final String        m_sVersion;

    protected BuildBase( final int iYear, final String sComponent, final String sBuild )
    {
        m_sVersion = version( iYear, sComponent, sBuild );
        // The constructor registers its result in the shared map as a side effect, so every new
        // instance overwrites its class's entry.
        m_mBuild.put( this.getClass().getName(), m_sVersion );
    }

    protected BuildBase( final int iYear, final String sName, final String sVersion, final String sStatus, final String sBuild )
    {
        m_sVersion = version( iYear, sName, sVersion, sStatus, sBuild );
        m_mBuild.put( this.getClass().getName(), m_sVersion );
    }

    /**
     * Returns a fresh copy, so callers cannot change the registry; the order follows the Hashtable
     * and is not fixed.
     */
    public static final Collection getVersions()
    {
        Collection<String> result = new ArrayList<String>();
        for( String s : m_mBuild.values())
        {
            result.add( s );
        }
        return result;
    }

    public final String version()
    {
        return m_sVersion;
    }

    public static final String version( final int iYear, final String sComponent, final String sBuild )
    {
        StringBuilder oStringBuffer = new StringBuilder();
        oStringBuffer.append( COMPANY )
        .append( ' ' )
        .append( PRODUCT_NAME )
        .append( ' ' )
        .append( VERSION_NUMBER )
        .append( '\n' );
        oStringBuffer.append( Copyright.getString( iYear ) )
        .append( '\n' );
        oStringBuffer.append( sComponent )
        .append( ' ' )
        .append( sBuild )
        .append( '\n' );
        return oStringBuffer.toString();
    }

    public static final String version( final int iYear, final String sName, final String sVersion, final String sStatus, final String sBuild )
    {
        // Name, version and status are joined with spaces into the component label, e.g.
        // "ContentServer 1.1.4 GA".
        return version( iYear, sName + ' ' + sVersion + ' ' + sStatus, sBuild );
    }



    public static final boolean isBeta()
    {
    	return isBeta;
    }

}
