/*
 * Matches one string against one mapping. Text containing '*' is compiled once by the shared
 * WildcardHelper, and any other text is compared by equality. Blank input never matches.
 */
package com.ralbevex.wem.sso.cas.filter.util;

import com.opensymphony.xwork2.util.WildcardHelper;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.util.CommonUtils;

/**
 * This class verify a request match a simple pattern. It use * as a wildcard character.
 * 
 *
 */
public class SimplePattern {
	private Log log = LogFactory.getLog(SimplePattern.class); 

	/**
	 * Shared by all instances; only compilePattern and match are called on it.
	 */
	private final static WildcardHelper wildcard = new WildcardHelper();
	
	/**
	 * Exactly one of these two fields is set for a non-null mapping; a null mapping leaves both
	 * null, so match always returns false.
	 */
	int[] wildcardPattern;
	
	String simplePattern;
	
	public SimplePattern(final String mapping){
		log.trace("constructor SimplePattern(String mapping="+mapping+")");

		if(mapping!=null && mapping.indexOf('*') > -1 ){
			wildcardPattern = wildcard.compilePattern(mapping);
		}else{
			simplePattern = mapping;
		}
	}
	
	@SuppressWarnings("unchecked")
	public boolean match(String string){
		log.trace("match(string="+string+")");

		if(!CommonUtils.isBlank(string)){
			if(null != simplePattern && simplePattern.equals(string)){
				log.trace("(null != simplePattern && simplePattern.equals(string)) IS true");
				return true;
			}else if(null != wildcardPattern && wildcard.match(new HashMap(), string, wildcardPattern)){
				log.trace("(null != wildcardPattern && wildcard.match(new HashMap(), string, wildcardPattern)) IS true");
				return true;
			}
		}
		
		return false;
	}
}
