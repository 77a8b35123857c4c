/*
 * Each ticket, signout and validation method appends a string naming the call and its main
 * argument to calls. Ticket and signout methods also return that same string, so a test can
 * compare the answer directly. Calls that return nothing useful, such as validate and invalidate,
 * are checked through calls instead. All validator and assertion getters return null.
 */
package com.ralbevex.wem.sso;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Test provider that answers each ticket call with a value naming the call, and records it.
 */
public class RecordingProvider implements SSOProvider {

	/**
	 * Public and appended in call order; nothing here clears it.
	 */
	public final List<String> calls = new ArrayList<String>();
	private SSOConfig config;
	/**
	 * Reported by getProviderType; SSOTest expects "recording" from the default session.
	 */
	private String type = "recording";

	public void setType(String type) { this.type = type; }
	public String getProviderType() { return type; }
	public SSOConfig getConfig() { return config; }
	public void setConfig(SSOConfig config) { this.config = config; }
	/**
	 * Returns its argument, so each method records and answers in one expression.
	 */
	private String record(String call) { calls.add(call); return call; }
	public SSOAssertion getAssertion() { return null; }
	public String getTicket(String service) { return record("ticket:" + service); }
	public String getMultiTicket() { return record("multiticket"); }
	public String getTicket(String service, String username, String password) { return record("ticket:" + service + ":" + username); }
	public String getTicket(String service, String[] proxies) { return record("proxy:" + service); }
	public String getMultiTicket(String username, String password) { return record("multiticket:" + username); }
	/**
	 * Only the array length is recorded; for example, two services give "multiticket:2".
	 */
	public String getMultiTicket(String[] services) { return record("multiticket:" + services.length); }
	public String getSignoutUrl() { return record("signout"); }
	public String getSignoutUrl(String callbackUrl) { return record("signout:" + callbackUrl); }
	public boolean isUseMultiTickets() { return true; }
	public boolean isProxyTickets() { return false; }
	public SSOValidator getProxyTicketValidator(HttpServletRequest req, Object pgt) { return null; }
	public SSOValidator getTicketValidator() { return null; }
	public SSOValidator getMultiticketValidator() { return null; }
	/**
	 * The validator and service are ignored, and the returned assertion is always null.
	 */
	public SSOAssertion validate(SSOValidator validator, String ticket, String service) { record("validate:" + ticket); return null; }
	public void invalidate(String ticket, String service) { record("invalidate:" + ticket); }
	public boolean validateAssertion(SSOAssertion assertion) { return false; }
}
