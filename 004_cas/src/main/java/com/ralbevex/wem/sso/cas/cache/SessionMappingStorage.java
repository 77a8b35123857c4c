/*
 * Keeps a two-way link between CAS ticket ids and HTTP session ids in the "sessioncache" region.
 * Under each ticket id it stores a SessionIdHolder listing that ticket's session ids, and under
 * each session id a TicketHolder naming its ticket. Each holder lists its own key as a dependency,
 * which is what invalidation uses. Alongside the cache, a local map from ticket id to live
 * HttpSession objects lets removal invalidate or return the actual sessions. add records all
 * three, and removeSession or removeByTicketId undo them from the session or the ticket side.
 */
package com.ralbevex.wem.sso.cas.cache;

import com.ralbevex.cache.Cacheable;
import com.ralbevex.cache.InvalidationData;
import com.ralbevex.cache.ObjectCache;
import com.ralbevex.cache.ObjectCachePropagater;
import com.ralbevex.cache.ehcache.CacheProvider;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionMappingStorage {
	/**
	 * This is the session attribute where add stores the session id. removeSession and
	 * isSessionValid read it back and treat a missing value as an unmapped session.
	 */
	private static final String IDENTIFIER = "identifier";
	private static final String CAS_CACHE_XML="cas-cache";
	private static final String SESSION_CACHE_REGION="sessioncache";
	private ObjectCache cache;
	private ObjectCachePropagater cachePropagator;
	private static Log log = LogFactory.getLog(SessionMappingStorage.class);		

	/**
	 * The map lives only in this instance and is never put in the cache. It is read and written
	 * only inside the synchronized methods.
	 */
	private final Map<String, List<HttpSession> > ticketToSessionMapping = new HashMap<String, List<HttpSession>>();


	/**
	 * Each instance fetches the named cache and starts it, so several instances share whatever
	 * CacheProvider returns for that name.
	 */
	public SessionMappingStorage() {
		cache = CacheProvider.getCache(CAS_CACHE_XML);
		cachePropagator = CacheProvider.getCachePropagatorFor(CAS_CACHE_XML);
		cache.start(null, null);
	}

	public synchronized void add(String ticketId, HttpSession session) {
		String sessionIdentifier = session.getId();
		session.setAttribute(IDENTIFIER, sessionIdentifier);
		SessionIdHolder sessionIdHolder = (SessionIdHolder) cache.get(SESSION_CACHE_REGION, ticketId);
		if(sessionIdHolder == null) {
			sessionIdHolder = new SessionIdHolder(sessionIdentifier);
		} else {
			List<String> sessionIdList = sessionIdHolder.getSessionIdentifiers();
			sessionIdList.add(sessionIdentifier);
			sessionIdHolder = new SessionIdHolder(sessionIdList);
		}
		sessionIdHolder.addDep(ticketId);
		cache.put(SESSION_CACHE_REGION, ticketId, sessionIdHolder);
		TicketHolder ticketHolder = new TicketHolder(ticketId);
		ticketHolder.addDep(sessionIdentifier);
		// A session id added again under another ticket has its reverse entry overwritten to point
		// at the newer ticket.
		cache.put(SESSION_CACHE_REGION, sessionIdentifier, ticketHolder);
		List<HttpSession> sessionList = ticketToSessionMapping.get(ticketId);
		if(null == sessionList) {
			sessionList = new ArrayList<HttpSession>();
			sessionList.add(session);
			ticketToSessionMapping.put(ticketId, sessionList);
		} else {
			sessionList.add(session);
		}
	}
	
	@SuppressWarnings("rawtypes")
	public void addAndPropagate(String ticket, HttpSession session) {
		add(ticket, session);
		String sessionIdentifier = session.getId();
		cachePropagator.propagate(SESSION_CACHE_REGION,sessionIdentifier);
		cachePropagator.propagate(SESSION_CACHE_REGION,ticket);
	}

	@SuppressWarnings("rawtypes")
	public synchronized void removeSession(HttpSession session) {
		// The id is read from the attribute set by add, so a session that add never saw returns at
		// once.
		String sessionIdentifier = (String) session.getAttribute(IDENTIFIER);
		if(sessionIdentifier == null) {
			log.debug("Session Identifier is null");
			return;
		}
		TicketHolder ticketHolder = (TicketHolder) cache.get(SESSION_CACHE_REGION, sessionIdentifier);
		if(ticketHolder != null) {
			String ticketId = ticketHolder.getTicketId();
			SessionIdHolder sessionIdHolder = (SessionIdHolder) cache.get(SESSION_CACHE_REGION, ticketHolder.getTicketId());

			List<HttpSession> sessionList = ticketToSessionMapping.get(ticketId);
			if (sessionList != null) {
				// The scan matches on the stored attribute and stops at the first hit. It drops
				// that session from the list before invalidating it.
				for (int i = 0; i < sessionList.size(); i++) {
					String idendifier = (String) sessionList.get(i).getAttribute(IDENTIFIER);
					if (idendifier == null) {
						log.debug("Session Identifier is null");
					} else if (idendifier.equals(sessionIdentifier)) {
						if (log.isTraceEnabled()) {
							log.trace("Removing session having hash value " + getHashValue(sessionIdentifier)
									+ " from map and invalidating the session.");
						}
						// This session is one we are looking for
						try {
							HttpSession theSession = sessionList.get(i);
							sessionList.remove(i);
							theSession.invalidate();
						} catch (IndexOutOfBoundsException ieb) {
							// Ignore exception and go on as unable to find the session
						}
						log.debug("Found ticket");
						break;
					}
				}
				// An empty list is removed so that the map holds no empty keys.
				if (sessionList.isEmpty()) {
					// no sessions left so remove the key from the map
					ticketToSessionMapping.remove(ticketId);
				}
			}
			if (log.isTraceEnabled()) {
				log.trace("Removing ticket " + ticketId + " linked to session having hash value "
						+ getHashValue(sessionIdentifier) + " from ehcahce");
			}
			// The TicketHolder's dependency list holds its session id, so this targets the reverse
			// entry for this session.
			cache.invalidateDependencies(new InvalidationData(ticketHolder.getDeps(), System.currentTimeMillis()));
			if(sessionIdHolder != null) {
				List<String> sessionIdentifierList = sessionIdHolder.getSessionIdentifiers();

				if(sessionIdentifierList != null) {
					// Only the first matching id is removed from the list.
					for(int i=0; i< sessionIdentifierList.size();i++) {
						if (sessionIdentifierList.get(i).equals(sessionIdentifier)) {
							if (log.isTraceEnabled()) {
								log.trace("Removing session having hash value " + getHashValue(sessionIdentifier)
										+ " linked to " + ticketId + " from ehcache");
							}
							sessionIdentifierList.remove(i);
							break;
						}
					}
					// An empty list invalidates the ticket entry. Otherwise the remaining ids are
					// stored again under the ticket and only that key is propagated, so [s1, s2]
					// minus s1 leaves [s2] under T.
					if(sessionIdentifierList.isEmpty()){
						cache.invalidateDependencies(new InvalidationData(sessionIdHolder.getDeps(), System.currentTimeMillis()));
					}else {
						SessionIdHolder newSessionIdHolder = new SessionIdHolder(sessionIdentifierList);
						newSessionIdHolder.addDep(ticketId);
						cache.put(SESSION_CACHE_REGION, ticketId, newSessionIdHolder);	
						cachePropagator.propagate(SESSION_CACHE_REGION,ticketId);
					}
				}
			}
		}
	}

	/**
	 * Invalidates every session's reverse entry and then the ticket entry. It returns the live
	 * sessions it dropped from the map, or null if none were mapped, and does not invalidate them.
	 */
	public synchronized List<HttpSession> removeByTicketId(String ticketId) {
		SessionIdHolder sessionIdHolder = (SessionIdHolder) cache.get(SESSION_CACHE_REGION, ticketId);
		if(sessionIdHolder != null) {
			List<String> sessionIdList = sessionIdHolder.getSessionIdentifiers();
			for (int i=0 ; i<sessionIdList.size(); i++) {
				TicketHolder ticketHolder = (TicketHolder) cache.get(SESSION_CACHE_REGION, sessionIdList.get(i));
				if(ticketHolder == null) {
					// the session entry is already gone from the cache
					continue;
				}
				if(log.isTraceEnabled()) {
					log.trace("Removing ticket " + ticketHolder.getTicketId() + " linked to session having hash value " + getHashValue(sessionIdList.get(i)) + " from ehcache");
				}
				cache.invalidateDependencies(new InvalidationData(ticketHolder.getDeps(), System.currentTimeMillis()));
			}
			log.trace("Removing all sessions linked to ticket " + ticketId + " from ehcache");
			// The ticket entry is invalidated last, after every session entry it listed has been
			// handled.
			cache.invalidateDependencies(new InvalidationData(sessionIdHolder.getDeps(), System.currentTimeMillis()));
		}
		List<HttpSession> sessionList = this.ticketToSessionMapping.get(ticketId);
		log.trace("Removing all session linked to " + ticketId + " from map");
		this.ticketToSessionMapping.remove(ticketId);
		return sessionList;
	}

	/**
	 * This check is not synchronized. It is true only while the cache still holds a TicketHolder
	 * under the stored id.
	 */
	public boolean isSessionValid(HttpSession session) {
		String sessionIdentifier = (String) session.getAttribute(IDENTIFIER);
		if(sessionIdentifier == null) {
			log.debug("[SessionMappingStorage - isSessionValid] Session Identifier is null so returing false for the validity");
			return false;
		}
		TicketHolder ticketHolder = (TicketHolder)cache.get(SESSION_CACHE_REGION, sessionIdentifier);
		return (ticketHolder != null);
	}
	
	public void cleanUp() {
		cache.shutdown();
	}
	/**
	 * Trace logs use this digest instead of the raw session id. It returns null for null input and
	 * an empty string if hashing throws.
	 */
	private String getHashValue(String in) {
		if (in == null) {
			return in;
		}
		String hashValue = "";
		try {

			StringBuffer hexString = new StringBuffer();
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] b = md.digest(in.getBytes());
			for (int i = 0; i < b.length; i++) {
				// Each digest byte is masked to 0-255 and appended as unpadded hex.
				hexString.append(Integer.toHexString(0xFF & b[i]));
			}
			hashValue = hexString.toString();
		} catch (Exception e) {
		}
		return hashValue;
	}
	/**
	 * A TicketHolder is the value stored under a session id. Its expiry is always null.
	 */
	public static class TicketHolder implements Cacheable, Serializable{

		private static final long serialVersionUID = 3298295470610139212L;
		private final String ticketId;
		private List<String> deps;
		private Date expiryTime;
		private Date createdTime;

		public TicketHolder(String id) {
			ticketId = id;
			deps = new ArrayList<String>();
			long currentTimeInMillis = System.currentTimeMillis();
			createdTime = new Date(currentTimeInMillis);
			expiryTime = null;
		}

		public String getTicketId() {
			return ticketId;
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
	
	public static class SessionIdHolder implements Cacheable, Serializable{

		private static final long serialVersionUID = 9178850487851579851L;
		private List<String> sessionIdentifierList;
		private List<String> deps;
		private Date expiryTime;
		private Date createdTime;

		public SessionIdHolder(String id) {
			this.sessionIdentifierList = new ArrayList<String>();
			sessionIdentifierList.add(id);
			this.deps = new ArrayList<String>();
			long currentTimeInMillis = System.currentTimeMillis();
			createdTime = new Date(currentTimeInMillis);
			expiryTime = null;
		}
		
		/**
		 * The given list is kept by reference, not copied, so later changes to it show up in this
		 * holder.
		 */
		public SessionIdHolder(List<String> identifierList) {
			this.sessionIdentifierList = identifierList;
			this.deps = new ArrayList<String>();
			long currentTimeInMillis = System.currentTimeMillis();
			createdTime = new Date(currentTimeInMillis);
			expiryTime = null;
		}

		public List<String> getSessionIdentifiers() {
			return sessionIdentifierList;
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
