/*
 * Decides whether a servlet request falls under a list of include mappings and not under an
 * optional exclude list. Request URIs and mappings are both reduced to a form without context path
 * or leading slash, and each mapping becomes a Pattern. A request matches when some pattern
 * accepts its path and parameters and the nested exclude matcher rejects them.
 */
package com.ralbevex.wem.sso.oam.filter.util;

import com.ralbevex.wem.sso.oam.OAMProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestMatcher {
	private Log log = LogFactory.getLog(RequestMatcher.class);
	private List<Pattern> patterns= new ArrayList<Pattern>();
	/**
	 * Built from the exclude list with the one-list constructor, so it has no exclude list of its
	 * own; null means nothing is excluded.
	 */
	private RequestMatcher excludeMatcher=null;
	
	public boolean match(ServletRequest request){
		log.trace("match(request)");
		String pathInfo = ((HttpServletRequest) request).getRequestURI();
		String context = ((HttpServletRequest) request).getContextPath();
		if (pathInfo != null){
			log.trace("(pathInfo != null) IS true");
			if (pathInfo.startsWith(context)){
				// For URI /ctx/a/b and context /ctx this leaves /a/b, and the next step gives a/b.
				pathInfo=pathInfo.substring(context.length());
			}
			if (pathInfo.length()>0 && pathInfo.charAt(0) == '/'){
				pathInfo=pathInfo.substring(1);
			}
			return match(pathInfo, request.getParameterMap());
		}
		return false;	
	}
	
	public boolean match(String string, Map parameter){
		log.trace("match(string="+string+",parameter="+parameter+")");
		if (string!=null){
			log.trace("(string != null) IS true");
			// Patterns are tried in list order, and the first one that matches and is not excluded
			// ends the search.
			for (Pattern pattern:patterns){
				if (pattern.match(string, parameter)){
					log.trace("(pattern.match(string, parameter)) IS true");
					if (!excludeMatch(string, parameter)){
						log.trace("(!excludeMatch(string, parameter)) IS true");
						return true;
					}
				}
			}	
		}
		return false;		
	}
	
	private boolean excludeMatch(String string, Map parameter){
		log.trace("excludeMatch(string="+string+",parameter="+parameter+")");
		if (excludeMatcher!=null){
			log.trace("(excludeMatcher != null) IS true");
			return excludeMatcher.match(string,parameter);
		}
		return false;
	}
	
	public RequestMatcher(List<String> mappings) {
		log.trace("constructor RequestMatcher(mappings="+mappings+")");
		initMappings(mappings);
	}
	public RequestMatcher(List<String> mappings, List<String> excludeMappings) {
		log.trace("constructor RequestMatcher(mappings="+mappings+",excludeMappings="+excludeMappings+")");
		initMappings(mappings);
		excludeMatcher=new RequestMatcher(excludeMappings);
	}
	
	private void initMappings(List<String> mappings){
		log.trace("initMappings(mappings="+mappings+")");
		if (null!=mappings){
			for (String mapping:mappings){
				// Stripped so that mappings compare against the same slash-less form the request
				// path is reduced to.
				if (mapping.length()>0 && mapping.charAt(0) == '/'){
					mapping=mapping.substring(1);
				}
				if (! OAMProvider.isBlankString(mapping)){
					log.trace("(! CommonUtils.isBlank(mapping)) IS true , mapping="+mapping);
					patterns.add(new Pattern(mapping));
				}
			}		
		}
	}	
}
