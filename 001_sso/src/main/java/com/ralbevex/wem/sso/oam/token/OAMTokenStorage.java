/*
 * Holds ticket-to-TokenCache mappings for the whole process in one region of a named ObjectCache.
 * The single instance comes from getInstance, and every synchronized lookup or change first calls
 * _initCache, so a cache that is absent or reports itself unavailable is fetched and started again
 * before use.
 */
package com.ralbevex.wem.sso.oam.token;

import com.ralbevex.cache.ObjectCache;
import com.ralbevex.cache.ObjectCachePropagater;
import com.ralbevex.cache.ehcache.CacheProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAMTokenStorage {


     private static Log log = LogFactory.getLog(TokenAuthority.class);
     private static OAMTokenStorage instance;
     private static final String CAS_CACHE_XML = "cas-cache";     
	 private static final String TICKET_CACHE_REGION = "oamticketcache";


     private ObjectCache cache = null;
     private ObjectCachePropagater cachePropagator;	

    private OAMTokenStorage() {
        _initCache();
    }

    /**
     * Fetches the cache and its propagator by the same name and starts the cache; runs only when
     * the cache is null or unavailable.
     */
    private void _initCache() {
        if (null == cache || !cache.isAvailable()) {
            cache = CacheProvider.getCache(CAS_CACHE_XML);
            cachePropagator = CacheProvider.getCachePropagatorFor(CAS_CACHE_XML);
            cache.start(null, null);
        }
    }

    /**
     * Lazily creates the singleton; synchronizing on the class keeps concurrent first callers from
     * building two instances.
     */
    public static synchronized OAMTokenStorage getInstance() {
        if (instance == null) {
                instance = new OAMTokenStorage();
        }

        return instance;
    }

	/**
	 * Hands a ticket key to the propagator for the ticket region; a null key is ignored.
	 */
	public void propagate(final String multiticket){
		if(multiticket !=null)
		   cachePropagator.propagate(TICKET_CACHE_REGION, multiticket);	
	}



     public void cleanUp() {
         cache.shutdown();
     }


	/**
	 * Looks up a ticket in the cache without logging.
	 */
	public synchronized TokenCache retrieve(final String multiticket) {
		_initCache();
		return (TokenCache) cache.get(TICKET_CACHE_REGION, multiticket);
	}


    public synchronized TokenCache get(final String multiticket) {
        _initCache();
        final TokenCache holder = (TokenCache) cache.get(TICKET_CACHE_REGION, multiticket);
        if (holder == null) {
            log.debug("NOT FOUND THE TICKET " + multiticket);
            return null;
        }
        log.debug("found the attribute in the cache " + multiticket + " with value " + holder);
        return holder;
    }

	/**
	 * A null holder is ignored silently, so the region never stores a null value.
	 */
	public synchronized void put(final String multiticket, final TokenCache holder) {
		if (holder != null) {			
			_initCache();			
			cache.put(TICKET_CACHE_REGION, multiticket, holder);			
			log.debug("Added the attribute " + multiticket + " with value " + holder);
		}
	}	


    public synchronized void remove(String multiticket) {
        _initCache();
        cache.remove(TICKET_CACHE_REGION, multiticket);
        log.debug("Removed the attribute " + multiticket);

	}
}
