/*
 * Decides whether a servlet request falls under a list of include mappings and not under an
 * optional exclude list. The HTTP entry point reduces the URI to a path relative to the context,
 * without its leading '/', then tries each compiled Pattern in order. A hit counts only if the
 * nested exclude matcher, built from the second list, does not also match. Mappings get the same
 * leading '/' removal so both sides compare alike.
 */
package com.ralbevex.wem.sso.cas.filter.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.util.CommonUtils;

/**
 * This class matches a request URI (without start "/" char)
 *
 * with url mappings like:
 * 
 *  *</br>
 *  ContentServer</br>
 *  rest/attachment*</br>
 *  assets/asset*</br>
 *  RalbeVex/Satellite/RESTCaller*</br>
 *  satellite/pagelet/secure*</br>
 *  services/AssetService/REST*</br>
 *  services/EventService/visitor/REST*</br>
 *  ticket=*</br>
 *  
 *  
 */
public class RequestMatcher {
	private Log log = LogFactory.getLog(RequestMatcher.class); 
	
	/**
	 * Compiled include patterns in mapping order; empty when the list was null or all blank, in
	 * which case match always returns false.
	 */
	private List<Pattern> patterns = new ArrayList<Pattern>();
	
	/**
	 * Stays null with the one-list constructor, so exclusion is then never applied; the nested
	 * matcher itself never has an exclude matcher.
	 */
	private RequestMatcher excludeMatcher = null;
	
	public boolean match(ServletRequest request){
		log.trace("match(request)");
		
		// Example: URI "/cs/ContentServer" with context "/cs" becomes "ContentServer"; with a root
		// context "" only the slash is removed.
		String pathInfo = ((HttpServletRequest)request).getRequestURI();
		String context = ((HttpServletRequest)request).getContextPath();
		
		if(pathInfo != null){
			log.trace("(pathInfo != null) IS true");
			if(pathInfo.startsWith(context)){
				pathInfo = pathInfo.substring(context.length());
			}
			if(pathInfo.length() > 0 && pathInfo.charAt(0) == '/'){
				pathInfo = pathInfo.substring(1);
			}
			return match(pathInfo, request.getParameterMap());
		}else{
			return false;
		}
	}
	
	public boolean match(String string, Map parameter){
		log.trace("match(string="+string+",parameter="+parameter+")");
		
		if(string != null){
			log.trace("(string != null) IS true");
			
			for(Pattern pattern: patterns){
				if(pattern.match(string, parameter)){
					log.trace("(pattern.match(string, parameter)) IS true");
					
					// The exclude test depends only on the path and parameters, not on the
					// pattern, so once it matches, every later pattern is excluded too and the
					// loop ends with false.
					if(!excludeMatch(string, parameter)){
						log.trace("(!excludeMatch(string, parameter)) IS true");
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private boolean excludeMatch(String string, Map parameter){
		log.trace("excludeMatch(string="+string+",parameter="+parameter+")");

		if(excludeMatcher != null){
			log.trace("(excludeMatcher != null) IS true");
			return excludeMatcher.match(string, parameter);
		}else{
			return false;
		}
	}
	
	public RequestMatcher(List<String> mappings){
		super();
		log.trace("constructor RequestMatcher(mappings="+mappings+")");

		initMappings(mappings);
	}
	
	public RequestMatcher(List<String> mappings, List<String> excludeMappings){
		super();
		log.trace("constructor RequestMatcher(mappings="+mappings+",excludeMappings="+excludeMappings+")");

		initMappings(mappings);
		
		// excludeMappings may be null, giving a nested matcher with no patterns that never
		// excludes.
		excludeMatcher = new RequestMatcher(excludeMappings); 
	}
	
	private void initMappings(List<String> mappings){
		log.trace("initMappings(mappings="+mappings+")");

		if(null != mappings){
			for(String mapping:mappings){
				// A mapping of just "/" becomes empty here and is then skipped as blank.
				if(mapping.length() > 0 && mapping.charAt(0) == '/'){
					mapping = mapping.substring(1);
				}
				if(!CommonUtils.isBlank(mapping)){
					log.trace("(! CommonUtils.isBlank(mapping)) IS true , mapping="+mapping);
					patterns.add(new Pattern(mapping));
				}
			}
		}
	}
}
