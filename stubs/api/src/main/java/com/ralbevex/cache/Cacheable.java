/*
 * Stand-in for the content server's cache library (outside code, see README): an entry that
 * knows its expiry and the dependencies it can be invalidated through.
 */
package com.ralbevex.cache;

import java.util.Date;
import java.util.List;

public interface Cacheable {

	/** null when the entry never expires */
	Date getExpireTime();

	Date getCreatedTime();

	/** null when the entry has no dependencies */
	List<String> getDeps();
}
