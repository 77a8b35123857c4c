/*
 * Exercises the REST ticket resources against a real CentralAuthenticationServiceImpl built by
 * Cas.create. Fields that a JAX-RS container would inject are set by reflection. UriInfo is a
 * dynamic proxy that answers every call with a UriBuilder on the tickets base URL. The flow posts
 * credentials for a TGT, reads the TGT from the Location header, asks for a service ticket and
 * validates it, then deletes the TGT.
 */
package com.ralbevex.wem.sso.cas.integration.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.jasig.cas.CentralAuthenticationServiceImpl;
import org.jasig.cas.authentication.handler.support.SimpleTestUsernamePasswordAuthenticationHandler;
import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.util.HttpClient;
import org.junit.Test;

import com.ralbevex.wem.sso.cas.Cas;

public class TicketResourcesTest {

	private static final String SERVICE = "http://cs/ContentServer";

	/**
	 * getDeclaredField finds only fields declared on the target's own class; setAccessible lets a
	 * private field be set.
	 */
	private static void inject(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	@Test
	public void grantingServiceAndDeletingTicketsOverRest() throws Exception {
		// CAS's own service with its test handler (user name equal to password), as the CAS server joins it
		CentralAuthenticationServiceImpl cas = Cas.create(new SimpleTestUsernamePasswordAuthenticationHandler());
		TicketResource tickets = new TicketResource();
		inject(tickets, "centralAuthenticationService", cas);
		// The handler ignores which method was called, so any UriInfo call the resource makes
		// returns the same base builder.
		inject(tickets, "uriInfo", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UriInfo.class },
				(proxy, method, args) -> UriBuilder.fromUri("http://localhost/cas/v1/tickets")));
		TicketGrantingTicketResource tgts = new TicketGrantingTicketResource();
		inject(tgts, "centralAuthenticationService", cas);
		inject(tgts, "httpClient", new HttpClient());

		// Right credentials give 201, a Location under the base URL starting with TGT-, and an
		// HTML form that posts to that location. A wrong password gives 400.
		Response created = tickets.tickets("bob", "bob");
		assertEquals(201, created.getStatus());
		String location = created.getMetadata().getFirst("Location").toString();
		assertTrue(location.startsWith("http://localhost/cas/v1/tickets/TGT-"));
		assertTrue(created.getEntity().toString().contains("<form action=\"" + location + "\" method=\"POST\">"));
		assertEquals(400, tickets.tickets("bob", "wrong").getStatus());

		// The TGT id is the last path segment of the Location.
		String tgt = location.substring(location.lastIndexOf('/') + 1);
		Response st = tgts.tickets(SERVICE, tgt);
		assertEquals(200, st.getStatus());
		// Validating the issued service ticket for the same service yields bob as the first
		// chained principal.
		assertEquals("bob", cas.validateServiceTicket((String) st.getEntity(), new SimpleWebApplicationServiceImpl(SERVICE))
				.getChainedAuthentications().get(0).getPrincipal().getId());
		// An unknown TGT gives 404, and so does the real one after it is deleted.
		assertEquals(404, tgts.tickets(SERVICE, "TGT-unknown").getStatus());

		assertEquals(200, tgts.deleteTickets(tgt).getStatus());
		assertEquals(404, tgts.tickets(SERVICE, tgt).getStatus());
	}
}
