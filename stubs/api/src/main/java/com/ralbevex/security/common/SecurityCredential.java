/*
 * Stand-in for the security library of the content server (outside code, see README): a user name
 * and password kept in a settings file, in clear text at first and encrypted with the general key
 * once rewritten.
 */
package com.ralbevex.security.common;

public class SecurityCredential {

	private String username;

	private String password;

	private String encodedUsername;

	private String encodedPassword;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Decrypts the stored values, or encrypts clear ones.
	 * @return true when the stored values were in clear text, so the file should be rewritten
	 */
	public boolean initialize() throws CredentialStoreException {
		if (username == null || password == null) {
			throw new CredentialStoreException("Credential username or password is missing");
		}
		SecurityCrypto crypto = SecurityBasis.getInstance().getSecurityCrypto();
		boolean inClearText = !crypto.isEncrypted(username) || !crypto.isEncrypted(password);
		encodedUsername = convert(username, true);
		encodedPassword = convert(password, true);
		username = convert(username, false);
		password = convert(password, false);
		return inClearText;
	}

	private String convert(String value, boolean encrypted) throws CredentialStoreException {
		SecurityCrypto crypto = SecurityBasis.getInstance().getSecurityCrypto();
		if (crypto.isEncrypted(value) == encrypted) {
			return value;
		}
		try {
			java.security.Key key = SecurityBasis.getInstance().getGeneralSecurityKeys().getPrivateKey();
			return encrypted ? crypto.encrypt(value, key) : crypto.decrypt(value, key);
		} catch (java.security.GeneralSecurityException e) {
			throw new CredentialStoreException("Credential cannot be read: " + e);
		}
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getEncodedUsername() {
		return encodedUsername;
	}

	public String getEncodedPassword() {
		return encodedPassword;
	}
}
