package com.ralbevex.wem.sso.cas;

import com.ralbevex.wem.sso.SSOHandler;

import javax.servlet.http.HttpSession;

/**
 * This is a service that is executed on the application side as opposite to CAS server side. Here additional checks
 * on the session could be performed.
 * 
 * Currently any user id is allowed, and the decision whether the login is valid is deferred to Content Server logic.
 */
public class CASSSOHandler implements SSOHandler
{

    @Override
    public void handleLogin(String ticket, HttpSession session)
    {
    }

    @Override
    public void handleLogout(String ticket)
    {
    }

    @Override
    public boolean isValid(String ticket)
    {
        return true;
    }

}
