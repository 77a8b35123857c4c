/*
 * Part of the content server web app stand-in (see README): lists the DescriptionList named by
 * the setting cs.descriptions: its name, then each description.
 */
package stubs.cs;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import COM.FutureTense.CS.Factory;

import com.ralbevex.cs.core.properties.Description;
import com.ralbevex.cs.core.properties.DescriptionList;

public class DescriptionsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		DescriptionList list;
		try {
			list = (DescriptionList) Class.forName(Factory.properties().GetProperty("cs.descriptions")).newInstance();
		} catch (Exception e) {
			throw new ServletException("Cannot create the description list", e);
		}
		response.setContentType("text/plain;charset=UTF-8");
		PrintWriter writer = response.getWriter();
		writer.println(list.name());
		for (Iterator it = list.iterator(); it.hasNext();) {
			Description description = (Description) it.next();
			writer.println();
			writer.println("[" + description.getGroup() + "] " + description.getName() + " = "
					+ description.getDefaultValue());
			writer.println(description.getDescription());
		}
	}
}
