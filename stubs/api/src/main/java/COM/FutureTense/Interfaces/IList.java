/*
 * Stand-in for the content server API (a host that can't be had here, see README): the rows
 * of a query, read at the current row (the first).
 */
package COM.FutureTense.Interfaces;

public interface IList {

	int numRows();

	String getValue(String column) throws NoSuchFieldException;
}
