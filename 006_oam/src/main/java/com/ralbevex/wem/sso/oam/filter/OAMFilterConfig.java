/*
 * Wraps a servlet context, a filter name and a table of init parameters in the FilterConfig
 * interface.
 */
package com.ralbevex.wem.sso.oam.filter;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

public class OAMFilterConfig implements FilterConfig {

	ServletContext servletContext;
	String filterName;
	Hashtable<String, String> parameters = new Hashtable<String, String>();

	public OAMFilterConfig(final ServletContext servletContext,
			final String filterName, final Hashtable<String, String> parameters) {
		this.servletContext = servletContext;
		this.filterName = filterName;
		// This replaces the empty default table, so passing null makes each parameter lookup throw
		// NullPointerException.
		this.parameters = parameters;
	}

	@Override
	public String getFilterName() {
		return this.filterName;
	}

	@Override
	public String getInitParameter(String name) {
		// An unknown name returns null, while a null name throws NullPointerException because
		// Hashtable rejects null keys.
		return parameters.get(name);
	}

	@Override
	public Enumeration<String> getInitParameterNames() {
		return parameters.keys();
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}
}
