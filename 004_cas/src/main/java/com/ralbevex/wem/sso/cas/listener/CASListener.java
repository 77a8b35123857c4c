package com.ralbevex.wem.sso.cas.listener;

import com.ralbevex.wem.sso.cas.cache.SessionMappingStorage;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Listener removes a destroyed session from the shared session mapping storage.
 * 
 *
 */
public class CASListener implements HttpSessionListener{
	private static Log log  = LogFactory.getLog(CASListener.class);
	
	/**
	 * Static so every listener instance and getSessionMapping callers share one storage.
	 */
	private static SessionMappingStorage sessionMapping = new SessionMappingStorage(); 
	
	public void sessionCreated(HttpSessionEvent arg) {
		log.trace("sessionCreated(arg="+arg+")");

	}

	/**
	 * Drops the ended session from the shared mapping so stale entries do not remain.
	 */
	public void sessionDestroyed(HttpSessionEvent arg) {
		log.trace("sessionDestroyed(arg="+arg+")");

		sessionMapping.removeSession(arg.getSession());
	}

	/**
	 * Return the SessionMappingStorage associated with this CASListener
	 * @return the shared SessionMappingStorage
	 */
	public static SessionMappingStorage getSessionMapping() {
		return sessionMapping;
	}
}
