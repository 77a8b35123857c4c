/*
 * Stand-in for the content server API (a host that can't be had here, see README): the
 * content server's settings.
 */
package COM.FutureTense.Interfaces;

public interface IProperties {

	String GetProperty(String name);
}
