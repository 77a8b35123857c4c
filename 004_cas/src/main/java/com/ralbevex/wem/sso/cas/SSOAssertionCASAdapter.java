package com.ralbevex.wem.sso.cas;

import com.ralbevex.wem.sso.SSOAssertion;
import com.ralbevex.wem.sso.SSOException;
import com.ralbevex.wem.sso.SSOPrincipal;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;

/**
 * Adapter implements {@link SSOAssertion} interface for a CAS assertion.
 */
public class SSOAssertionCASAdapter implements SSOAssertion, Serializable
{

	private static final long serialVersionUID = -2925033278644703711L;

	/**
	 *  CAS assertion instance this class adapts to  
	 */
	private Assertion casAssertion;

	/**
	 * Constructor creates and intitializes adapter object with a CAS assertion
	 * instance. If the assertion does not carry the required attributes
	 * then SSOException is thrown.
	 * 
	 * @param assertion
	 *            CAS assertion object that is adapted by this.
	 * @throws SSOException
	 *             if provided assertion object is not valid
	 */
	public SSOAssertionCASAdapter(final Assertion assertion) throws SSOException 
	{
		casAssertion = assertion;

		validate(assertion);

	}

	public Object getAttribute(String name) 
	{
		return casAssertion.getAttributes().get(name);
	}

	public Map<String, Object> getAttributes() 
	{
		return casAssertion.getAttributes();
	}

	public String getIssuer() 
	{
		return "sso_provider:cas";
	}

	public SSOPrincipal getPrincipal() {
		return new SSOPrincipalCASAdapter(casAssertion.getPrincipal());
	}

	public Date getValidFromDate() 
	{
		return casAssertion.getValidFromDate();
	}

	public Date getValidUntilDate() 
	{
		return casAssertion.getValidUntilDate();
	}

	private void validate(Assertion assertion) throws SSOException 
	{

		if (casAssertion.getPrincipal().getAttributes().isEmpty()) 
		{
			final String msg = "In user assertion respose required attributes are missing: distinguishedName, displayName";
			throw new SSOException(msg);

		} 
		else 
		{

			String exMsg = "";

			if (CommonUtils.isBlank((String) casAssertion.getPrincipal().getAttributes().get(SSOPrincipalCASAdapter.CAS_DN_ATTRIBUTE_KEY)))
				exMsg += " In user assertion respose required attribute \" " + SSOPrincipalCASAdapter.CAS_DN_ATTRIBUTE_KEY + "\" in null or entry.";

			if (CommonUtils.isBlank((String) casAssertion.getPrincipal().getAttributes().get(SSOPrincipalCASAdapter.CAS_DISPLAYNAME_ATTRIBUTE_KEY)))
				exMsg += " In user assertion respose required attribute \" " + SSOPrincipalCASAdapter.CAS_DISPLAYNAME_ATTRIBUTE_KEY + "\" in null or entry.";

			if (exMsg.length() > 0)
				throw new SSOException(exMsg);
		}

	}

	/**
	 * Method returns adapted CAS assertion object.
	 * 
	 * @return CAS assertion object instance
	 */
	public Assertion getCasAssertion() {
		return casAssertion;
	}

}
