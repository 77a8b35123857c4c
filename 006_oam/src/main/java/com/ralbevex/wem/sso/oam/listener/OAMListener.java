/*
 * Tracks which HTTP sessions belong to which ticket, and which tickets belong to which session
 * identifier, so sessions can be found and detached later. One static storage is shared by every
 * listener instance. The session-destroyed callback removes the ending session, and callers reach
 * the same storage through getSessionMapping to register sessions or pull all sessions for an
 * identifier. Every storage method is synchronized on the storage, so its three maps change
 * together.
 */
package com.ralbevex.wem.sso.oam.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAMListener implements HttpSessionListener{
	
	private static Log log=LogFactory.getLog(OAMListener.class);
	private static SessionMappingStorage sessionMapping=new SessionMappingStorage();
	
	public void sessionCreated(HttpSessionEvent arg) {
		if (log.isTraceEnabled()) log.trace("sessionCreated id="+arg.getSession().getId());
	}

	public void sessionDestroyed(HttpSessionEvent arg) {
		if (log.isTraceEnabled()) log.trace("sessionDestroyed id="+arg.getSession().getId()+", assertion="+arg.getSession().getAttribute("assertion"));
		sessionMapping.removeBySessionId(arg.getSession().getId());
	}

	public static SessionMappingStorage getSessionMapping() {
		return sessionMapping;
	}
	
	public static class SessionMappingStorage{
		/**
		 * Maps a mapping id (a ticket when filled through addBySessionIdentifier) to its sessions,
		 * each listed once.
		 */
		private final Map<String,List<HttpSession>> mappingIdMapping=new HashMap<String,List<HttpSession>>();
		/**
		 * Reverse index from a session id to the mapping id it was last added under.
		 */
		private final Map<String,String> sessionIdMapping=new HashMap<String,String>();
		/**
		 * Maps a session identifier to its distinct tickets.
		 */
		private final HashMap<String,ArrayList<String>> identifierMapping=new HashMap<String,ArrayList<String>>();
		
		public synchronized void add(String mappingId, HttpSession session){
			sessionIdMapping.put(session.getId(),mappingId);
			List<HttpSession> sessions = mappingIdMapping.get(mappingId);
			if (null==sessions){
				sessions=new ArrayList<HttpSession>();
				mappingIdMapping.put(mappingId, sessions);
			}
			// A session already listed under this mapping id is not listed twice.
			if (!sessions.contains(session)){
				sessions.add(session);
			}
		}
		
		public synchronized void removeBySessionId(String sessionId){
			String mappingId=sessionIdMapping.get(sessionId);
			if (mappingId==null){
				return;
			}
			sessionIdMapping.remove(sessionId);
			List<HttpSession> sessions = mappingIdMapping.get(mappingId);
			if (sessions!=null){
				// Sessions are compared by id, and only the first one found is removed.
				for (int i=0;i<sessions.size();i++){
					if (sessions.get(i).getId().equals(sessionId)){
						HttpSession session = sessions.get(i);
						session.removeAttribute("assertion");						
						sessions.remove(i);
						break;
					}
				}
				// Once a mapping id has no sessions left, it is dropped from every identifier's
				// ticket list, and identifiers left with no tickets are removed.
				if (sessions.size()==0){
					mappingIdMapping.remove(mappingId);
					for (Iterator<Map.Entry<String, ArrayList<String>>> it = identifierMapping.entrySet().iterator(); it.hasNext();) {
					     Map.Entry<String, ArrayList<String>> entry = it.next();
					     if (entry.getValue().contains(mappingId) ){
					     	entry.getValue().remove(mappingId);    
					     	if (entry.getValue().size()==0){
					     		it.remove();
					     	}
					     }
					}
					
				}
			}
		}
		
		public synchronized void addBySessionIdentifier(String sessionIdentifier,String ticket, HttpSession session){
			if (!identifierMapping.containsKey(sessionIdentifier)){
				identifierMapping.put(sessionIdentifier, new ArrayList<String>());
			}	
			ArrayList<String> tickets =identifierMapping.get(sessionIdentifier);
			// Tickets stay unique per identifier, and so does a session under its ticket.
			if (!tickets.contains(ticket)){
				tickets.add(ticket);				
			}			
			// Example: two sessions added under one identifier and one ticket give a single ticket
			// entry and a two-session list.
			add(ticket,session);
		}
		
		public synchronized List<HttpSession> removeBySessionIdentifier(String sessionIdentifier){
			ArrayList<HttpSession> sessionList=new ArrayList<HttpSession>();
			List<String> tickets = identifierMapping.get(sessionIdentifier);
			if (tickets!=null){				
				// Each ticket's session list and its sessions' reverse entries are dropped. The
				// returned list holds each session once, even if it sat under several tickets, and
				// the identifier's own ticket list stays in place.
				for (String ticket:tickets){
					List<HttpSession> sessions = mappingIdMapping.get(ticket);
					mappingIdMapping.remove(ticket);
					if (null!=sessions){
						for (HttpSession session:sessions){
							sessionIdMapping.remove(session.getId());
						}						
						for (HttpSession session:sessions){
							if (!sessionList.contains(session)){
								sessionList.add(session);
							}
						}
					}
				}
			}
			return sessionList;
		}		
	}

}
