package com.ralbevex.wem.sso.cas.web;

import com.ralbevex.wem.sso.cas.custom.interfaces.CustomAuthentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.CentralAuthenticationService;
import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/***
 * <p>
 * This class is an extension of AbstractAction class which is a Spring Webflow class.
 * In this class, depending upon the values returned by "performLoginAction(..)" user can be made
 * to view an successful result page, error page, redirect page or to repeat the login page.
 * </p>
 * <p>
 * This class consists of a static variable which is of interface type "CustomAuthentication". During 
 * configuration in spring-configuration, some custom class implementing interface "CustomAuthentication" 
 * is attached to this class with the help of property variable within the bean in spring-configuration. 
 * </p>
 * 
 * @see <code>AbstractAction<code>
 * 
 */
public class CustomLoginViewAction extends AbstractAction {

  /** CentralAuthenticationService object. */
  private CentralAuthenticationService centralAuthenticationService;
  
  /** CustomAuthentication object. */
  private static CustomAuthentication customAuthentication;

  /**
   * Returns central authentication service. 
   * 
   * @return centralAuthenticationService  CentralAuthenticationService object
   */
  public CentralAuthenticationService getCentralAuthenticationService() {
    return centralAuthenticationService;
  }

  /**
   * Sets central authentication service.
   * 
   * @param centralAuthenticationService CentralAuthenticationService object
   */
  public final void setCentralAuthenticationService(final CentralAuthenticationService centralAuthenticationService) {
    this.centralAuthenticationService = centralAuthenticationService;
  }

  /**
   * Returns CustomAuthentication object. 
   * 
   * @return customAuthentication  CustomAuthentication object
   */ 
  public CustomAuthentication getCustomAuthentication() {
    return customAuthentication;
  }

  /**
   * Sets CustomAuthentication. 
   * 
   * @param customAuthenticator  CustomAuthentication object
   */
  public final void setCustomAuthentication(final CustomAuthentication customAuthenticator) {
    // This instance setter writes the shared static field, so the last bean configured decides the
    // authenticator for every instance.
    customAuthentication = customAuthenticator;
  }
  
  /**
   * <p> 
   * Performs return operations based on value returned by "performLoginAction(..)" function 
   * of the class which implements CustomAuthentication. This returned value can be zero, one, two, three,
   * four or five. Value returned decide the type of page to user will view, can be a success page,
   * a go to Content Server page, an error page, a redirect to third party application page or a repeat
   * login page. If no CustomAuthentication is set, 'gotowem' is returned.
   * Rules to decide these:
   *   'success',   if returnType=0, view the configured success view (exit point).
   *   'gotowem',   if returnType=1, go to the next view page (login in Content Server).
   *   'error',     if returnType=2, view the configured error view (exit point).
   *   'redirect',  if returnType=3, redirect to third party application (exit point).
   *   'error',     if returnType=4, view the configured error view (exit point).
   *   'repeat      if returnType=5, repeat same login page (exit point).
   *   'error'      if returnType=-1 or result is anything neither of the above 0-5, view the configured error view (exit point). 
   * </p>
   * 
   * @param context the request context
   * @return  Event object as per decided rules
   * @throws Exception throws Exception
   * 
   * @see <code>AbstractAction#doExecute(RequestContext)<code>
   */
  @Override
  protected Event doExecute(final RequestContext context) throws Exception {
    // The default GOTOWEM means that with no authenticator configured the flow always continues to
    // the Content Server login ('gotowem').
    int returnType = CustomAuthentication.GOTOWEM;
    // The authenticator receives itself as the second argument along with the service held by this
    // instance, which may be null if it was never set.
    if(customAuthentication != null)
      returnType = customAuthentication.performLoginAction(context, customAuthentication, centralAuthenticationService);
    
    // Starting from 'error' means any code not listed below, including -1, ends on the error view.
    // FAILURE and ERROR also map to 'error', so the flow cannot tell them apart.
    Event returnEvent = result("error");
    switch (returnType) {
      // The strings returned here are event ids that the web flow definition must map to
      // transitions. Renaming one without changing the flow leaves that outcome unhandled.
      case CustomAuthentication.SUCCESS:
        returnEvent = result("success");
        break;
      case CustomAuthentication.GOTOWEM:
        returnEvent = result("gotowem");
        break;
      case CustomAuthentication.FAILURE:
        returnEvent = result("error");
        break;
      case CustomAuthentication.REDIRECT:
        returnEvent = result("redirect");
        break;
      case CustomAuthentication.ERROR:
        returnEvent = result("error");
        break;
      case CustomAuthentication.REPEAT:
        returnEvent = result("repeat");
        break;
      default:
        returnEvent = result("error");
        break;
    }
    return returnEvent;
  }
  
  /**
   * Performs operation for log out by delegating to the configured CustomAuthentication, if any.
   *
   * @param request HttpServletRequest object
   * @param response HttpServletResponse object
   */
  public static void handleSignout(final HttpServletRequest request, final HttpServletResponse response) {
    // Logout does nothing when no authenticator is set. Because the method is static it reads the
    // shared field and needs no instance.
    if(customAuthentication != null)
      customAuthentication.performLogoutAction(request, response);
  }
}
