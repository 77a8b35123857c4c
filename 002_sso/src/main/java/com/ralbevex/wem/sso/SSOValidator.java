/*
 * Wraps an untyped validator object so that provider-specific validators pass through SSOProvider
 * and SSOSession.
 */
package com.ralbevex.wem.sso;

public class SSOValidator {
	private Object customValidator;

	public SSOValidator(Object customValidator) {
		this.customValidator = customValidator;
	}

	public Object getCustomValidator() {
		return customValidator;
	}

}
