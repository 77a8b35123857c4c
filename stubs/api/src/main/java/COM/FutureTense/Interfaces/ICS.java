/*
 * Stand-in for the content server API (a host that can't be had here, see README): a session
 * of the content server.
 */
package COM.FutureTense.Interfaces;

public interface ICS {

	/**
	 * Runs a catalog command; "login" checks the user name and password given.
	 */
	boolean CatalogManager(FTValList values);

	/**
	 * Runs the SQL given on the tables named, returning its rows, or null with the reason in errs.
	 */
	IList SQL(String tables, String sql, String listName, int limit, boolean cache, StringBuffer errs);

	IProperties getIProperties();

	void close();
}
