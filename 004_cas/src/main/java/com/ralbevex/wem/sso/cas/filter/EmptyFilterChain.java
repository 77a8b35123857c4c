/*
 * A FilterChain whose doFilter does nothing, so a filter can be called without any later chain
 * element running.
 */
package com.ralbevex.wem.sso.cas.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class EmptyFilterChain implements FilterChain {

	public EmptyFilterChain() {
	}

	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse) throws IOException,
			ServletException {
	}
}
