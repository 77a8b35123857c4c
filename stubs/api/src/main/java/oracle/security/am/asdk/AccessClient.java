/*
 * Stand-in for the OAM access client SDK (a server that can't be had here, see README). The
 * "server" is this class: its users, protected resources and session timeout are read from the
 * file oam.properties in the oblix folder handed to createDefaultInstance:
 *   user.NAME=PASSWORD
 *   protected.N=resource pattern, '*' matching any text, e.g. //localhost:8080/cs/*
 *   sessionTimeout=seconds a session stays logged in (default 3600)
 * Sessions live for the whole JVM, so they outlast a client that is shut down and rebuilt.
 */
package oracle.security.am.asdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class AccessClient {

	public enum CompatibilityMode {
		OAM_10G, OAM_11G
	}

	public static final String SETTINGS_FILE = "oam.properties";

	private static AccessClient defaultInstance;

	/** session token -> [user name, time of expiry in ms] of sessions that are logged in */
	static final Map<String, Object[]> sessions = new ConcurrentHashMap<String, Object[]>();

	private final Properties settings = new Properties();

	private final CompatibilityMode mode;

	private boolean initialized = true;

	private AccessClient(Properties settings, CompatibilityMode mode) {
		this.settings.putAll(settings);
		this.mode = mode;
	}

	public static synchronized AccessClient createDefaultInstance(String configLocation, CompatibilityMode mode)
			throws AccessException {
		if (configLocation == null) {
			throw new AccessException("No oblix path given");
		}
		Properties settings = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(new File(configLocation, SETTINGS_FILE));
			settings.load(in);
		} catch (IOException e) {
			throw new AccessException("Cannot read " + SETTINGS_FILE + " in " + configLocation + ": " + e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		defaultInstance = new AccessClient(settings, mode);
		return defaultInstance;
	}

	static synchronized AccessClient getDefault() throws AccessException {
		if (defaultInstance == null || !defaultInstance.initialized) {
			throw new AccessException("The access client is not initialized");
		}
		return defaultInstance;
	}

	public static String getSDKVersion() {
		return "stand-in SDK";
	}

	public static String getNAPVersion() {
		return "stand-in NAP";
	}

	public synchronized boolean isInitialized() {
		return initialized;
	}

	public synchronized void shutdown() {
		initialized = false;
	}

	public Hashtable<String, String> getClientDiagnosticInfo() {
		Hashtable<String, String> info = new Hashtable<String, String>();
		info.put("compatibilityMode", mode.name());
		info.put("initialized", String.valueOf(initialized));
		return info;
	}

	public Hashtable<String, String> getServerDiagnosticInfo() {
		Hashtable<String, String> info = new Hashtable<String, String>();
		info.put("sessions", String.valueOf(sessions.size()));
		return info;
	}

	public Hashtable<String, String> getDirectoryDiagnosticInfo() {
		return null;
	}

	public Hashtable<String, String> getConfigurations() {
		return null;
	}

	boolean isProtected(String resource) {
		for (String name : settings.stringPropertyNames()) {
			if (name.startsWith("protected.")) {
				String regex = ("\\Q" + settings.getProperty(name).trim() + "\\E").replace("*", "\\E.*\\Q");
				if (resource.matches(regex)) {
					return true;
				}
			}
		}
		return false;
	}

	boolean checkPassword(String user, String password) {
		String expected = settings.getProperty("user." + user);
		return expected != null && expected.equals(password);
	}

	long sessionTimeoutMillis() {
		return Long.parseLong(settings.getProperty("sessionTimeout", "3600")) * 1000;
	}
}
