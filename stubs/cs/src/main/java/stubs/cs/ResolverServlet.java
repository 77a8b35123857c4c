/*
 * Part of the content server web app stand-in (see README): the resolver page. It decodes a
 * RemotePost payload (identifier, resolver, and the CS user's username and password) and
 * answers with the encoded attributes of the user the identifier resolves to, an empty map when
 * it resolves to nobody. With a resolver named, CustomCsResolver maps the identifier through
 * that user attribute; without one, UsernameResolver takes it as the user name.
 */
package stubs.cs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ralbevex.security.common.RemotePost;
import com.ralbevex.wem.sso.cas.cs.custom.CustomCsResolver;
import com.ralbevex.wem.sso.oam.RemoteUsernameResolver;
import com.ralbevex.wem.sso.oam.UsernameResolver;

public class ResolverServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, String> input = RemotePost.decode(request.getParameter("payload"));
		String identifier = input.get(RemoteUsernameResolver.IDENTIFIER);
		String resolver = input.get(RemoteUsernameResolver.RESOLVER);
		Map<String, ?> found;
		if (resolver == null) {
			found = new UsernameResolver().getUserAttributes(identifier, input.get(RemoteUsernameResolver.USERNAME),
					input.get(RemoteUsernameResolver.PASSWORD));
		} else {
			found = CustomCsResolver.getCredentials(identifier, resolver, input);
		}
		Map<String, String> result = new HashMap<String, String>();
		if (found != null) {
			for (Map.Entry<String, ?> entry : found.entrySet()) {
				if (entry.getValue() != null) {
					result.put(entry.getKey(), entry.getValue().toString());
				}
			}
		}
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().print(RemotePost.encode(result));
	}
}
