/*
 * Stand-in for the content server's cache library (outside code, see README): tells the peers of
 * a cluster that an entry changed.
 */
package com.ralbevex.cache;

public interface ObjectCachePropagater {

	void propagate(String region, Object key);
}
