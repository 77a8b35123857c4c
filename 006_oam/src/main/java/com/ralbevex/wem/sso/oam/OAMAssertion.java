package com.ralbevex.wem.sso.oam;

import com.ralbevex.wem.sso.SSOAssertion;
import com.ralbevex.wem.sso.SSOException;
import com.ralbevex.wem.sso.SSOPrincipal;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 *
 * OAM Assertion. Assertion for this implementation is
 * authenticated user. Used the ticket not to deal with the HttpRequest object directly.
 *
 *
 */
public class OAMAssertion implements SSOAssertion {
	private static final long serialVersionUID = -2925033278644703711L;

	/**
	 * Serializable holder for the principal. The cast in its constructor means only an
	 * OAMPrincipal can be wrapped; any other SSOPrincipal throws ClassCastException.
	 */
	class Assertion implements Serializable {
		private static final long serialVersionUID = 1L;

		private OAMPrincipal principal = null;

		public Assertion() {
			// for serialization
		}

		public Assertion(SSOPrincipal principal) {
			this.principal = (OAMPrincipal) principal;
		}

		public OAMPrincipal getPrincipal() {
			return this.principal;
		}
	}

	private Assertion assertion;

	private Map<String, Object> attributes;
	private String ticket = null;
	private String redirect = null;

	/**
	 * The attribute map is the principal's own map, not a copy, so a change made through either
	 * object is seen by both.
	 */
	public OAMAssertion(OAMPrincipal principal) {
		this.attributes = principal.getAttributes();
		this.assertion = new Assertion(principal);
	}

	/**
	 * Return the value of the attribute with the specified name.
	 *
	 * @param name
	 *            Name of the attribute for which the value is required.
	 * @return Object - Value of the attribute or null if it does not exist.
	 */
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * Return all of the attributes in a Map. Only properties that are known to be existent in the implementation
	 * should be returned.
	 *
	 * @return java.util.Map
	 */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * Return the issuer (Mechanism which issued the assertion)
	 *
	 * @return String
	 */
	public String getIssuer() {
		return "sso_provider:OAM";
	}

	/**
	 * Return the principal/subject for the assertion.
	 *
	 * @return SSOPrincipal - Principal or Subject for the assertion.
	 *
	 */
	public SSOPrincipal getPrincipal() {
		// Builds a new principal around the same attribute map on each call, so calls return
		// different objects that share one map.
		return new OAMPrincipal(attributes);
	}

	private void validate(Assertion assertion) throws SSOException {
		// An empty map fails before the per-key checks. Otherwise both missing keys are gathered
		// into one message, so the caller sees every problem at once.
		if (assertion.getPrincipal().getAttributes().isEmpty()) {
			String msg = "In user assertion response required attributes are missing: " +
					"distinguishedName, displayName";
			throw new SSOException(msg);
		}
		String exMsg = "";
		// Blank means null or whitespace only. A non-String value under this key throws
		// ClassCastException.
		if (OAMProvider.isBlankString((String) assertion.getPrincipal().getAttributes().get(
				OAMPrincipal._DN_ATTRIBUTE_KEY))) {
			exMsg += " In user assertion response required attribute \" distinguishedName\" in null or entry.";
		}
		if (OAMProvider.isBlankString((String) assertion.getPrincipal().getAttributes().get(
				OAMPrincipal._DISPLAYNAME_ATTRIBUTE_KEY))) {
			exMsg += " In user assertion response required attribute \" displayName\" in null or entry.";
		}
		if (exMsg.length() > 0) {
			throw new SSOException(exMsg);
		}
	}

	public Assertion getAssertion() {
		return assertion;
	}

	/**
	 * @return the ticket
	 *
	 */
	public String getTicket() {
		return ticket;
	}

	/**
	 * @param ticket
	 *            the ticket to set
	 *
	 */
	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	/**
	 * @return the redirect
	 *
	 */
	public String getRedirect() {
		return redirect;
	}

	/**
	 * @param redirect
	 *            the redirect to set
	 *
	 */
	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}

	/**
	 * Both validity dates are null, so this assertion carries no time window.
	 */
	public Date getValidFromDate() {
		return null;
	}

	public Date getValidUntilDate() {
		return null;
	}

}
