/*
 * Supplies a fixed list of logger descriptions for the commons-logging.properties file named by
 * name(), each with a logger name, help text, default level and a shared group. The list is built
 * once in a static field and handed out read-only through iterator, so every instance sees the
 * same entries.
 */
package com.ralbevex.wem.sso.cas;

import com.ralbevex.cs.core.properties.Description;
import com.ralbevex.cs.core.properties.DescriptionList;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Logging configuration descriptions.  
 *
 */
public final class LogPropertyDescriptions implements DescriptionList {

    /**
     * Passed as the last argument of every Description below, so all five entries share this
     * group.
     */
    private static final String _GROUP = "Loggers";
            
    public static final String WEM_SSO_LOG_NAME = "com.ralbevex.wem.sso";
    public static final String REST_LOG_NAME = "com.ralbevex.rest";    
    public static final String ORG_JASIG_CAS_CLIENT_LOG_NAME= "org.jasig.cas.client";
    /**
     * Names a single class under the logger above, so its level can be set apart from that
     * package's level; its entry defaults to ERROR rather than WARN.
     */
    public static final String ORG_JASIG_CAS_CLIENT__UTIL_COMMONSUTILS_LOG_NAME= "org.jasig.cas.client.util.CommonUtils";
  
    
    /**
     * Fixed-size list backed by the array, holding five entries in this order; the fifth logger
     * name is a literal with no constant, and the trailing comma after it is legal in an array
     * initializer.
     */
    private static final List _descrs =
            Arrays.asList(new Description[] {
    
                    // loggers
                    new Description(WEM_SSO_LOG_NAME,
                            "This logger is used by wem sso module. \n\n"
                            + "Possible values are TRACE, DEBUG, INFO, WARN, "
                            + "ERROR and FATAL.\nThe default value is INFO.",
                            "INFO",
                            _GROUP),
                    new Description(ORG_JASIG_CAS_CLIENT_LOG_NAME,
                            "This logger is used by wem sso module. \n\n"
                                    + "Possible values are TRACE, DEBUG, INFO, WARN, "
                                    + "ERROR and FATAL.\nThe default value is WARN.",
                                    "WARN",
                                    _GROUP),
                     
                    new Description(ORG_JASIG_CAS_CLIENT__UTIL_COMMONSUTILS_LOG_NAME,
                            "This logger is used by utility in CAS sso module."
                            + "This is set to error by default because of a logging problem " 
                            + "in CAS client code.The utility throws a warning message for every login.This bug is"
                            + "expected to be fixed in future release of CAS\n\n"
                            + "Possible values are TRACE, DEBUG, INFO, WARN, "
                            + "ERROR and FATAL.\nThe default value is ERROR.",
                            "ERROR",
                            _GROUP),
                    new Description(REST_LOG_NAME,
                                    "This logger is used by REST module. \n\n"
                                            + "Possible values are TRACE, DEBUG, INFO, WARN, "
                                            + "ERROR and FATAL.\nThe default value is WARN.",
                                            "WARN",
                                            _GROUP),
                    new Description("com.ralbevex.rest.time",
                                    "This logger is used by REST module. \n\n"
                                            + "Possible values are TRACE, DEBUG, INFO, WARN, "
                                            + "ERROR and FATAL.\nThe default value is INFO.",
                                            "INFO",
                                            _GROUP),


    });

    /**
     * Nothing to set up: all state is static.
     */
    public LogPropertyDescriptions() {
        
    }

    /**
     * Wraps the list on each call so the iterator's remove throws UnsupportedOperationException
     * instead of changing the shared entries.
     */
    public Iterator iterator() {
        return Collections.unmodifiableList(_descrs).iterator();
    }

    public String name() {
        return "commons-logging.properties";
    }

    
}
