package com.ralbevex.wem.sso.cas.cs.plugin;

import com.ralbevex.cs.sso.SingleSignOn;
import com.ralbevex.wem.sso.SSO;
import com.ralbevex.wem.sso.SSOAssertion;
import com.ralbevex.wem.sso.SSOException;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Passes the credentials found in the SSO session's assertion to the WEM CS.
 */
public class SSOValidatorPlugin implements SingleSignOn {
    private static final Log log = LogFactory.getLog("com.ralbevex.logging.ssoplugin");

    /**
     * Reads the "username" and "currentUser" attributes from the principal of
     * the current SSO session's assertion and puts them into the out map.
     */
    public boolean validateLogin(Map in, Map out) {
        try {
            log.trace("Entering validateLogin of CASValidation");
            SSOAssertion assertion = SSO.getSSOSession().getAssertion();
            if (assertion == null) {
                return false;
            } else
                log.trace("Found assertion");

            String username = (String) assertion.getPrincipal().getAttribute(
                    "username");
            String userId = (String) assertion.getPrincipal().getAttribute(
                    "currentUser");
            log.trace("username: " + username);
            log.trace("userID " + userId);
            if (username == null || userId == null) {
                return false;
            } else {
                out.put("username", username);
                out.put("currentUser", userId);
                return true;
            }
        } catch (SSOException e) {
            log.error("Failed to validate login, "+e.getMessage(),e);
           return false;
        }

    }
}
