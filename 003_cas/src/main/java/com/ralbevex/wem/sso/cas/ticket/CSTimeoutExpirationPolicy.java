package com.ralbevex.wem.sso.cas.ticket;

import com.ralbevex.wem.sso.cas.plugin.CSAuthenticationHandler;

import java.lang.reflect.Field;

import org.jasig.cas.ticket.AbstractTicket;
import org.jasig.cas.ticket.ExpirationPolicy;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.jasig.cas.ticket.TicketState;

/***
 * 
 * Expiration policy that expires a ticket after the Content Server timeout
 * since it was last used.
 *
 */
public final class CSTimeoutExpirationPolicy implements ExpirationPolicy{
  
  /** Unique Id for serialization. */
  private static final long serialVersionUID = -4755947447998735838L;

  /**
   * Returns true if the time since the ticket was last used is at least
   * the Content Server timeout (when that timeout is positive), or if the
   * ticket is null. Returns false otherwise.
   *
   * <p>If the granting ticket was last used earlier than this ticket, its
   * last used time is moved forward to that of this ticket.</p>
   *
   * @param ticketState - the ticket to check
   */
  public boolean isExpired(final TicketState ticketState) {
  
    // A ticket that was just checked here pushes its granting ticket's last-used time forward, so
    // activity on a child keeps the parent from timing out first.
    if (ticketState instanceof AbstractTicket) {
      TicketGrantingTicket tgTicket = ((AbstractTicket)ticketState).getGrantingTicket();
      
      if ( null != tgTicket &&
          tgTicket instanceof AbstractTicket ) {
        
        AbstractTicket aTicket = (AbstractTicket)tgTicket;
        
        long lastTime = ticketState.getLastTimeUsed();
        long tgtLastTime = aTicket.getLastTimeUsed();
        
        // The time only ever moves forward. A granting ticket already used later is left as it is.
        if ( tgtLastTime < lastTime ) {
          // lastTimeUsed is private in AbstractTicket, so it is set via reflection
          try {
            // If the field is missing or can't be reached, both exceptions are swallowed and the
            // check below still runs. The only effect is that the granting ticket's time is not
            // extended.
            Field lastUsedField =
              AbstractTicket.class.getDeclaredField("lastTimeUsed");
            lastUsedField.setAccessible(true);
            lastUsedField.setLong(aTicket, lastTime);
          }
          catch (NoSuchFieldException ex) {}
          catch (IllegalAccessException ex) {}
        }
      }
    }
    
    // The same time rule as the multi-use policy but with no use limit. For example, with a
    // timeout of 1800000 ms, a ticket last used 1800000 ms ago is already expired, because the
    // comparison is inclusive.
    return ticketState == null ||
      CSAuthenticationHandler.csTimeOut > 0 && 
      System.currentTimeMillis() - ticketState.getLastTimeUsed() >= CSAuthenticationHandler.csTimeOut;
  }
}
