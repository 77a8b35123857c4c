/*
 * Implements a servlet FilterChain that ends the chain, so a filter given it passes the request
 * nowhere further.
 */
package com.ralbevex.wem.sso.oam.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Filter chain that does nothing.
 */
public class EmptyFilterChain implements FilterChain {

	/**
	 * Ignores both arguments and writes nothing, so the response holds only what callers produce.
	 */
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse)
			throws IOException, ServletException {
	}

}
