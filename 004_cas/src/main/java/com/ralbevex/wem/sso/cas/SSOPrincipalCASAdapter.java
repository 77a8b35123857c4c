package com.ralbevex.wem.sso.cas;

import com.ralbevex.wem.sso.SSOPrincipal;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.authentication.AttributePrincipal;

public class SSOPrincipalCASAdapter implements SSOPrincipal, Serializable
{
    private static final long serialVersionUID = 7556208457470685500L;

    private static final Log log = LogFactory.getLog(SSOPrincipalCASAdapter.class);

    /**
     * Constant DN attribute key.
     */
    public static final String CAS_DN_ATTRIBUTE_KEY = "distinguishedName";

    /**
     * Constant display name attribute key.
     */
    public static final String CAS_DISPLAYNAME_ATTRIBUTE_KEY = "displayName";

    /**
     * Constant e-mail attribute key.
     */
    public static final String CAS_EMAIL_ATTRIBUTE_KEY = "email";

    private AttributePrincipal casPrinsipal;

    public SSOPrincipalCASAdapter(AttributePrincipal principal)
    {
        log.trace("SSOPrincipalCASAdapter(principal=" + principal + ")");
        this.casPrinsipal = principal;
    }

    /**
     * This is extension method. It is implemented to returns some extra attributes found in the principal.
     * 
     * Returns attribute by name.
     * 
     * @param name
     *            name of the attribute
     * @return attribute for the provided name, otherwise null if attribute does not exists.
     */
    public Object getAttribute(String name)
    {
        return casPrinsipal.getAttributes().get(name);
    }

    /**
     * This is extension method. It is implemented to returns all attributes associated with this principal.
     * 
     * @return map of attributes
     */
    @Override
    public Map<String, Object> getAttributes()
    {
        return casPrinsipal.getAttributes();
    }

    /**
     * Method returns users DN.
     * 
     * @return a DN of a user in LDAP.
     */
    public String getDN()
    {
        return (String) getAttribute(CAS_DN_ATTRIBUTE_KEY);
    }

    /**
     * Method returns users display name.
     * 
     * @return a display name of a user in LDAP.
     */
    public String getDisplayName()
    {
        return (String) getAttribute(CAS_DISPLAYNAME_ATTRIBUTE_KEY);
    }

    /**
     * Method returns users e-mail.
     * 
     * @return an e-mail of a user.
     */
    public String getEmail()
    {
        return (String) getAttribute(CAS_EMAIL_ATTRIBUTE_KEY);
    }

    /**
     * Method returns a user name.
     * 
     * @return a user name of a logged on user.
     */
    public String getName()
    {
        return casPrinsipal.getName();
    }

}
