/*
 * Stand-in for the content server API (a host that can't be had here, see README): a user
 * of the content server.
 */
package com.ralbevex.assetapi.site;

import java.util.List;

public class User {

	private final String id, name, email;
	private final List<String> acls;

	public User(String id, String name, String email, List<String> acls) {
		this.id = id;
		this.name = name;
		this.email = email;
		this.acls = acls;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public List<String> getACLs() {
		return acls;
	}
}
