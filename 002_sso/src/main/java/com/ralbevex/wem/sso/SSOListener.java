/*
 * Forwards session create and destroy events to the "ssolistener" bean from the default
 * DynamicInjector, then to an "auxlistener" bean if one was found. Both beans are looked up on the
 * first event, inside a synchronized method.
 */
package com.ralbevex.wem.sso;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dynamically injects the SSO session listener into the application using the
 * "ssolistener" Spring bean, plus an optional "auxlistener" bean. This allows
 * the configuration to choose the injected implementation.
 */
public class SSOListener implements HttpSessionListener {

	private static Log log = LogFactory.getLog(SSOListener.class);

	HttpSessionListener ssoListener;
	/**
	 * Stays null when no "auxlistener" bean can be obtained.
	 */
	HttpSessionListener auxListener;

	@Override
	public void sessionCreated(HttpSessionEvent arg) {
		log.trace("sessionCreated(arg)");
		getSSOListener().sessionCreated(arg);
		// auxListener is read only after getSSOListener has run, because that call is what fills
		// it.
		if (auxListener != null)
			auxListener.sessionCreated(arg);
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent arg) {
		log.trace("sessionDestroyed(arg)");

		getSSOListener().sessionDestroyed(arg);
		if (auxListener != null)
			auxListener.sessionDestroyed(arg);

	}

	private synchronized HttpSessionListener getSSOListener() {
		log.trace("getSSOListener()");
		// A failed lookup leaves ssoListener null, so the next event tries again. Once the lookup
		// succeeds, the aux lookup is not repeated.
		if (null == ssoListener) {
			log.trace("ssoListener is null");

			try {
				log.trace("attempting to retrieve SSO Listener");

				ssoListener = DynamicInjector.instance().get("ssolistener");

			} catch (Throwable ex) {
				String msg = "Failed to create SSO single sign out listener";
				log.error(msg, ex);
				// Wrapping the failure in an Error makes the event callback itself fail.
				throw new Error(msg, ex);
			}
			try {
				log.trace("attempting to retrieve Aux Listener");

				auxListener = DynamicInjector.instance().get("auxlistener");

			} catch (Throwable ex) {
				// A missing auxiliary listener is optional, so it is logged only at trace level.
				String msg = "Auxiliary Session listener is not created";
				log.trace(msg, ex);

			}

		}

		return ssoListener;
	}

}
