/*
 * Runs UsernameResolver against the CS users it reads. bob comes back with id 2, two ACLs, an
 * email and a timeout of 1800. ann comes back with id 3 and a placeholder address, because she has
 * no email. Mapping by the uid attribute turns a.jones into ann. A value holding a quote, an
 * unknown user and a wrong password each give null.
 */
package com.ralbevex.wem.sso.oam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

public class UsernameResolverTest {

	/**
	 * JUnit builds a fresh instance for each test method, so each test gets its own resolver.
	 */
	private final UsernameResolver resolver = new UsernameResolver();

	@Test
	public void readsTheCsUserWithItsAclsIdAndEmail() {
		Map<String, Object> bob = resolver.getUserAttributes("bob", "fwadmin", "xceladmin");
		assertEquals("2", bob.get("currentUser"));
		assertEquals("Browser, Visitor", bob.get("currentACL"));
		assertEquals("bob@example.com", bob.get("email"));
		assertEquals("1800", bob.get("cs.timeout"));
	}

	@Test
	public void aUseridNameYieldsItsIdAndAMissingEmailAPlaceholder() {
		Map<String, Object> ann = resolver.getUserAttributes("ann", "fwadmin", "xceladmin");
		assertEquals("3", ann.get("currentUser"));
		assertEquals("unknown@someplace.com", ann.get("email"));
	}

	@Test
	public void mapsAnAttributeValueToItsUser() {
		assertEquals("ann", resolver.getUserMappedAttributes("a.jones", "fwadmin", "xceladmin", "uid").get("username"));
		assertNull(resolver.getUserMappedAttributes("x'y", "fwadmin", "xceladmin", "uid"));
		assertNull(resolver.getUserAttributes("nobody", "fwadmin", "xceladmin"));
		assertNull(resolver.getUserAttributes("bob", "fwadmin", "wrong"));
	}
}
