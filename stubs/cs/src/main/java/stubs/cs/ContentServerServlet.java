/*
 * Part of the content server web app stand-in (see README): the ContentServer page asks the
 * SingleSignOn plug-in named by the setting cs.ssoplugin whether the request carries a login, and
 * shows the map it filled (key=value lines), or answers 403 when it says no.
 */
package stubs.cs;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import COM.FutureTense.CS.Factory;

import com.ralbevex.cs.sso.SingleSignOn;

public class ContentServerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		SingleSignOn plugin;
		try {
			plugin = (SingleSignOn) Class.forName(Factory.properties().GetProperty("cs.ssoplugin")).newInstance();
		} catch (Exception e) {
			throw new ServletException("Cannot create the SingleSignOn plug-in", e);
		}
		Map<String, String> in = new TreeMap<String, String>();
		for (Object name : request.getParameterMap().keySet()) {
			in.put((String) name, request.getParameter((String) name));
		}
		Map<String, Object> out = new TreeMap<String, Object>();
		response.setContentType("text/plain;charset=UTF-8");
		if (!plugin.validateLogin(in, out)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Not logged in");
			return;
		}
		PrintWriter writer = response.getWriter();
		for (Map.Entry<String, Object> entry : out.entrySet()) {
			writer.println(entry.getKey() + "=" + entry.getValue());
		}
	}
}
