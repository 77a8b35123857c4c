package com.ralbevex.wem.sso.cas.custom.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Encoded Parameter Map is a helper class that packs a map of string
 * key-value pairs into a single URL encoded string and back. 
 */
public class EncodedParameterMap {
	
	/**
	 * Return an encoded parameter map.
	 * Note well that this class transparantly performs base64 encoding,
	 * which is an encoding and not an encryption.
	 * 
	 * @param parameters
	 * @return String
	 * @exception UnsupportedEncodingException 
	 */

	public static String encode(Map<String, String> parameters) throws UnsupportedEncodingException {
		// Pairs are joined as key=value with a tab between them, so keys and values must not
		// contain a tab, and keys must not contain '='.
		String encoded = "";
		Iterator<Entry<String,String>> it = parameters.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			String kvPair = entry.getKey() + "=" + entry.getValue();
			if (encoded.length() > 0) {
				encoded += "\t";  // tab separator between key value pairs.
			}
			encoded += kvPair;
		}
		// Base64 output may contain '+', '/' and '=', hence the URL encoding on top of it.
		return URLEncoder.encode(Base64Coder.encodeString(encoded), "UTF-8");
	}
	
	/**
	 * Translate an encoded parameter map back into a normal map of string key-value pairs.
	 * 
	 * @param in - a previously encoded string
	 * @return Map
	 * @exception UnsupportedEncodingException
	 */
	
	public static Map<String, String> decode(String in) throws UnsupportedEncodingException {
		HashMap<String, String> decoded = new HashMap<String, String>();
		String parameterString = Base64Coder.decodeString(URLDecoder.decode(in, "UTF-8"));
		// An empty input yields one empty pair, which the index check below drops, giving an empty
		// map.
		String parameterPairs []  = parameterString.split("\t");
		for(String parameterPair : parameterPairs){ 
			int index = parameterPair.indexOf("="); 
			// Pairs without '=' or with an empty key are skipped; a value may itself contain '='
			// since only the first one splits, e.g. "a=b=c" gives key "a", value "b=c". A repeated
			// key keeps its last value.
			if(index > 0){ 
				String key = parameterPair.substring(0, index); 
				String val = parameterPair.substring(index+1); 
				decoded.put(key,val); 
			}
		}
		return decoded;
	}
	
}
