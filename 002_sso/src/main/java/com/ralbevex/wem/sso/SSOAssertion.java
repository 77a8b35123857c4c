package com.ralbevex.wem.sso;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * SSO assertion interface, used as a intermediate store during SSO validation process.
 */
public interface SSOAssertion extends Serializable {
	/**
	 * Get the principal represented by the assertion.
	 */
	SSOPrincipal getPrincipal();

	/**
	 * Get validation from date.
	 */
	Date getValidFromDate();

	/**
	 * Get validation until date.
	 */
	Date getValidUntilDate();

	/**
	 * Get the issuer of the assertion.
	 */
	String getIssuer();
	
	/**
	 * Get assertion attributes.
	 */
	Map<String, Object> getAttributes();
	
	/**
	 * Get an attribute specified by {@code key}.
	 * @param key
	 */
	Object getAttribute(String key);
	
}
