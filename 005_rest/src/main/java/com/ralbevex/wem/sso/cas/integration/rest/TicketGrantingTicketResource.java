/*
 * Exposes one ticket granting ticket, named by the id in the URL path, over HTTP. DELETE hands
 * that id to the CAS service to destroy the ticket. POST asks the service for a service ticket
 * bound to the service URL sent as a form field. Both rely on the injected
 * CentralAuthenticationService, and all replies are plain text.
 */
package com.ralbevex.wem.sso.cas.integration.rest;

import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.inspektr.common.ioc.annotation.NotNull;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.ticket.InvalidTicketException;
import org.jasig.cas.util.HttpClient;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * TicketGrantingTicketResource is REST resource that represents a Ticket
 * Granting Ticket(TGT) .
 *
 */
@Path("/tickets/{ticketGrantingTicketId}")
public class TicketGrantingTicketResource {
    private static final Log log = LogFactory
            .getLog(TicketGrantingTicketResource.class);

    /**
     * Passed into each service object built in the POST handler, so it must be injected before any
     * request arrives.
     */
    @Autowired
    @NotNull
    private HttpClient httpClient;

    @Autowired
    @NotNull
    private CentralAuthenticationService centralAuthenticationService;

    /**
     * Destroys the given ticket granting ticket.
     *
     * @param ticketGrantingTicketId
     *            the ticket granting ticket id to destroy.
     * @return a response
     */
    @DELETE
    @Produces(MediaType.TEXT_PLAIN)
    public Response deleteTickets(
            @PathParam("ticketGrantingTicketId") final String ticketGrantingTicketId) {
        this.centralAuthenticationService
                .destroyTicketGrantingTicket(ticketGrantingTicketId);

        // Replies 200 with no body once the destroy call returns; an exception thrown by that call
        // is not caught here.
        return Response.ok().build();
    }

    /**
     * Grants a service ticket for the given ticket granting ticket.
     *
     * @param ticketGrantingTicketId
     *            TicketGrantingTicket id.
     * @param serviceUrl
     *            the service the ticket is granted for.
     * @return a response
     */
    @POST
    @Produces(MediaType.TEXT_PLAIN)
    public Response tickets(
            @FormParam("service") final String serviceUrl,
            @PathParam("ticketGrantingTicketId") final String ticketGrantingTicketId) {
        try {
            // The service URL and the shared HttpClient are wrapped into a web service object; the
            // string returned is the new service ticket id.
            final String serviceTicketId = this.centralAuthenticationService
                    .grantServiceTicket(
                            ticketGrantingTicketId,
                            new SimpleWebApplicationServiceImpl(serviceUrl, this.httpClient));
            // The service ticket id is the whole response body, sent with status 200.
            return Response.ok().entity(serviceTicketId).build();
        } catch (final InvalidTicketException e) {
            // This catch must stay above the general Exception catch, since Java rejects a catch
            // that an earlier, broader one already covers.
            log.error(e, e);
            // An unknown or invalid ticket granting ticket maps to 404 with a fixed message.
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity("TicketGrantingTicket could not be found.")
                    .build();
        } catch (final Exception e) {
            // Any other failure maps to 400, with the exception's message as the body.
            log.error(e, e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(e.getMessage()).build();
        }
    }

}
