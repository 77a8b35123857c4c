/*
 * Bundles a servlet context, a filter name and a table of init parameters into a FilterConfig, so
 * code can build one by hand and pass it to a filter's init.
 */
package com.ralbevex.wem.sso.cas.filter;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CASFilterConfig implements FilterConfig {

	private Log log = LogFactory.getLog(CASFilterConfig.class);

	ServletContext servletContext;
	String filterName;
	/**
	 * The empty table is replaced by the constructor's argument, so lookups use the caller's table
	 * as given.
	 */
	Hashtable<String, String> parameters = new Hashtable<String, String>();
	
	public CASFilterConfig(ServletContext servletContext, String filterName, Hashtable<String, String> parameters) {
		this.servletContext = servletContext;
		this.filterName = filterName;
		this.parameters = parameters;
	}

	public String getFilterName() {
		return filterName;
	}

	public String getInitParameter(String name) {
		// Hashtable returns null for an unknown name and throws NullPointerException for a null
		// name.
		return parameters.get(name);
	}

	public Enumeration getInitParameterNames() {
		return parameters.keys();
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

}
