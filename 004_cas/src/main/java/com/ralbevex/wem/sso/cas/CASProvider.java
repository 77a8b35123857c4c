package com.ralbevex.wem.sso.cas;

import com.ralbevex.wem.sso.SSOAssertion;
import com.ralbevex.wem.sso.SSOAssertionHolder;
import com.ralbevex.wem.sso.SSOConfig;
import com.ralbevex.wem.sso.SSOException;
import com.ralbevex.wem.sso.SSOProvider;
import com.ralbevex.wem.sso.SSOValidator;
import com.ralbevex.wem.sso.cas.conf.CASConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.proxy.Cas20ProxyRetriever;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Cas20ProxyTicketValidator;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.jasig.cas.client.validation.TicketValidationException;
import org.jasig.cas.client.validation.TicketValidator;

/**
 * CAS SSO provider implementation. For the list of config parameters see {@link CASConfig}.
 */
public class CASProvider implements SSOProvider
{

    private Log log = LogFactory.getLog(CASProvider.class);

    private static final String CALLBACK_PARAM = "url";

    private static final int SOCKET_TIMEOUT = 60 * 1000;

    private SSOConfig config;

    private int socketTimeout = -1;

    public void setSocketTimeout(final int socketTimeout)
    {
        this.socketTimeout = socketTimeout;
    }

    /**
     * @return socket timeout to use
     */
    private int getSocketTimeout()
    {
        return socketTimeout < 0 ? SOCKET_TIMEOUT : socketTimeout;
    }

    /**
     * @see com.ralbevex.wem.sso.SSOProvider#getConfig()
     */
    @Override
    public SSOConfig getConfig()
    {
        return config;
    }

    /**
     * @see com.ralbevex.wem.sso.SSOProvider#setConfig(com.ralbevex.wem.sso.SSOConfig)
     */
    @Override
    public void setConfig(final SSOConfig config)
    {
        this.config = (CASConfig) config;
    }

    /**
     * Returns CAS sign out url vs. callback.
     * 
     * @return sign out URL as a string
     * @see com.ralbevex.wem.sso.SSOProvider#getSignoutUrl()
     */
    @Override
    public String getSignoutUrl() throws SSOException
    {

        if (null == config.getCasUrl())
            throw new SSOException("casUrl is a required parameter");

        return config.getCasUrl() + config.getSignoutPath();
    }

    /**
     * Returns CAS sign out url with a callback for the logged on application.
     * 
     * @see com.ralbevex.wem.sso.SSOProvider#getSignoutUrl(java.lang.String)
     */
    @Override
    public String getSignoutUrl(final String callbackUrl) throws SSOException
    {

        if (null == config.getCasUrl())
            throw new SSOException("casUrl is a required parameter");

        // construct sign out url with a callback
        try
        {
            return config.getCasUrl() + config.getSignoutPath() + "?" + CALLBACK_PARAM + "="
                    + URLEncoder.encode(callbackUrl, "UTF-8");
        } catch (UnsupportedEncodingException ex)
        {
            throw new SSOException("Failed to construct sign out URL, " + ex.getMessage(), ex);
        }
    }

    /**
     * Method returns a user's assertion.
     * 
     * @return An assertion associated with the current user. It can be null if SSO Filter was not fired or was not able
     *         to authenticate the user.
     * @throws com.ralbevex.wem.sso.SSOException if internal error occurs.
     * @see com.ralbevex.wem.sso.SSOProvider#getAssertion ()
     */
    @Override
    public SSOAssertion getAssertion() throws SSOException
    {

        log.trace("getAssertion()");

        final Assertion assertion = (Assertion) SSOAssertionHolder.get();

        if (null != assertion)
        {
            log.trace("assertion NOT null");
            return new SSOAssertionCASAdapter(assertion);
        }

        return null;
    }

    /**
     * Method generates a proxy ticket.
     * 
     * @param appUrl user applications base url. for example http://localhost/context
     * @return generates a proxy ticket that can be passed to another application.
     * @throws SSOException
     * @see com.ralbevex.wem.sso.SSOProvider#getTicket(String)
     */
    @Override
    public String getTicket(final String appUrl) throws SSOException
    {
        log.trace("getTicket()");

        final Assertion assertion = (Assertion) SSOAssertionHolder.get();

        if (null == assertion)
            throw new SSOException("Assertion is null, SSO filter must be enabled.");

        // Get a proxy ticket for a service
        final String ticket = assertion.getPrincipal().getProxyTicketFor(appUrl);

        if (null == ticket)
            throw new SSOException("Failed to get a proxy ticket");

        log.debug("Ticket [" + ticket + "] was generated");

        return ticket;
    }

    /**
     * If multi tickets support is on then returns a multi ticket for current user. <br>
     * 
     * @return CAS multi ticket as a string
     * @throws com.ralbevex.wem.sso.SSOException if an error occurs while obtaining the ticket.
     * @see com.ralbevex.wem.sso.SSOProvider#getMultiTicket()
     */
    @Override
    public String getMultiTicket() throws SSOException
    {
        log.trace("getMultiTicket()");

        if (!config.isUseMultiTickets())
        {
            throw new SSOException("Multi tickets support is turned off");
        }

        final Assertion assertion = (Assertion) SSOAssertionHolder.get();

        if (null == assertion)
        {
            throw new SSOException("Assertion is null, SSO filter must be enabled.");
        }

        final String multiticket = (String) assertion.getAttributes().get("multiticket");
        if (null == multiticket)
        {
            throw new SSOException("No multiticket is present in the request");
        }

        return multiticket;
    }

    /**
     * Generate a proxy ticket using credentials passed as parameters
     * 
     * @see com.ralbevex.wem.sso.SSOProvider#getTicket(String, String, String)
     */
    @Override
    public String getTicket(final String appUrl, final String username, final String password) throws SSOException
    {
        try
        {
            return getST(getTGT(username, password), appUrl);
        } catch (IOException ex)
        {
            log.error("Failed to acquire ticket", ex);
            throw new SSOException("Failed to acquire ticket, " + ex.getMessage());
        }
    }

    /**
     * If multi tickets support is on then method acquires and returns a multi ticket using credentials passed as
     * parameters.
     * 
     * @param username login name of a user
     * @param password password of a user
     * @return if ok a multiticket as a string.
     * @throws com.ralbevex.wem.sso.SSOException if error occurs during operation.
     * @see com.ralbevex.wem.sso.SSOProvider#getMultiTicket(String, String) (String,String)
     */
    @Override
    public String getMultiTicket(final String username, final String password) throws SSOException
    {
        if (!config.isUseMultiTickets())
        {
            throw new SSOException("Multi tickets support is turned off");
        }

        try
        {
            return getST(getTGT(username, password), "*");
        } catch (IOException ex)
        {
            log.error("Failed to acquire multi ticket", ex);
            throw new SSOException("Failed to acquire multi ticket, " + ex.getMessage());
        }
    }

    /**
     * Method gets from CAS a TGT (Ticket Granting Ticket) ticket and returns it.
     * 
     * @param username user login name
     * @param password user password
     * @return TGT ticket as a string obtained from CAS
     * @throws IOException if it is impossible to open, write to, or read from a network stream. Nothing thrown if
     *             credentials are wrong.
     * @throws SSOException if it is impossible to open, write to, or read from a network stream. Exception thrown if
     *             credentials are wrong.
     */
    private String getTGT(final String username, final String password) throws IOException, SSOException
    {
        log.trace("getTGT()");

        if (null == config.getCasInternalURL())
            throw new SSOException("casInternalUrl is a required parameter");

        final String data = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=";
        final String content = data + URLEncoder.encode(password, "UTF-8");

        final String url = config.getCasInternalURL() + config.getRestPath() + "/tickets";

        int respCode = 0;

        // to remember from a try block.
        String location = null;

        // HttpURLConnection
        HttpURLConnection conn = null;

        HttpURLConnection conn2 = null;

        // try once
        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setReadTimeout(this.getSocketTimeout());
            conn.setRequestMethod("POST");
            conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(content.length()));

            final Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(content);
            writer.close();

            log.trace("[CASProvider:getTGT()] Sending content:" + data + "<undisclosed password> to url:" + url);

            conn.connect();

            respCode = conn.getResponseCode();

            log.trace("Connection response is:" + respCode);

            if (HttpURLConnection.HTTP_OK == respCode || HttpURLConnection.HTTP_CREATED == respCode)
            {
                location = conn.getHeaderField("Location");
            }
        } catch (IOException e)
        {

            log.warn("Failed to obtain a ticket due to an IO excetion. Retrying.");

            // retry once
            conn2 = (HttpURLConnection) new URL(url).openConnection();
            conn2.setDoOutput(true);
            conn2.setDoInput(true);
            conn2.setReadTimeout(this.getSocketTimeout());
            conn2.setRequestMethod("POST");
            conn2.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn2.setRequestProperty("Content-Length", String.valueOf(content.length()));

            final Writer writer2 = new OutputStreamWriter(conn2.getOutputStream(), "UTF-8");
            writer2.write(content);
            writer2.close();

            log.trace("[CASProvider:getTGT()] RE-Sending content:" + data + "<undisclosed password> to url:" + url);

            conn2.connect();

            respCode = conn2.getResponseCode();

            log.trace("Connection response is:" + respCode);

            if (HttpURLConnection.HTTP_OK == respCode || HttpURLConnection.HTTP_CREATED == respCode)
            {
                location = conn2.getHeaderField("Location");
            }
        } finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }

            if (conn2 != null)
            {
                conn2.disconnect();
            }
        }

        if (HttpURLConnection.HTTP_OK != respCode && HttpURLConnection.HTTP_CREATED != respCode)
        {
            throw new SSOException("Failed to acquire TGT. HTTP response code " + respCode);
        }

        if (null == location)
        {
            throw new SSOException("No Location header recieved");
        }
        final int idx = location.lastIndexOf('/');
        if (-1 == idx || location.length() - 1 == idx)
        {
            throw new SSOException("Invalid Location header recieved, " + location);
        }

        // the TGT is the last path segment of the Location header
        final String tgt = location.substring(idx + 1);
        
        log.trace("TGT [" + tgt + "] was generated");

        return tgt;
    }

    /**
     * Gets ticket granting ticket and generates a proxy ticket for the specified service. In case of a multi ticket
     * the service must be specified to "*".
     */
    private String getST(final String tgt, final String service) throws IOException, SSOException
    {

        log.trace("getST()");

        if (null == config.getCasInternalURL())
            throw new SSOException("casInternalUrl is a required parameter");

        final String content = "service=" + URLEncoder.encode(service, "UTF-8");

        final String url = config.getCasInternalURL() + config.getRestPath() + "/tickets/" + tgt;

        HttpURLConnection conn = null;
        String ticket = "";

        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setReadTimeout(this.getSocketTimeout());
            conn.setRequestMethod("POST");
            conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(content.length()));

            final Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(content);
            writer.close();

            conn.connect();

            final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            ticket = reader.readLine();

        } finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }

        log.trace("ST [" + ticket + "] was generated");

        // if multi ticket then we have to set correct prefix
        if (service.equals("*"))
        {
            ticket = "multi-" + ticket;
        }

        return ticket;
    }

    /**
     * @see com.ralbevex.wem.sso.SSOProvider#getProxyTicketValidator(javax .servlet.http.HttpServletRequest,
     *      java.lang.Object)
     */
    @Override
    public SSOValidator getProxyTicketValidator(final HttpServletRequest request, final Object pgt)
            throws SSOException
    {

        if (null == config.getCasInternalURL())
            throw new SSOException("casInternalUrl is a required parameter");

        // Construct callback service.
        final String baseUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
                + request.getContextPath();

        // Create service ticket validator. it is reused for proxy and service
        // tickets.
        final Cas20ProxyTicketValidator ticketValidator = new Cas20ProxyTicketValidator(config.getCasInternalURL());
        ticketValidator.setAcceptAnyProxy(true);
        ticketValidator.setProxyCallbackUrl(baseUrl + config.getApplicationProxyCallbackPath());
        ticketValidator.setProxyGrantingTicketStorage((ProxyGrantingTicketStorage) pgt);
        ticketValidator.setProxyRetriever(new Cas20ProxyRetriever(config.getCasInternalURL(), "UTF-8"));
        ticketValidator.setRenew(false);

        return new SSOValidator(ticketValidator);
    }

    /**
     * 
     * @see com.ralbevex.wem.sso.SSOProvider#getTicketValidator()
     */
    @Override
    public SSOValidator getTicketValidator() throws SSOException
    {

        if (null == config.getCasInternalURL())
            throw new SSOException("casInternalUrl is a required parameter");

        // Create service ticket validator. it is reused for proxy and service
        // tickets.
        final Cas20ProxyTicketValidator ticketValidator = new Cas20ProxyTicketValidator(config.getCasInternalURL());
        ticketValidator.setAcceptAnyProxy(true);
        ticketValidator.setRenew(false);

        return new SSOValidator(ticketValidator);
    }

    /**
     * Returns a multi tickets validator.
     * 
     * @return initialized multiticket valdiator.
     * @see com.ralbevex.wem.sso.SSOProvider#getMultiticketValidator()
     */
    @Override
    public SSOValidator getMultiticketValidator() throws SSOException
    {
        if (null == config.getCasInternalURL())
            throw new SSOException("casInternalUrl is a required parameter");

        // Create service ticket validator for multi tickets.
        final Cas20ServiceTicketValidator multiticketValidator = new Cas20ServiceTicketValidator(
                config.getCasInternalURL());

        multiticketValidator.setRenew(true); // the user has to renew its
                                             // TGC-based SSO session

        return new SSOValidator(multiticketValidator);
    }

    @Override
    public SSOAssertion validate(final SSOValidator validator, String ticket, final String service)
            throws SSOException
    {

        // Remove possible prefix applied by multiticket system
        // like this: multi-ST-103-MKLwpOO2wlEKBGK2Aijs-cas
        if (ticket.startsWith("multi-"))
        {
            ticket = ticket.substring(ticket.indexOf("-") + 1);
        }

        // Assume a CAS validator
        final TicketValidator casValidator = (TicketValidator) validator.getCustomValidator();

        try
        {

            final Assertion casAssertion = casValidator.validate(ticket, service);

            return new SSOAssertionCASAdapter(casAssertion);

        } catch (TicketValidationException e)
        {
            throw new SSOException(e);
        }

    }

    @Override
    public boolean validateAssertion(final SSOAssertion ssoAssertion) throws SSOException
    {
        // CAS assertions are checked when they are adapted (see SSOAssertionCASAdapter)
        return true;
    }

    /**
     * @param appUrl In CAS case it must be an url for which a ticket must be generated.
     * @param authTokens array that contains a username and password, authTokens[0] contains user name and
     *            authTokens[1] password.
     * @throws SSOException if there is a error condition.
     * @see com.ralbevex.wem.sso.SSOProvider#getTicket(String, java.lang.String[])
     */
    @Override
    public String getTicket(final String appUrl, final String[] authTokens) throws SSOException
    {
        if (authTokens.length != 2)
        {
            throw new SSOException("Wrong number of token arguments for getTicket");
        }

        return getTicket(appUrl, authTokens[0], authTokens[1]);
    }

    /**
     * @param authTokens array that contains a username and password, authTokens[0] contains user name and
     *            authTokens[1] password.
     * @throws SSOException if there is a error condition.
     * @see com.ralbevex.wem.sso.SSOProvider#getMultiTicket(java.lang.String[])
     */
    @Override
    public String getMultiTicket(final String[] authTokens) throws SSOException
    {
        if (authTokens.length != 2)
        {
            throw new SSOException("Wrong number of token arguments for getMultiTicket");
        }

        return getMultiTicket(authTokens[0], authTokens[1]);
    }

    /**
     * This is used by the SSO library to determine what type of provider can be invalidated/validated
     * 
     * @return string "cas"
     */
    @Override
    public String getProviderType()
    {
        return "cas";
    }

    @Override
    public void invalidate(final String ticket, final String appUrl) throws SSOException
    {
        // No implementation

    }

    /**
     * @see com.ralbevex.wem.sso.SSOProvider#isUseMultiTickets()
     */
    @Override
    public boolean isUseMultiTickets() throws SSOException
    {
        return config.isUseMultiTickets();
    }

    /**
     * @see com.ralbevex.wem.sso.SSOProvider#isProxyTickets()
     */
    @Override
    public boolean isProxyTickets() throws SSOException
    {
        return config.isProxyTickets();
    }

}
