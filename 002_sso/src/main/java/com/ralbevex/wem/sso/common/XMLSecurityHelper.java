package com.ralbevex.wem.sso.common;

import com.ralbevex.security.common.SecurityBasis;
import com.ralbevex.security.common.SecurityCrypto;
import com.ralbevex.security.common.SecurityKeys;
import com.ralbevex.security.common.UpdateConfigFile;

/**
 * Interface to the encryption methods used to store sensitive information in a
 * properties file and for substituting a property name as a property value.
 * 
 */

public class XMLSecurityHelper {

	/**
	 * The base path
	 */
	private String basePath = null;

	/**
	 * The secret key spec
	 */
	private SecurityKeys secretKey = null;
	
	/**
	 * The security basis
	 */
	private SecurityBasis securityBasis = null;

	/**
	 * The SecurityCrypto object
	 */
	private SecurityCrypto securityCrypto = null;

	/**
	 * The UpdateConfigFile object
	 */
	private UpdateConfigFile configFile = new UpdateConfigFile();

	/**
	 * Constructor
	 */
	public XMLSecurityHelper() {
		
		// An empty base path, not null, is handed to the config file on load.
		basePath = "";

		// get the SecurityBasis
		securityBasis = SecurityBasis.getInstance();
		// get the SecurityCrypto
		securityCrypto = securityBasis.getSecurityCrypto();

		// default to general key
		secretKey = securityBasis.getGeneralSecurityKeys();
		
	}

	/**
	 * Constructor
	 */
	public XMLSecurityHelper(String basePath, SecurityKeys secretKey) {

		// A null secretKey is accepted here but makes every later encrypt or decrypt of a real
		// value return null.
		this.basePath = basePath;
		
		// get the SecurityBasis
		securityBasis = SecurityBasis.getInstance();
		
		// get the SecurityCrypto
		securityCrypto = securityBasis.getSecurityCrypto();

		// use the given key
		this.secretKey = secretKey;
		
	}

	
	/**
	 * Get the secret key
	 */
	public SecurityKeys getSecretKeySpec() {
		return this.secretKey;
	}

	
	/**
	 * Set the secret key
	 */
	public void setSecretKeySpec(SecurityKeys secretKey) {
		this.secretKey = secretKey;
	}

	
	/**
	 * Get the base path
	 */
	public String getBasePath() {
		return basePath;
	}

	
	/**
	 * Set the base path
	 */
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	
	/**
	 * Determine if the string is encrypted; if so return true, otherwise return
	 * false
	 */
	public boolean isEncrypted(String value) {
		return securityCrypto.isEncrypted(value);
	}

	
	/**
	 * Decrypt the string using the private key of the secret key; returns null
	 * if decryption fails
	 */
	public String decrypt(String value) {
		String result = null;

		// Values that are not recognised as encrypted pass through unchanged, so plain text can be
		// fed through decrypt safely in a mixed file.
		if (!isEncrypted(value)) {
			// do nothing
			result = value;
		}
		else {
			// decrypt it
			try {
				// A failing decrypt is swallowed here, so a null result means "encrypted but could
				// not be decrypted"; callers must check for null rather than catch.
				result = securityCrypto.decrypt(value, secretKey.getPrivateKey());
			}
			catch(Exception e) {
			}
		}
		return result;
	}

	/**
	 * Encrypt the string using the private key of the secret key; returns null
	 * if encryption fails
	 */
	public String encrypt(String value) {
		String result = null;

		// Already-encrypted values are returned as they are, so calling encrypt twice never
		// double-encrypts.
		if (isEncrypted(value)) {
			// do nothing return the value original value
			result = value;
		}
		else {
			// encrypt it
			try {
				// Any exception, including a null key, leaves result null; the caller cannot tell
				// the cause.
				result = securityCrypto.encrypt(value, secretKey.getPrivateKey());
			}
			catch(Exception e) {
			}
		}
		return result;
	}

	
	/**
	 * Load configuration properties 
	 */
	public boolean loadConfiguration(String filespec) {
		// set the basePath
		configFile.setBasePath(this.basePath);
		// The base path is copied into the config file on every load, so setBasePath takes effect
		// only at the next load.
		return configFile.loadConfiguration(filespec);
	}

	
	/**
	 * Save configuration properties
	 */
	public boolean saveConfiguration() {
		// write the configuration
		return configFile.saveConfiguration();
	}

	
	/**
	 * Substitute the given key value pair in this configuration
	 */
	public boolean substitute(String key, String value) {
		return configFile.substitute(key, value);
	}

	
	/**
	 * Find the value of a property
	 */
	public String findValue(String key) {
		return configFile.findValue(key);
	}

	
}
