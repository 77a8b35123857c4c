/*
 * Stand-in for the content server API (a host that can't be had here, see README): named
 * string arguments of a command.
 */
package COM.FutureTense.Interfaces;

import java.util.HashMap;

public class FTValList extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public void setValString(String name, String value) {
		put(name, value);
	}

	public String getValString(String name) {
		return get(name);
	}
}
