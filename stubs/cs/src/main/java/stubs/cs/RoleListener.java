/*
 * Part of the content server web app stand-in (see README): at start it puts the files of the
 * role named by the context parameter cs.role, else by the setting cs.role (WEB-INF/roles/ROLE: its SSOConfig.xml, and a satellite's
 * satellite.properties) into WEB-INF/classes, where the SSO kit reads them. Files already there
 * for the same role are kept, with whatever the kit wrote into them. It also points the context
 * parameter inipath, where CASFilter reads futuretense.ini, at WEB-INF.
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
		String role = context.getInitParameter("cs.role");
		if (role == null) {
			role = Factory.properties().GetProperty("cs.role");
		}
		File source = new File(context.getRealPath("/WEB-INF/roles/" + role));
		File classes = new File(context.getRealPath("/WEB-INF/classes"));
		File marker = new File(classes, "SSOConfig.role");
		try {
			if (!new File(source, "SSOConfig.xml").isFile()) {
				throw new IllegalStateException("No SSO configuration for the role " + role + ": " + source);
			}
			if (!new File(classes, "SSOConfig.xml").isFile() || !marker.isFile()
					|| !role.equals(new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8))) {
				for (File file : source.listFiles()) {
					Files.copy(file.toPath(), new File(classes, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				Files.write(marker.toPath(), role.getBytes(StandardCharsets.UTF_8));
			}
			if (context.getInitParameter("inipath") == null) {
				context.setInitParameter("inipath", context.getRealPath("/WEB-INF"));
			}
			log.info("CS stand-in runs in the " + role + " role");
		} catch (IOException e) {
			throw new IllegalStateException("Cannot set up the SSO configuration of the role " + role, e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
	}
}
