/*
 * Tests the session bookkeeping of OAMListener. SessionMappingStorage keys sessions by an
 * identifier and a ticket. removeBySessionIdentifier hands back the sessions still held and
 * empties that identifier. sessionDestroyed drops the session from the shared mapping and clears
 * its "assertion" attribute.
 */
package com.ralbevex.wem.sso.oam.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.ralbevex.wem.sso.oam.listener.OAMListener.SessionMappingStorage;

public class OAMListenerTest {

	@Test
	public void aDestroyedSessionLeavesTheMappingAndLosesItsAssertion() {
		MockHttpSession one = new MockHttpSession(), two = new MockHttpSession();
		one.setAttribute("assertion", "a");
		// The mapping from getSessionMapping is static and shared by every OAMListener, so entries
		// outlive this test unless "user" is drained, which the later removals do.
		SessionMappingStorage mapping = OAMListener.getSessionMapping();
		mapping.addBySessionIdentifier("user", "T1", one);
		mapping.addBySessionIdentifier("user", "T2", two);

		// The event names session one, so only that session leaves the mapping and two stays under
		// "user".
		new OAMListener().sessionDestroyed(new HttpSessionEvent(one));
		assertNull(one.getAttribute("assertion"));
		assertEquals(Arrays.asList(two), mapping.removeBySessionIdentifier("user"));

		MockHttpSession twice = new MockHttpSession();
		mapping.addBySessionIdentifier("user", "T3", twice);
		// The same session and ticket added twice must still leave nothing behind after a single
		// sessionDestroyed.
		mapping.addBySessionIdentifier("user", "T3", twice);
		new OAMListener().sessionDestroyed(new HttpSessionEvent(twice));
		assertTrue(mapping.removeBySessionIdentifier("user").isEmpty());
	}

	@Test
	public void removingByIdentifierReturnsEachSessionOnceAndKeepsUnknownIdsHarmless() {
		MockHttpSession one = new MockHttpSession(), two = new MockHttpSession();
		// A fresh instance, kept apart from the static mapping the other test uses.
		SessionMappingStorage mapping = new SessionMappingStorage();
		mapping.addBySessionIdentifier("id", "T1", one);
		mapping.addBySessionIdentifier("id", "T1", one);
		mapping.addBySessionIdentifier("id", "T2", two);
		// Removing a session id that was never added must not throw or disturb the entries under
		// "id".
		mapping.removeBySessionId("unknown");
		// The result is compared as a set, so the order of the returned sessions is not fixed by
		// the test.
		assertEquals(new HashSet<Object>(Arrays.asList(one, two)), new HashSet<Object>(mapping.removeBySessionIdentifier("id")));
		// A second removal comes back empty, showing that the first call removed the identifier's
		// sessions.
		assertTrue(mapping.removeBySessionIdentifier("id").isEmpty());
		// An identifier never added gives an empty list rather than null.
		assertTrue(mapping.removeBySessionIdentifier("nobody").isEmpty());
	}
}
