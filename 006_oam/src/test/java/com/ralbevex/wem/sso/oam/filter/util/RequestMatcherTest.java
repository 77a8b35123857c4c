/*
 * Checks RequestMatcher against mock requests and bare paths with parameter maps, using the params
 * helper to build the maps. The first test gives include patterns and exclusions. The second gives
 * a bracketed list of parameter rules, in which alternatives are split by '|' and a key may appear
 * without a value.
 */
package com.ralbevex.wem.sso.oam.filter.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class RequestMatcherTest {

	/**
	 * Reads the arguments as alternating key and value and wraps each value in a one-element
	 * array, the shape of a servlet parameter map. An odd count throws
	 * ArrayIndexOutOfBoundsException at pairs[i + 1], and for a repeated key the later value wins.
	 */
	private static Map<String, String[]> params(String... pairs) {
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], new String[] { pairs[i + 1] });
		return map;
	}

	@Test
	public void wildcardsAndExclusionsMatchThePathWithinTheContext() {
		// The include list holds a wildcard, an empty pattern and an exact path, and the second
		// list holds exclusions.
		RequestMatcher matcher = new RequestMatcher(Arrays.asList("/ContentServer*", "", "/Satellite"),
				Arrays.asList("/ContentServerAdmin"));
		// With context "/cs", the path within the context is "/ContentServerX", which the
		// "/ContentServer*" pattern is expected to accept.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/cs/ContentServerX");
		request.setContextPath("/cs");
		assertTrue(matcher.match(request));
		// The trailing * is expected not to reach past a slash.
		assertFalse(matcher.match("ContentServer/page", params()));
		// A path without a leading slash is still expected to match "/Satellite".
		assertTrue(matcher.match("Satellite", params()));
		assertFalse(matcher.match("Satellite/x", params()));
		// This path fits "/ContentServer*", but the exclusion list overrides the include.
		assertFalse(matcher.match("ContentServerAdmin", params()));
		// An empty path is refused even though "" is one of the include patterns.
		assertFalse(matcher.match("", params()));
	}

	@Test
	public void parameterRulesNeedTheirKeysAndValuesAndRefuseOthersButTicket() {
		RequestMatcher matcher = new RequestMatcher(Arrays.asList("ContentServer?[pagename=home|wem/*, auth]"));
		assertTrue(matcher.match("ContentServer", params("pagename", "wem/home", "auth", "x", "ticket", "T")));
		assertFalse(matcher.match("ContentServer", params("pagename", "other", "auth", "x")));
		assertFalse(matcher.match("ContentServer", params("pagename", "home")));
		assertFalse(matcher.match("ContentServer", params("pagename", "home", "auth", "x", "extra", "y")));
		Map<String, String[]> repeated = params("auth", "x");
		// When a parameter has several values, each of them fits one of the alternatives, and the
		// match still succeeds.
		repeated.put("pagename", new String[] { "home", "wem/home" });
		assertTrue(matcher.match("ContentServer", repeated));

		// The "#" entry lets keys that no rule names through, so "extra" no longer fails the
		// match.
		RequestMatcher open = new RequestMatcher(Arrays.asList("ContentServer?[pagename=home, #]"));
		assertTrue(open.match("ContentServer", params("pagename", "home", "extra", "y")));
	}
}
