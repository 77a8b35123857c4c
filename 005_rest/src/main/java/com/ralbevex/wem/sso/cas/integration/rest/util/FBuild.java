package com.ralbevex.wem.sso.cas.integration.rest.util;

public class FBuild
extends    BuildBase
{

    // FORMATED DATE AND TIME OF BUILD: yyyy-MM-dd HH:mm:ss
    private static final String    m_sBuild = VERSION_NUMBER + " Build Date: 2012-10-23 21:12:38 ContentServer 122 revision 161";


    public FBuild()
    {
        super(1998, "ContentServer", VERSION_NUMBER, VERSION_STATUS, m_sBuild);
    }

    /**
     * Returns the product version for the component name specified, or if no component name is specified, the core product.
     * @param sComponent
     * @return The version of the component, or the core product if component is null.
     */
    public static final String getVersion( final String sComponent )
    {
        String result;
        if( sComponent != null )
        {
            result = version(2005, sComponent, VERSION_NUMBER, VERSION_STATUS, m_sBuild);
        }
        else
        {
            // Creating an FBuild also registers its version in BuildBase's shared map.
            result = new FBuild().version();
        }
        return result;
    }

    /**
     * EXECUTION DEBUG.
     *
     * @param    saArg
     *                    INPUT PARAMETERS USED FOR THIS EXECUTION.
     */
    public static void main(String[] saArg)
    {
        System.out.println( new FBuild().version() );
    }
}
