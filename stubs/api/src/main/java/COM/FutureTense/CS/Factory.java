/*
 * Stand-in for the content server API (a host that can't be had here, see README). Its database
 * is an in-memory H2 database holding the tables SystemUsers and SystemUserAttr, loaded from
 * cs-users.sql, one for each copy of this class (each CS web app); its settings come from cs-stand-in.properties, each overridden by a system
 * property of the same name.
 */
package COM.FutureTense.CS;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import COM.FutureTense.Interfaces.FTValList;
import COM.FutureTense.Interfaces.ICS;
import COM.FutureTense.Interfaces.IList;
import COM.FutureTense.Interfaces.IProperties;

public class Factory {

	private static Connection database;

	public static ICS newCS() throws Exception {
		return new StandInICS(database());
	}

	public static synchronized Connection database() throws SQLException {
		if (database == null) {
			database = DriverManager.getConnection("jdbc:h2:mem:cs" + System.identityHashCode(Factory.class)
					+ ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE");
			Statement script = database.createStatement();
			script.execute("RUNSCRIPT FROM 'classpath:/cs-users.sql'");
			script.close();
		}
		return database;
	}

	/**
	 * The settings of the stand-in content server.
	 */
	public static IProperties properties() {
		final Properties settings = new Properties();
		InputStream in = Factory.class.getResourceAsStream("/cs-stand-in.properties");
		try {
			if (in != null) {
				settings.load(in);
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new IProperties() {
			public String GetProperty(String name) {
				return System.getProperty(name, settings.getProperty(name));
			}
		};
	}

	private static class StandInICS implements ICS {

		private final Connection db;
		private String user;

		StandInICS(Connection db) {
			this.db = db;
		}

		public boolean CatalogManager(FTValList values) {
			if (!"login".equals(values.getValString("ftcmd"))) {
				return false;
			}
			try {
				PreparedStatement query = db.prepareStatement(
						"SELECT username FROM SystemUsers WHERE username = ? AND password = ?");
				query.setString(1, values.getValString("username"));
				query.setString(2, values.getValString("password"));
				ResultSet rows = query.executeQuery();
				user = rows.next() ? rows.getString(1) : null;
				query.close();
			} catch (SQLException e) {
				user = null;
			}
			return user != null;
		}

		/**
		 * The tables, list name and cache flag are ignored, so each call queries the H2 database
		 * afresh and keeps no list. The content server's SQL, by contrast, can cache results
		 * against the tables named and registers the list under its name.
		 */
		public IList SQL(String tables, String sql, String listName, int limit, boolean cache, StringBuffer errs) {
			try {
				Statement statement = db.createStatement();
				if (limit > 0) {
					statement.setMaxRows(limit);
				}
				ResultSet rows = statement.executeQuery(sql);
				ResultSetMetaData meta = rows.getMetaData();
				final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				while (rows.next()) {
					Map<String, String> row = new HashMap<String, String>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnLabel(i).toLowerCase(), rows.getString(i));
					}
					list.add(row);
				}
				statement.close();
				return new IList() {
					public int numRows() {
						return list.size();
					}

					public String getValue(String column) throws NoSuchFieldException {
						if (list.isEmpty() || !list.get(0).containsKey(column.toLowerCase())) {
							throw new NoSuchFieldException(column);
						}
						return list.get(0).get(column.toLowerCase());
					}
				};
			} catch (SQLException e) {
				errs.append(e.getMessage());
				return null;
			}
		}

		public IProperties getIProperties() {
			return properties();
		}

		public void close() {
			user = null;
		}
	}
}
