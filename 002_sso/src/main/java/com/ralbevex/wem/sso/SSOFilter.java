package com.ralbevex.wem.sso;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dynamically injects the SSO Filter into the application using the
 * "ssofilter" Spring bean. This allows the configuration to choose the
 * injected implementation while this class is put into the filter mapping.
 */
public class SSOFilter implements Filter {

	private static Log log = LogFactory.getLog(SSOFilter.class);

	Filter filter;

	@Override
	public void destroy() {
		log.trace("destroy()");
		if (null != filter)
			filter.destroy();
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		log.trace("doFilter()");

		if (null != filter)
			filter.doFilter(request, response, filterChain);
		else
			log.trace("SSO filter is null");

	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		log.trace("init(filterConfig)");
		try {
			log.debug("attempting to retrieve SSO Filter");
			filter = DynamicInjector.instance().get("ssofilter");
			filter.init(filterConfig);

		} catch (Exception ex) {
			String msg = "Failed to create SSO filter. Reason: "
					+ ex.getMessage();
			log.error(msg, ex);
			throw new ServletException(msg, ex);
		}
	}

}
