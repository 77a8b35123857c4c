/*
 * Stand-in for the content server's cache library (outside code, see README): one store per
 * cache name. This is a single node, so the propagator has no peers to tell.
 */
package com.ralbevex.cache.ehcache;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.ralbevex.cache.ObjectCache;
import com.ralbevex.cache.ObjectCachePropagater;

public class CacheProvider {

	private static Log log = LogFactory.getLog(CacheProvider.class);

	private static final Map<String, ObjectCache> caches = new HashMap<String, ObjectCache>();

	public static synchronized ObjectCache getCache(String name) {
		ObjectCache cache = caches.get(name);
		if (cache == null) {
			cache = new ObjectCache();
			caches.put(name, cache);
		}
		return cache;
	}

	public static ObjectCachePropagater getCachePropagatorFor(final String name) {
		return new ObjectCachePropagater() {
			public void propagate(String region, Object key) {
				log.debug(name + "/" + region + ": no peers to propagate " + key + " to");
			}
		};
	}
}
