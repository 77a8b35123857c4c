/*
 * Checks OAMConfig normalisation. fixPath trims, adds a missing leading slash, keeps a trailing
 * one, maps empty to "/" and returns null for null. fixUrl trims and drops a trailing slash.
 * setLoginPath stores the fixed form.
 */
package com.ralbevex.wem.sso.oam.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OAMConfigTest {

	@Test
	public void pathsGainALeadingSlashAndUrlsLoseTheTrailingOne() {
		OAMConfig config = new OAMConfig();
		assertEquals("/login", config.fixPath(" login "));
		assertEquals("/login/", config.fixPath("/login/"));
		assertEquals("/", config.fixPath(""));
		assertNull(config.fixPath(null));
		assertEquals("http://host/cs", config.fixUrl(" http://host/cs/ "));
		assertNull(config.fixUrl(null));
		config.setLoginPath("login");
		assertEquals("/login", config.getLoginPath());
	}
}
