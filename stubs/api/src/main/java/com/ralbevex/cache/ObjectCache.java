/*
 * Stand-in for the content server's cache library (outside code, see README): one in-memory
 * store of named regions. Entries that are Cacheable leave at their expiry time or when one of
 * their dependencies is invalidated.
 */
package com.ralbevex.cache;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ObjectCache {

	private final Map<String, Map<Object, Object>> regions = new HashMap<String, Map<Object, Object>>();

	private boolean available = false;

	/**
	 * Starts the cache; neither argument is needed by this single-node store.
	 */
	public synchronized void start(Object configuration, Object listener) {
		available = true;
	}

	public synchronized boolean isAvailable() {
		return available;
	}

	public synchronized void shutdown() {
		available = false;
		regions.clear();
	}

	public synchronized void put(String region, Object key, Object value) {
		Map<Object, Object> entries = regions.get(region);
		if (entries == null) {
			entries = new HashMap<Object, Object>();
			regions.put(region, entries);
		}
		entries.put(key, value);
	}

	public synchronized Object get(String region, Object key) {
		Map<Object, Object> entries = regions.get(region);
		Object value = entries == null ? null : entries.get(key);
		if (value instanceof Cacheable && isExpired((Cacheable) value)) {
			entries.remove(key);
			return null;
		}
		return value;
	}

	public synchronized void remove(String region, Object key) {
		Map<Object, Object> entries = regions.get(region);
		if (entries != null) {
			entries.remove(key);
		}
	}

	/**
	 * Drops every entry, in any region, that shares a dependency with the data given.
	 */
	public synchronized void invalidateDependencies(InvalidationData data) {
		if (data.getDeps() == null) {
			return;
		}
		for (Map<Object, Object> entries : regions.values()) {
			for (Iterator<Object> it = entries.values().iterator(); it.hasNext();) {
				Object value = it.next();
				if (value instanceof Cacheable && ((Cacheable) value).getDeps() != null
						&& !Collections.disjoint(((Cacheable) value).getDeps(), data.getDeps())) {
					it.remove();
				}
			}
		}
	}

	private static boolean isExpired(Cacheable value) {
		Date expiry = value.getExpireTime();
		return expiry != null && !expiry.after(new Date());
	}
}
