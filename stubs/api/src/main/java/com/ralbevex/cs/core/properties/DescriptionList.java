/*
 * Stand-in for the content server API (a host that can't be had here, see README): the
 * descriptions of the settings of one file.
 */
package com.ralbevex.cs.core.properties;

import java.util.Iterator;

public interface DescriptionList {

	/** the descriptions, each a Description */
	Iterator iterator();

	/** the name of the settings file described */
	String name();
}
