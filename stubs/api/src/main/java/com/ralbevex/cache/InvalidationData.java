/*
 * Stand-in for the content server's cache library (outside code, see README): the dependencies
 * to invalidate; a single node needs no time to order invalidations by.
 */
package com.ralbevex.cache;

import java.util.List;

public class InvalidationData {

	private final List<String> deps;

	public InvalidationData(List<String> deps, long time) {
		this.deps = deps;
	}

	public List<String> getDeps() {
		return deps;
	}
}
