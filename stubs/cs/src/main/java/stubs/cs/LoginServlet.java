/*
 * Part of the content server web app stand-in (see README): the login page CSAuthenticationHandler
 * posts to. It decodes a RemotePost payload (username, password), logs the user in through
 * ICS.CatalogManager and answers with the encoded status (success or failure), the CS timeout
 * cstimeout (seconds) and, on success, currentUser and currentACL.
 */
package stubs.cs;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import COM.FutureTense.CS.Factory;
import COM.FutureTense.Interfaces.FTValList;
import COM.FutureTense.Interfaces.ICS;

import com.ralbevex.assetapi.site.User;
import com.ralbevex.assetapi.site.UserManagerImpl;
import com.ralbevex.security.common.RemotePost;

public class LoginServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Map<String, String> input = RemotePost.decode(request.getParameter("payload"));
		Map<String, String> result = new HashMap<String, String>();
		result.put("status", "failure");
		try {
			ICS ics = Factory.newCS();
			FTValList values = new FTValList();
			values.setValString("ftcmd", "login");
			values.setValString("username", input.get("username"));
			values.setValString("password", input.get("password"));
			if (ics.CatalogManager(values)) {
				User user = new UserManagerImpl(ics).read(Collections.singletonList(input.get("username"))).get(0);
				StringBuilder acl = new StringBuilder();
				for (String name : user.getACLs())
					acl.append(acl.length() > 0 ? "," : "").append(name);
				result.put("status", "success");
				result.put("currentUser", user.getId());
				result.put("currentACL", acl.toString());
			}
			result.put("cstimeout", ics.getIProperties().GetProperty("cs.timeout"));
			ics.close();
		} catch (Exception e) {
			throw new ServletException("Login failed", e);
		}
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().print(RemotePost.encode(result));
	}
}
