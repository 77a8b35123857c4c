package com.ralbevex.wem.sso.cas.ticket;

import com.ralbevex.wem.sso.cas.plugin.CSAuthenticationHandler;

import org.jasig.cas.ticket.ExpirationPolicy;
import org.jasig.cas.ticket.TicketState;

/***
 * 
 * Expiration policy that expires a ticket after a maximum number of uses or
 * after the Content Server timeout since it was last used.
 *
 */
public final class CSMultiUserTimeoutExpirationPolicy implements ExpirationPolicy{

    /** Unique Serializable ID. */
    private static final long serialVersionUID = 5650393382857840143L;

    /** The maximum number of uses to allow. */
    private final int numberOfUses;

    /**
     * Constructor that takes the maximum number of uses. After the max uses,
     * the ticket expires.
     *
     * @param numberOfUses the number of uses. 
     */
    public CSMultiUserTimeoutExpirationPolicy(final int numberOfUses) {
        this.numberOfUses = numberOfUses;
    }

    /**
     * Checks to see if the number of uses has been reached or
     * if the amount of time since it was last used is at least
     * the timeout.
     *
     * @param ticketState the ticket state
     * @return true if its been too long or the number of uses reached
     */
    @Override
    public boolean isExpired(final TicketState ticketState) {
        // A null state counts as expired, so the later checks never dereference null. A timeout of
        // zero or less turns off the time check, leaving only the use count. With numberOfUses 3,
        // the third use expires the ticket, and a value of zero or less expires every ticket.
        return ticketState == null || ticketState.getCountOfUses() >= this.numberOfUses ||
            CSAuthenticationHandler.csTimeOut > 0 &&
            System.currentTimeMillis() - ticketState.getLastTimeUsed() >= CSAuthenticationHandler.csTimeOut;
    }
}
