/*
 * Defines a single sign-on client contract: obtain a ticket from credentials, derive a proxy
 * ticket, validate a ticket, and invalidate it, each answering with a string map.
 */
package com.ralbevex.wem.sso.client;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IClient {

    Map<String, String> requestTicket(String username, char[] password, String service) throws Exception;

    Map<String, String> requestProxy(HttpServletRequest request, String ticket) throws Exception;

    Map<String, String> validateTicket(String ticket) throws Exception;

    Map<String, String> invalidateTicket(String ticket) throws Exception;

}
