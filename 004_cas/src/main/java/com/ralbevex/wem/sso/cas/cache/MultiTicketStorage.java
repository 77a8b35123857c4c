/*
 * Keeps CAS assertions in the "ticketcache" region of a shared object cache, keyed by a
 * multi-ticket string, through one lazily created instance. Each stored AssertionHolder records
 * the key it was stored under as a dependency, and remove invalidates by that dependency list
 * rather than by key. The propagate method hands a key to the cache propagator separately from
 * save and put. The cache is started when the instance is built and stopped by cleanUp.
 */
package com.ralbevex.wem.sso.cas.cache;

import com.ralbevex.cache.Cacheable;
import com.ralbevex.cache.InvalidationData;
import com.ralbevex.cache.ObjectCache;
import com.ralbevex.cache.ObjectCachePropagater;
import com.ralbevex.cache.ehcache.CacheProvider;
import com.ralbevex.wem.sso.cas.SSOAssertionCASAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MultiTicketStorage {
	/**
	 * Built on the first getInstance call; that method is synchronized, so concurrent first calls
	 * still create only one instance.
	 */
	private static MultiTicketStorage instance = null;
	private static final String CAS_CACHE_XML="cas-cache";
	private static final String TICKET_CACHE_REGION="ticketcache";
	private ObjectCache cache;
	private ObjectCachePropagater cachePropagator;

	private MultiTicketStorage() {
		cache = CacheProvider.getCache(CAS_CACHE_XML);
		cachePropagator = CacheProvider.getCachePropagatorFor(CAS_CACHE_XML);
		// The cache is started here, before any get or put can reach it.
		cache.start(null, null);
	}
	
	public static synchronized MultiTicketStorage getInstance() {
		if (instance == null) {
			instance = new MultiTicketStorage();
		}
		return instance;
	}

	public synchronized void save(String multiticket, SSOAssertionCASAdapter assertion, long validityTime) {
			AssertionHolder holder = new AssertionHolder(assertion, validityTime);
			// The holder lists its own key as a dependency, so remove can later invalidate this
			// entry through getDeps.
			holder.addDep(multiticket);
			cache.put(TICKET_CACHE_REGION, multiticket, holder);
	}

	public synchronized SSOAssertionCASAdapter retrieve(String multiticket) {
		AssertionHolder holder = (AssertionHolder) cache.get(TICKET_CACHE_REGION, multiticket);
		if(holder == null){
			return null;
		}
		return holder.getAssertion();
	}
	
	public synchronized AssertionHolder get(String multiticket) {
		return (AssertionHolder) cache.get(TICKET_CACHE_REGION, multiticket);
	}
	
	/**
	 * A null holder is ignored. The key is appended on every call, so putting the same holder
	 * twice under one key lists that key twice.
	 */
	public synchronized void put(String multiticket, AssertionHolder holder) {
		if(holder != null){
			holder.addDep(multiticket);
			cache.put(TICKET_CACHE_REGION, multiticket, holder);
		}
	}

	public synchronized void remove(String multiticket) {
		AssertionHolder assertionHolder = (AssertionHolder) cache.get(TICKET_CACHE_REGION, multiticket);
		if(assertionHolder != null) {
			// Nothing happens when no holder is stored under the key. The invalidation carries the
			// holder's dependency keys and the current time.
			cache.invalidateDependencies(new InvalidationData(assertionHolder.getDeps(), System.currentTimeMillis()));
		}
	}
	
	/** 
	 * Cache propagation. 
	 */
	@SuppressWarnings("rawtypes")
	public void propagate(String multiticket){
		// This method is not synchronized. A null key is skipped rather than passed to the
		// propagator.
		if(multiticket != null) {
			cachePropagator.propagate(TICKET_CACHE_REGION,multiticket);
		}
	}
	
	public void cleanUp() {
		cache.shutdown();
	}

	public static class AssertionHolder implements Cacheable, Serializable {
		private static final long serialVersionUID = 7556208457470625511L;
		private SSOAssertionCASAdapter assertion = null;
		private List<String> deps;
		private Date expiryTime;
		private Date createdTime;

		public AssertionHolder(SSOAssertionCASAdapter assertion, long timeoutDuration) {
			this.assertion = assertion;
			this.deps = new ArrayList<String>();
			long currentTimeInMillis = System.currentTimeMillis();
			createdTime = new Date(currentTimeInMillis);
			// A negative duration gives a null expiry. Otherwise expiry is creation time plus the
			// duration: 60000 at time t gives t+60000, and 0 makes expiry equal creation.
			expiryTime = (timeoutDuration<0)?null:new Date(currentTimeInMillis+timeoutDuration);
		}

		public SSOAssertionCASAdapter getAssertion() {
			return assertion;
		}
		
		public Date getExpireTime() {
			return expiryTime;
		}

		public Date getCreatedTime() {
			return createdTime;
		}

		public List<String> getDeps() {
			return deps;
		}

		public void addDep(String dep) {
			deps.add(dep);
		}
	}
}
