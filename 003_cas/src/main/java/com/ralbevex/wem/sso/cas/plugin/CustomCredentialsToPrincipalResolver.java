/*
 * Turns CustomCredentials into a SimplePrincipal named by the username, whose attribute map is
 * built from the credential getters; any other credential type yields null.
 */
package com.ralbevex.wem.sso.cas.plugin;

import com.ralbevex.wem.sso.cas.custom.basis.CustomCredentials;

import java.util.HashMap;
import java.util.Map;

import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.CredentialsToPrincipalResolver;
import org.jasig.cas.authentication.principal.Principal;
import org.jasig.cas.authentication.principal.SimplePrincipal;

/**
 * Resolves custom credentials into a principal carrying the user's
 * attributes; additional attributes of the credentials never override
 * the standard ones.
 */

public class CustomCredentialsToPrincipalResolver implements CredentialsToPrincipalResolver {

	public Principal resolvePrincipal(Credentials credentials) {
        if(credentials instanceof CustomCredentials) {
        	CustomCredentials cred = (CustomCredentials) credentials;
        	Map<String, Object> attrs = new HashMap<String, Object>();
        	// displayName fills both displayName and distinguishedName; userId becomes
        	// currentUser.
        	attrs.put("displayName", cred.getDisplayName());
        	attrs.put("distinguishedName", cred.getDisplayName());
        	attrs.put("currentUser", cred.getUserId());
        	attrs.put("username", cred.getUsername());
        	attrs.put(CSAttributeDao.CURRENT_USER_ACL, cred.getUserAcl());
        	// cstimeout is added only when email is non-empty; for example, email "" with
        	// cstimeout "3600" yields no cstimeout attribute.
        	if(null != cred.getEmail() && !"".equals(cred.getEmail())){
       			attrs.put("email", cred.getEmail());
        		if(null != cred.getCstimeout() && !"".equals(cred.getCstimeout())){
        			attrs.put("cstimeout", cred.getCstimeout());
        		}
        	}
        	// Extra attributes never replace keys already present, even keys whose value is null.
        	// But when email was skipped, an extra "email" or "cstimeout" entry does get added.
        	if (cred.getAttributes() != null) {
            	for (Map.Entry<String, ?> entry : cred.getAttributes().entrySet())
            	{
            		if (!attrs.containsKey(entry.getKey())) {
            			attrs.put(entry.getKey(), entry.getValue());
            		}
            	} 
        	}
        	return new SimplePrincipal(cred.getUsername(), attrs);
        }
        return null;
	}

	public boolean supports(Credentials credentials) {
        return credentials instanceof CustomCredentials;
	}
}
