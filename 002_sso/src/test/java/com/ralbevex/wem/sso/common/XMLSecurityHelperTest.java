/*
 * Exercises XMLSecurityHelper in two areas. The first is value encryption: a round trip with the
 * default keys, isEncrypted telling cipher text from plain text, and a helper with its own
 * SecurityKeys whose values the default helper cannot read back. The second is editing a settings
 * file: load it from a base path, find a property by name in any letter case, substitute values,
 * save, and confirm the change by loading the file into a new helper.
 */
package com.ralbevex.wem.sso.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralbevex.security.common.SecurityKeys;

public class XMLSecurityHelperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void encryptsAndDecryptsWithTheGeneralKey() {
		XMLSecurityHelper helper = new XMLSecurityHelper();
		String secret = helper.encrypt("s3cret");
		assertTrue(helper.isEncrypted(secret));
		assertFalse(helper.isEncrypted("s3cret"));
		assertEquals("s3cret", helper.decrypt(secret));
		// Encrypting an already encrypted value returns it unchanged, and decrypting plain text
		// returns it as is.
		assertEquals(secret, helper.encrypt(secret));
		assertEquals("plain", helper.decrypt("plain"));
	}

	@Test
	public void aGivenKeyOnlyDecryptsItsOwnValues() {
		XMLSecurityHelper own = new XMLSecurityHelper("", new SecurityKeys("other"));
		String secret = own.encrypt("s3cret");
		assertEquals("s3cret", own.decrypt(secret));
		// The default helper does not recover the plain text from a value encrypted with other
		// keys.
		assertNotEquals("s3cret", new XMLSecurityHelper().decrypt(secret));
		// With null keys, encrypt answers null rather than throwing.
		assertNull(new XMLSecurityHelper("", null).encrypt("s3cret"));
	}

	@Test
	public void substitutesPropertiesOfASettingsFileInAnyLetterCase() throws Exception {
		File file = folder.newFile("SSOConfig.xml");
		// dbUsername uses a value attribute and dbPassword a nested value element; both forms are
		// found and substituted.
		Files.write(file.toPath(), ("<beans><bean id=\"ssoconfig\">"
				+ "<property name=\"dbUsername\" value=\"admin\"/>"
				+ "<property name=\"dbPassword\"><value>pw</value></property>"
				+ "</bean></beans>").getBytes(StandardCharsets.UTF_8));
		XMLSecurityHelper helper = new XMLSecurityHelper();
		helper.setBasePath(folder.getRoot().getPath() + "/");
		assertTrue(helper.loadConfiguration("SSOConfig.xml"));
		assertEquals("admin", helper.findValue("dbusername"));
		// substitute returns true when the property exists, matched in any case ("dbusername",
		// "DBPASSWORD"), and false for an unknown name.
		assertTrue(helper.substitute("dbusername", helper.encrypt("admin")));
		assertTrue(helper.substitute("DBPASSWORD", "new"));
		assertFalse(helper.substitute("nothere", "x"));
		assertTrue(helper.saveConfiguration());

		// A new helper rereads the saved file, so the assertions test what reached disk.
		// dbUsername was stored encrypted and needs decrypt; loading a missing file returns false.
		XMLSecurityHelper reader = new XMLSecurityHelper();
		reader.setBasePath(folder.getRoot().getPath() + "/");
		assertTrue(reader.loadConfiguration("SSOConfig.xml"));
		assertEquals("admin", reader.decrypt(reader.findValue("dbUsername")));
		assertEquals("new", reader.findValue("dbPassword"));
		assertFalse(reader.loadConfiguration("missing.xml"));
	}
}
