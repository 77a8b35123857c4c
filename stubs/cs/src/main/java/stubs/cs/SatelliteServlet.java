/*
 * Part of the content server web app stand-in (see README): the CS pages the SSO kit calls at
 * Satellite?pagename=...
 *   ralbevex/wem/sso/casInfo: the CAS settings of this CS's "ssoconfig" bean (providerClass,
 *     configClass, ticketServerUrl, restServiceUrl), read by DynamicInjector;
 *   ralbevex/wem/sso/validateMultiticket: after CASFilter validated the request's multiticket,
 *     "Assertion:" + Base64 of its serialized MultiTicketStorage.AssertionHolder + "EndAssertion.",
 *     read by CASMTValidationFilter.
 */
package stubs.cs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ralbevex.wem.sso.DynamicInjector;
import com.ralbevex.wem.sso.SSOConfig;
import com.ralbevex.wem.sso.SSOException;
import com.ralbevex.wem.sso.cas.cache.MultiTicketStorage;

public class SatelliteServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String page = request.getParameter("pagename");
		response.setContentType("text/plain;charset=UTF-8");
		PrintWriter writer = response.getWriter();
		if ("ralbevex/wem/sso/casInfo".equals(page)) {
			SSOConfig config;
			try {
				config = DynamicInjector.instance().get("ssoconfig");
			} catch (SSOException e) {
				throw new ServletException(e);
			}
			writer.print("<casInfo><providerClass>" + config.getProviderClassname() + "</providerClass><configClass>"
					+ config.getConfigClassname() + "</configClass><ticketServerUrl>" + config.getTicketUrl()
					+ "</ticketServerUrl><restServiceUrl>" + config.getCasInternalURL() + "</restServiceUrl></casInfo>");
		} else if ("ralbevex/wem/sso/validateMultiticket".equals(page)) {
			MultiTicketStorage.AssertionHolder holder = MultiTicketStorage.getInstance().get(request.getParameter("multiticket"));
			if (holder == null) {
				writer.print("TicketValidationException: the multiticket is not valid");
				return;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(holder);
			out.close();
			writer.print("Assertion:" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "EndAssertion.");
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No page " + page);
		}
	}
}
