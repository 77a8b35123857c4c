/*
 * Matches a request path plus its parameter map against one mapping. The part before '?' goes to
 * the inherited path matcher. The bracketed list after it is parsed once into value rules,
 * name-only rules and an allow-others flag. match checks the path first, then walks the request's
 * parameters against those rules.
 */
package com.ralbevex.wem.sso.cas.filter.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class try to match a request with url like "user*.html?[id=1,name=user*,most]" with key-value parameters
 * 
 *
 */
public class Pattern extends SimplePattern {
	private Log log = LogFactory.getLog(Pattern.class);

	/**
	 * Maps each parameter name to its alternative value patterns, split on '|'; for "id=1|2" the
	 * list holds the exact patterns "1" and "2".
	 */
	Map<String,List<SimplePattern>> keyValue = new HashMap<String, List<SimplePattern>>();
	
	/**
	 * Names that must be present, with any value.
	 */
	Set<String> keyOnly = new HashSet<String>(); 
	
	/**
	 * Set by a "#" entry; lets parameters outside both rule sets pass.
	 */
	boolean allowOtherParameters = false;
	
	public Pattern(String mapping) {
		super((mapping.indexOf('?') < 0) ? mapping : mapping.substring(0,
				mapping.indexOf('?')));
		log.trace("constructor Pattern(mapping=" + mapping + ")");
		if(mapping.indexOf('?') >= 0){
			// Parameter text is taken between the first '[' and the last ']', so
			// "user*.html?[id=1|2,name=user*,#]" yields "id=1|2,name=user*,#"; names and values
			// are trimmed around '='.
			String params =  mapping.substring(mapping.indexOf('[')+1, mapping.lastIndexOf(']'));
			for(String rParam: params.split(",")){
				rParam = rParam.trim();
				if(rParam.equals("#")){
					allowOtherParameters = true;
				}else if(rParam.indexOf("=") >= 0){
					String[] stringValues = rParam.substring(rParam.indexOf("=")+1, rParam.length()).trim().split("\\|");
					
					ArrayList<SimplePattern> matchValues = new ArrayList<SimplePattern>();
					for(String value:stringValues){
						matchValues.add(new SimplePattern(value));
					}
					
					keyValue.put(rParam.substring(0, rParam.indexOf("=")).trim(), matchValues);
				}else{
					keyOnly.add(rParam);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public boolean match(String string, Map parameter) {
		log.trace("match(string=" + string + ", parameter="+parameter+")");
		
		// Example: for "user*.html?[id=1|2]", path "user5.html" with {id:["2"], ticket:["x"]}
		// matches the path and counts id once, and ticket is skipped, so 0==0 and 1==1 give true;
		// adding an unlisted "foo" gives false.
		if(super.match(string)){
			log.trace("super.match(string) IS true");
			if(keyValue.isEmpty() && keyOnly.isEmpty()){
				return true;
			}else{
				log.trace("(!keyValue.isEmpty() || !keyOnly.isEmpty()) IS true");
				int matchedKeys = 0;
				int matchedKeyValues = 0;
				// Each listed key-value key must match at least one value; further matching values
				// or alternatives do not count again.
				for(Object key:parameter.keySet()){
					if(!keyOnly.contains(key)){
						if(keyValue.containsKey(key) && null != parameter.get(key)){
							log.trace("if (keyValue.containsKey(key) && null != parameter.get(key)) IS true");
							List<SimplePattern> configuredValues = keyValue.get(key);
							boolean keyMatched = false;
							for(SimplePattern valuePattern: configuredValues){
								// Servlet parameter maps hold String[] values, so each value of a
								// repeated parameter is tried, and one hit marks the key.
								List<String> paramValues = Arrays.asList((String[])parameter.get(key));
								for(String paramValue: paramValues){
									if(valuePattern.match(paramValue)){
										log.trace("(valuePattern.match(paramValue)) IS true, paramValue="+paramValue);
										keyMatched = true;
									}
								}
							}
							if(keyMatched){
								matchedKeyValues++;
							}
						}else{
							// An unlisted parameter rejects the request at once unless "#" was
							// given; "ticket" is always tolerated. A listed key-value name whose
							// value is null also lands here.
							if(!allowOtherParameters && !key.equals("ticket")){
								log.trace("(!allowOtherParameters && !key.equals(\"ticket\")) IS true");
								return false;
							}
						}
					}else{
						// Map keys are distinct, so this counts each name-only rule at most once
						// and reaches keyOnly.size() only when all of them are present.
						matchedKeys++;
					}
				}
				
				// Every key-only name must be present and the count of value matches must equal
				// the number of key-value rules.
				return (matchedKeys == keyOnly.size() && matchedKeyValues == keyValue.size());
			}
		}else{
			return false;
		}
	}
}
