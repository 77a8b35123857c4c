/*
 * Stand-in for the content server API (a host that can't be had here, see README): the
 * description of one setting.
 */
package com.ralbevex.cs.core.properties;

public class Description {

	private final String name, description, defaultValue, group;

	public Description(String name, String description, String defaultValue, String group) {
		this.name = name;
		this.description = description;
		this.defaultValue = defaultValue;
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getGroup() {
		return group;
	}
}
