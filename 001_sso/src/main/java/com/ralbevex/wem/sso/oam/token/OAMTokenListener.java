/*
 * Ties the shared ticket cache to the web application's lifecycle. At startup it forces the
 * OAMTokenStorage singleton into existence, which starts its cache; at shutdown it shuts that
 * cache down.
 */
package com.ralbevex.wem.sso.oam.token;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAMTokenListener implements ServletContextListener {
    private static Log log = LogFactory.getLog(TokenAuthority.class);

    public OAMTokenListener() {
        log.info("OAMToken listener is started ");
    }

    public void contextDestroyed(ServletContextEvent event) {
		OAMTokenStorage oamticketstorage = OAMTokenStorage.getInstance();
		if (oamticketstorage != null) {
	        // Any failure during cache shutdown is swallowed so that context teardown proceeds.
	        try {
				oamticketstorage.cleanUp();
	        } catch (Exception we) {
	        }
        }
    }

    public void contextInitialized(ServletContextEvent event) {
		OAMTokenStorage oamticketstorage = OAMTokenStorage.getInstance();
        if (null != oamticketstorage) {
            log.info("oamticketstorage is initialized");
		}
    }

}
