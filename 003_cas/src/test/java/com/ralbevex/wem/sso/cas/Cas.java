/*
 * Builds a CentralAuthenticationServiceImpl from the given handlers. It adds two principal
 * resolvers: the kit's custom one, then a username/password resolver backed by CSAttributeDao. It
 * also sets in-memory ticket and service registries, default ticket id generators, and the kit's
 * expiration policies for granting and service tickets. Each call returns a new, independent
 * service, so tests share no tickets.
 */
package com.ralbevex.wem.sso.cas;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jasig.cas.CentralAuthenticationServiceImpl;
import org.jasig.cas.authentication.AuthenticationManagerImpl;
import org.jasig.cas.authentication.handler.AuthenticationHandler;
import org.jasig.cas.authentication.principal.CredentialsToPrincipalResolver;
import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentialsToPrincipalResolver;
import org.jasig.cas.services.DefaultServicesManagerImpl;
import org.jasig.cas.services.InMemoryServiceRegistryDaoImpl;
import org.jasig.cas.ticket.registry.DefaultTicketRegistry;
import org.jasig.cas.util.DefaultUniqueTicketIdGenerator;
import org.jasig.cas.util.UniqueTicketIdGenerator;

import com.ralbevex.wem.sso.cas.plugin.CSAttributeDao;
import com.ralbevex.wem.sso.cas.plugin.CustomCredentialsToPrincipalResolver;
import com.ralbevex.wem.sso.cas.ticket.CSMultiUserTimeoutExpirationPolicy;
import com.ralbevex.wem.sso.cas.ticket.CSTimeoutExpirationPolicy;

/**
 * CAS's own central authentication service and ticket registry, joined with the kit's plug-ins as
 * the CAS server's deployerConfigContext.xml and ticketExpirationPolicies.xml join them.
 */
public class Cas {

	/**
	 * One service shared by the tests; its class name is also the key of the service-ticket id
	 * generator below.
	 */
	public static final SimpleWebApplicationServiceImpl SERVICE = new SimpleWebApplicationServiceImpl("http://cs/ContentServer");

	public static CentralAuthenticationServiceImpl create(AuthenticationHandler... handlers) {
		UsernamePasswordCredentialsToPrincipalResolver usernames = new UsernamePasswordCredentialsToPrincipalResolver();
		usernames.setAttributeRepository(new CSAttributeDao());
		AuthenticationManagerImpl manager = new AuthenticationManagerImpl();
		// The custom resolver is listed before the username/password one, so custom credentials
		// reach it first.
		manager.setCredentialsToPrincipalResolvers(Arrays.<CredentialsToPrincipalResolver>asList(
				new CustomCredentialsToPrincipalResolver(), usernames));
		manager.setAuthenticationHandlers(Arrays.asList(handlers));
		CentralAuthenticationServiceImpl cas = new CentralAuthenticationServiceImpl();
		cas.setAuthenticationManager(manager);
		cas.setTicketRegistry(new DefaultTicketRegistry());
		cas.setTicketGrantingTicketUniqueTicketIdGenerator(new DefaultUniqueTicketIdGenerator());
		Map<String, UniqueTicketIdGenerator> generators = new HashMap<String, UniqueTicketIdGenerator>();
		// The generator map is keyed by the service class name, so tickets for SERVICE's type get
		// ids from this generator.
		generators.put(SimpleWebApplicationServiceImpl.class.getName(), new DefaultUniqueTicketIdGenerator());
		cas.setUniqueTicketIdGeneratorsForService(generators);
		cas.setTicketGrantingTicketExpirationPolicy(new CSTimeoutExpirationPolicy());
		// CasPluginsTest expects a service ticket issued under this policy to be refused on its
		// second validation.
		cas.setServiceTicketExpirationPolicy(new CSMultiUserTimeoutExpirationPolicy(1));
		// The service registry starts empty.
		cas.setServicesManager(new DefaultServicesManagerImpl(new InMemoryServiceRegistryDaoImpl()));
		return cas;
	}
}
