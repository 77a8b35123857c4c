/*
 * Matches one string either exactly or, when the mapping contains '*', against a pattern compiled
 * once by a WildcardHelper shared through a static field.
 */
package com.ralbevex.wem.sso.oam.filter.util;

import com.ralbevex.wem.sso.oam.OAMProvider;
import com.opensymphony.xwork2.util.WildcardHelper;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimplePattern {
	private Log log = LogFactory.getLog(SimplePattern.class);
	static private final WildcardHelper wildcard = new WildcardHelper();
	int[] wildcardPattern;
	String simplePattern;
	public SimplePattern(String mapping){
		log.trace("constructor SimplePattern(String mapping="+mapping+")");
		if (mapping != null
				&& mapping.indexOf('*') > -1) {
			wildcardPattern=wildcard.compilePattern(mapping);
		} else{
			simplePattern=mapping;
		}		
	}
	public boolean match(String string){
		log.trace("match(string="+string+")");
		// A blank input never matches, and a null mapping leaves both fields null, so nothing
		// matches. In the wildcard branch, the fresh map receives any captured parts, and they are
		// discarded.
		if (!OAMProvider.isBlankString(string)){
			if (null!=simplePattern
					&&
					simplePattern.equals(string))
			{
				log.trace("(null != simplePattern && simplePattern.equals(string)) IS true");
				return true;
			}
			else if (null!=wildcardPattern && 
					wildcard.match(new HashMap(), string, wildcardPattern))
			{
				log.trace("(null != wildcardPattern && wildcard.match(new HashMap(), string, wildcardPattern)) IS true");
				return true;				
			}
		}
		return false;		
	}
}
