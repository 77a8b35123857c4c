/*
 * Records one issued ticket: its username, its session token and an optional parent ticket id.
 * Creation and expiry times are fixed at construction from the current clock. As a Cacheable it
 * reports its expiry and no dependencies to the cache holding it.
 */
package com.ralbevex.wem.sso.oam.token;

import com.ralbevex.cache.Cacheable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class TokenCache implements Cacheable, Serializable {
	private static final long serialVersionUID = -2910739560174954722L;
	private String username, token, proxy;
	private Date expiryTime;
	private Date createdTime;

	public TokenCache( String username, String token, long timeoutDuration ) {
		this.username = username;
		this.token = token;
		this.proxy = null;

		long currentTimeInMillis = System.currentTimeMillis();
		this.createdTime = new Date(currentTimeInMillis);
		// A negative timeout means no expiry (null), and zero expires at once. Created at 1000 ms
		// with 900000, it expires at 901000.
		this.expiryTime = (timeoutDuration < 0) ? null : new Date(currentTimeInMillis + timeoutDuration);
	}

	/**
	 * Same as the constructor above, but also records the parent ticket id, which TokenAuthority
	 * uses to reject or resolve derived tickets.
	 */
	public TokenCache( String username, String token, String proxy, long timeoutDuration ) {
		this.username = username;
		this.token = token;
		this.proxy = proxy;

		long currentTimeInMillis = System.currentTimeMillis();
		this.createdTime = new Date(currentTimeInMillis);
		this.expiryTime = (timeoutDuration < 0) ? null : new Date(currentTimeInMillis + timeoutDuration);
	}
	
	public String getUsername() {
		return username;
	}

	public String getToken() {
		return token;
	}

	public String getProxy() {
		return proxy;
	}
	@Override
	public String toString() {
		// The output includes the session token in plain form.
		return "TokenCache [username=" + username + ", token=" + token + ", proxy=" + proxy + "]";
	}
	

	public Date getCreatedTime() {
		return createdTime;
	}

	public List<String> getDeps() {
		return null; // nothing extra to attach to the group
	}

	public Date getExpireTime() {
		return this.expiryTime; // null when it never expires
	}

}
