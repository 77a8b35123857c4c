package com.ralbevex.wem.sso.cas.integration.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.jasig.cas.CentralAuthenticationServiceImpl;
import org.jasig.cas.authentication.AuthenticationManagerImpl;
import org.jasig.cas.authentication.handler.AuthenticationHandler;
import org.jasig.cas.authentication.handler.support.SimpleTestUsernamePasswordAuthenticationHandler;
import org.jasig.cas.authentication.principal.CredentialsToPrincipalResolver;
import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentialsToPrincipalResolver;
import org.jasig.cas.services.DefaultServicesManagerImpl;
import org.jasig.cas.services.InMemoryServiceRegistryDaoImpl;
import org.jasig.cas.ticket.support.NeverExpiresExpirationPolicy;
import org.jasig.cas.ticket.registry.DefaultTicketRegistry;
import org.jasig.cas.util.DefaultUniqueTicketIdGenerator;
import org.jasig.cas.util.HttpClient;
import org.jasig.cas.util.UniqueTicketIdGenerator;
import org.junit.Test;

public class TicketResourcesTest {

	private static final String SERVICE = "http://cs/ContentServer";

	/** CAS's own service with its test handler (user name equal to password), injected as the container's @Autowired does. */
	private static CentralAuthenticationServiceImpl cas() {
		AuthenticationManagerImpl manager = new AuthenticationManagerImpl();
		manager.setCredentialsToPrincipalResolvers(Arrays.<CredentialsToPrincipalResolver>asList(
				new UsernamePasswordCredentialsToPrincipalResolver()));
		manager.setAuthenticationHandlers(Arrays.<AuthenticationHandler>asList(new SimpleTestUsernamePasswordAuthenticationHandler()));
		CentralAuthenticationServiceImpl cas = new CentralAuthenticationServiceImpl();
		cas.setAuthenticationManager(manager);
		cas.setTicketRegistry(new DefaultTicketRegistry());
		cas.setTicketGrantingTicketUniqueTicketIdGenerator(new DefaultUniqueTicketIdGenerator());
		cas.setUniqueTicketIdGeneratorsForService(Collections.<String, UniqueTicketIdGenerator>singletonMap(
				SimpleWebApplicationServiceImpl.class.getName(), new DefaultUniqueTicketIdGenerator()));
		cas.setTicketGrantingTicketExpirationPolicy(new NeverExpiresExpirationPolicy());
		cas.setServiceTicketExpirationPolicy(new NeverExpiresExpirationPolicy());
		cas.setServicesManager(new DefaultServicesManagerImpl(new InMemoryServiceRegistryDaoImpl()));
		return cas;
	}

	private static void inject(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	@Test
	public void grantingServiceAndDeletingTicketsOverRest() throws Exception {
		CentralAuthenticationServiceImpl cas = cas();
		TicketResource tickets = new TicketResource();
		inject(tickets, "centralAuthenticationService", cas);
		inject(tickets, "uriInfo", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UriInfo.class },
				(proxy, method, args) -> UriBuilder.fromUri("http://localhost/cas/v1/tickets")));
		TicketGrantingTicketResource tgts = new TicketGrantingTicketResource();
		inject(tgts, "centralAuthenticationService", cas);
		inject(tgts, "httpClient", new HttpClient());

		Response created = tickets.tickets("bob", "bob");
		assertEquals(201, created.getStatus());
		String location = created.getMetadata().getFirst("Location").toString();
		assertTrue(location.startsWith("http://localhost/cas/v1/tickets/TGT-"));
		assertTrue(created.getEntity().toString().contains("<form action=\"" + location + "\" method=\"POST\">"));
		assertEquals(400, tickets.tickets("bob", "wrong").getStatus());

		String tgt = location.substring(location.lastIndexOf('/') + 1);
		Response st = tgts.tickets(SERVICE, tgt);
		assertEquals(200, st.getStatus());
		assertEquals("bob", cas.validateServiceTicket((String) st.getEntity(), new SimpleWebApplicationServiceImpl(SERVICE))
				.getChainedAuthentications().get(0).getPrincipal().getId());
		assertEquals(404, tgts.tickets(SERVICE, "TGT-unknown").getStatus());

		assertEquals(200, tgts.deleteTickets(tgt).getStatus());
		assertEquals(404, tgts.tickets(SERVICE, tgt).getStatus());
	}
}
