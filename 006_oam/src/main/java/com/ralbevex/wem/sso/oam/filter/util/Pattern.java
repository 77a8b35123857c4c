/*
 * Matches a path and its parameter map against one mapping. The text before '?' goes to the
 * inherited path match. An optional bracketed list names keys that must be present, keys whose
 * values must match one of several '|' alternatives, and '#' to allow other keys. The constructor
 * parses the list once into three fields, and match only reads them.
 */
package com.ralbevex.wem.sso.oam.filter.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Pattern extends SimplePattern{
	private Log log = LogFactory.getLog(Pattern.class);
	Map<String,List<SimplePattern>> keyValue=new HashMap<String,List<SimplePattern>>();
	Set<String> keyOnly=new HashSet<String>();
	boolean allowOtherParameters=false;
	
	// mapping form: path?[key, key=value1|value2, #] where '#' allows any other parameter
	public Pattern(String mapping) {
		super(mapping.indexOf('?')<0?mapping:mapping.substring(0,mapping.indexOf('?')));
		log.trace("constructor Pattern(mapping="+mapping+")");
		if (mapping.indexOf('?')>=0){
			// Only the text between the first '[' and the last ']' is read.
			String params = mapping.substring(mapping.indexOf('[')+1, mapping.lastIndexOf(']'));			
			for(String rParam:params.split(",")){
				rParam=rParam.trim();
				if (rParam.equals("#")) {
					allowOtherParameters=true;
				}
				else if (rParam.indexOf("=")>=0){
					String[] stringValues =rParam.substring(
							rParam.indexOf("=")+1,rParam.length()
							).trim().split("\\|");
					ArrayList<SimplePattern> matchValues=new ArrayList<SimplePattern>();
					for (String value:stringValues){
						matchValues.add(new SimplePattern(value));
					}
					// A later entry for the same key replaces an earlier one.
					keyValue.put(rParam.substring(0, rParam.indexOf("=")).trim(),
							matchValues);
				}
				else{
					keyOnly.add(rParam);
				}
			}
		}
	}

	public boolean match(String string, Map parameter) {
		log.trace("match(string="+string+", parameter="+parameter+")");
		if (super.match(string)){
			log.trace("super.match(string) IS true");
			// Without a parameter list, the path alone decides.
			if (keyValue.isEmpty()&&keyOnly.isEmpty()){
				return true;				
			}
			log.trace("(!keyValue.isEmpty() || !keyOnly.isEmpty()) IS true");
			int matchedKeys=0;
			int matchedKeyValues=0;
			// Example: for path?[id, mode=view|edit] with parameters id and mode=edit, both counts
			// reach one and match returns true. An extra key other than ticket returns false
			// unless '#' was given.
			for (Object key:parameter.keySet()){
				if (keyOnly.contains(key)){
					matchedKeys++;
				}
				else{
					if (keyValue.containsKey(key)
							&&
							null!=parameter.get(key))
					{
						log.trace("if (keyValue.containsKey(key) && null != parameter.get(key)) IS true");
						List<SimplePattern> configuredValues = keyValue.get(key);
						boolean keyMatched=false;
						for (SimplePattern valuePattern:configuredValues){
							List<String> paramValues = Arrays.asList((String[])parameter.get(key));
							for(String paramValue:paramValues){
								if (valuePattern.match(paramValue)){
									log.trace("(valuePattern.match(paramValue)) IS true, paramValue="+paramValue);
									keyMatched=true;
								}
							}
						}
						// A key counts once however many of its values or alternatives match.
						if (keyMatched){
							matchedKeyValues++;
						}
					}
					else{
						// A listed key whose value is null also lands here.
						if (!allowOtherParameters && !key.equals("ticket")){
							log.trace("(!allowOtherParameters && !key.equals(\"ticket\")) IS true");
							return false;
						}						
					}
				}
			}
			// A listed key that was absent, or whose values matched no alternative, leaves its
			// count short.
			return matchedKeys == keyOnly.size() && matchedKeyValues== keyValue.size();
		}
		return false;
	}

}
