/*
 * Accepts a username and password as form fields, wraps them in CAS username/password credentials,
 * and asks the CentralAuthenticationService for a new ticket granting ticket. On success it
 * replies 201 with a Location of the request's absolute path plus the ticket id, and an HTML page
 * whose form posts a service field back to that location. A TicketException becomes a 400 carrying
 * its message.
 */
package com.ralbevex.wem.sso.cas.integration.rest;

import java.net.URI;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.inspektr.common.ioc.annotation.NotNull;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.ticket.TicketException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * TicketsResource is REST resource that represents both the REST service entry
 * point and Ticket Granting Tickets(TGT).
 *
 */

@Path("/tickets")
public class TicketResource {
    private static final Log log = LogFactory.getLog(TicketResource.class);

    /**
     * Injected per request by JAX-RS; it supplies the absolute request path the new ticket's URI
     * is built on.
     */
    @Context
    UriInfo uriInfo;

    @Autowired
    @NotNull
    private CentralAuthenticationService centralAuthenticationService;

    /**
     * Creates a new ticket granting ticket.
     *
     * @param username
     *            the username
     * @param password
     *            the password associated with the username.
     * @return if successful, a 201 status with location header pointing to the
     *         newly created resource, otherwise, the appropriate error status
     *         code.
     */
    @POST
    @Produces(MediaType.TEXT_HTML)
    public Response tickets(@FormParam("username") final String username,
            @FormParam("password") final String password) {

        if (log.isDebugEnabled()) {
            log.debug("Obtaining credentials...");
            // Only the username is logged; the password never reaches the log.
            log.debug("Username from request: " + username);
        }

        // Without the service there is nothing to authenticate against, so the reply is 500 before
        // any credentials are built.
        if (this.centralAuthenticationService == null) {
            return Response.serverError().build();
        }

        // Declared outside the try so the response below can use it; the catch returns, so it is
        // never null past the try.
        URI userUri = null;
        try {
            final Credentials credential = createUserNamePasswordCredentials(
                    username, password);

            final String ticketGrantingTicketId = this.centralAuthenticationService
                    .createTicketGrantingTicket(credential);
            final UriBuilder ub = uriInfo.getAbsolutePathBuilder();
            // Appends the ticket id as a path segment, for example a POST to /tickets that yields
            // TGT-1 gives /tickets/TGT-1.
            userUri = ub.path(ticketGrantingTicketId).build();

        } catch (final TicketException e) {
            log.error(e, e);
            // probably authentication error
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(e.getMessage()).build();
        }
        
        // Sets status 201 and puts the new ticket's URI in the Location header.
        Response.ResponseBuilder respBuilder = Response.created(userUri);
        StringBuilder response = new StringBuilder("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">");
        response.append("<html><head><title>").append("201  The request has been fulfilled and resulted in a new resource being created")
                .append("</title></head><body>");
        response.append("<h1>TGT Created</h1>");
        // The form posts to the new ticket's URI, so submitting it with a service value reaches
        // the ticket resource's POST handler and returns a service ticket.
        response.append("<form action=\"").append(userUri.toString()).append("\" method=\"POST\">");
        response.append("Service:<input type=\"text\" name=\"service\" value=\"\"><br>");
        response.append("<input type=\"submit\" value=\"Submit\">");
        response.append("</form></body></html>");
        respBuilder.entity(response.toString());        
        return respBuilder.build();

    }

    /**
     * Copies both values as given, with no checks, into a new UsernamePasswordCredentials.
     */
    private Credentials createUserNamePasswordCredentials(final String username,
            final String password) {
        final UsernamePasswordCredentials credential =
                new UsernamePasswordCredentials();
        credential.setUsername(username);
        credential.setPassword(password);
        return credential;
    }

}
