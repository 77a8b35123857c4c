/*
 * Stand-in for the content server's cache library (outside code, see README): the dependencies
 * to invalidate, and when.
 */
package com.ralbevex.cache;

import java.util.List;

public class InvalidationData {

	private final List<String> deps;

	private final long time;

	public InvalidationData(List<String> deps, long time) {
		this.deps = deps;
		this.time = time;
	}

	public List<String> getDeps() {
		return deps;
	}

	public long getTime() {
		return time;
	}
}
