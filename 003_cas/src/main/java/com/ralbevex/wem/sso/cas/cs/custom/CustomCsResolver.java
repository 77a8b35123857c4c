package com.ralbevex.wem.sso.cas.cs.custom;

import COM.FutureTense.CS.Factory;
import COM.FutureTense.Interfaces.FTValList;
import COM.FutureTense.Interfaces.ICS;
import COM.FutureTense.Interfaces.IList;
import COM.FutureTense.Interfaces.IProperties;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implemented by CAS clients which need to run a legacy resolver on the
 * WEM server.
 * 
 * Replace the contents of this class with calls to CAS clients that implement
 * CSResolver. The paramaters of this call are:
 * <ul>
 * <li>identifier, a String representation of a user identifier</li>
 * <li>resolverName, the name of the resolver to be run on the WEM server</li>
 * <li>config, a map containing adequate credentials for logging into the WEM
 * CS. The map's two entries should be keyed on "username" and "password"</li>
 * </ul>
 * The result expected from this call is a Map&lt;String,String&gt; of the
 * following form:
 * <ul>
 * <li>username: WEM server username corresponding to the identifier</li>
 * <li>currentUser: WEM server ID of the user corresponding to the identifier</li>
 * <li>currentACL: WEM server ACL of the user corresponding to the identifier</li>
 * <li>cs.timeout: WEM Server session Timeout</li>
 * </ul>
 * 
 */
public class CustomCsResolver {
	private static final Log log = LogFactory.getLog(CustomCsResolver.class);

	/**
	 * Runs a resolver chosen by the user on a Web Experience Management content
	 * server and translates the results into parameters recognizable to the
	 * DeploySSO filter
	 * 
	 * @param identifier
	 *            String representation of user identifier, required
	 * @param resolverName
	 *            name of resolver to be run on CS
	 * @param config
	 *            CS Administrator credentials stored in
	 *            configuration file.
	 * @return Map<String, String> attrs containing the resolved user's name,
	 *         ACL, id, and timeout
	 * 
	 */
	public static Map<String, String> getCredentials(String identifier,
			String resolverName, Map<String, String> config) {

		// Log in to content engine for the sake of running SQL queries
		ICS ics = null;
		try {
			ics = Factory.newCS();
		} catch (Exception e) {
			log.error("Failed to create dummy ICS: " + e);
			return null;
		}

		FTValList values = new FTValList();
		values.setValString("ftcmd", "login");
		values.setValString("username", config.get("username"));
		values.setValString("password", config.get("password"));

		if (!ics.CatalogManager(values)) {
			log.error("Failed to login to CatalogManager with supplied credentials: USERNAME="
					+ config.get("username"));
			return null;
		}

		String query = "SELECT b.username, b.acl, a.id FROM SystemUserAttr a, SystemUsers b WHERE a.name='"
				+ escapeSql(resolverName)
				+ "' AND a.value='"
				+ escapeSql(identifier)
				+ "' AND a.id=b.id";
		StringBuffer errorString = new StringBuffer();

		if (log.isTraceEnabled()) {
			log.trace("Running query: " + query);
		}
		IList result = ics.SQL("SystemUserAttr,SystemUsers", query, null, -1, false, errorString);

		if (result == null || result.numRows() == 0) {
			if (log.isTraceEnabled()) {
				log.trace("Running query: results==null or numRows==0");
			}
			return null;
		}

		try {
			if (result.getValue("username") != null) {
				Map<String, String> credentials = new HashMap<String, String>();
				credentials.put("currentUser", result.getValue("id"));
				credentials.put("currentACL", result.getValue("acl"));
				credentials.put("username", result.getValue("username"));
				if (log.isTraceEnabled()) {
					for (Map.Entry<String, String> entry : credentials.entrySet()) {
						log.trace("credentials: key=" + entry.getKey()
								+ ", value=" + entry.getValue());
					}
				}

				// Put session timeout in the map if found
				IProperties prop = ics.getIProperties();
				String cstimeout = prop.GetProperty("cs.timeout");
				credentials.put("cs.timeout", cstimeout);
				return credentials;
			} else {
				log.error("Query did not return username field");
			}
		} catch (NoSuchFieldException e) {
			log.error("Query returned bad results: ", e);
		}

		return null;
	}

	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
