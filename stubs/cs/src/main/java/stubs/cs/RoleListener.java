/*
 * Part of the content server web app stand-in (see README): at start it puts the SSOConfig.xml
 * of the role named by the setting cs.role (WEB-INF/roles/ROLE/SSOConfig.xml) into
 * WEB-INF/classes, where the SSO kit reads it. A file already there for the same role is kept,
 * with whatever the kit wrote into it.
 */
package stubs.cs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import COM.FutureTense.CS.Factory;

public class RoleListener implements ServletContextListener {

	private static Log log = LogFactory.getLog(RoleListener.class);

	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		String role = Factory.properties().GetProperty("cs.role");
		File source = new File(context.getRealPath("/WEB-INF/roles/" + role + "/SSOConfig.xml"));
		File target = new File(context.getRealPath("/WEB-INF/classes/SSOConfig.xml"));
		File marker = new File(context.getRealPath("/WEB-INF/classes/SSOConfig.role"));
		try {
			if (!source.isFile()) {
				throw new IllegalStateException("No SSO configuration for the role " + role + ": " + source);
			}
			if (!target.isFile() || !marker.isFile()
					|| !role.equals(new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8))) {
				Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				Files.write(marker.toPath(), role.getBytes(StandardCharsets.UTF_8));
			}
			log.info("CS stand-in runs in the " + role + " role");
		} catch (IOException e) {
			throw new IllegalStateException("Cannot set up the SSO configuration of the role " + role, e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
	}
}
