/*
 * Handles user login on a page that implements ILogin. Before rendering, it verifies the page type
 * and shows a disconnected message when the request carries disconnected=true. On submit it checks
 * that the username and password are present, authenticates through the WebVisitor, and reports
 * each failure kind as an error message. After a successful authentication it redirects to the URL
 * in the page's callback, or to the webview home page when there is none.
 */
package ch.dunes.web.webview.components;

import ch.dunes.util.StringUtil;
import ch.dunes.vso.web.LoginDeniedException;
import ch.dunes.vso.web.RedirectCallback;
import ch.dunes.vso.web.Util;
import ch.dunes.vso.web.WebviewDeniedException;
import ch.dunes.web.webview.WebVisitor;
import ch.dunes.web.webview.WebviewHelper;
import ch.dunes.web.webview.WebviewPage;
import ch.dunes.web.webview.pages.ILogin;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.BaseComponent;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.callback.ICallback;
import org.apache.tapestry.event.PageBeginRenderListener;
import org.apache.tapestry.event.PageEvent;
import org.jboss.logging.Logger;

/**
 * Login component. The page containing it must implement the ILogin
 * interface.
 */
public abstract class Login extends BaseComponent implements
        PageBeginRenderListener
{
    private final static Logger log = Logger.getLogger(Login.class);

    /**
     * Page attribute holding the flash message shown after login. When it is unset, the localized
     * default-login-msg text is used.
     */
    private static String LOGIN_MESSAGE_ATTRIBUTE = "system_loginMessage";

    /**
     * Request parameter read in pageBeginRender. Only a value that Boolean.parseBoolean reads as
     * true, such as true or TRUE, shows the disconnected message.
     */
    public final static String DISCONNECTED_PARAMETER = "disconnected";

    // --------------------------------------------------------------------
    // Abstract methods
    // --------------------------------------------------------------------

    @Persist("session")
    public abstract String getUsername();
    public abstract void setUsername(String pUsername);

    public abstract String getPassword();
    public abstract void setPassword(String pPassword);

    public abstract void setErrorMessage(String pErrorMessage);

    public abstract void setShowError(boolean pShowError);

    // --------------------------------------------------------------------
    // PageBeginRenderListener methods
    // --------------------------------------------------------------------

    @Override
    public void pageBeginRender(PageEvent event)
    {
        // The checks run only on a real render, not while Tapestry rewinds a form submission.
        if (event.getRequestCycle().isRewinding())
        {
            return;
        }
        // attemptLogin and returnFromYouWere cast the page to WebviewPage and ILogin. A wrong page
        // type therefore fails here at render time with an explicit message.
        if (!(getPage() instanceof ILogin))
        {
            String msg = "The Login component is not placed in a page " +
                "that implements the ILogin interface.";
            log.error(msg);
            throw new ApplicationRuntimeException(msg);
        }
        // Check if we were disconnected
        String disconnected = event.getRequestCycle().getParameter(DISCONNECTED_PARAMETER);
        if (!StringUtil.isBlank(disconnected) && Boolean.parseBoolean(disconnected))
        {
            setShowError(true);
            setErrorMessage(getMessages().getMessage("disconnected"));
        }
    }

    // --------------------------------------------------------------------
    // Methods
    // --------------------------------------------------------------------

    /**
     * Activated by button, form submit or <enter>
     */
    public void attemptLogin(IRequestCycle cycle)
    {
        // The username is checked first, so when both fields are blank only the missing-username
        // message is shown.
        if (StringUtil.isBlank(getUsername()))
        {
            setErrorMessage(getMessages().getMessage("error-username-misses"));
            setShowError(true);
        }
        else if (StringUtil.isBlank(getPassword()))
        {
            setErrorMessage(getMessages().getMessage("error-password-misses"));
            setShowError(true);
        }
        else
        {
            try
            {
                WebviewPage webviewPage = (WebviewPage)getPage();
                WebVisitor.getWebVisitor(cycle).authenticate(getUsername(),
                        getPassword(), cycle, webviewPage);
                // If login is succesfull
                webviewPage = (WebviewPage)getPage();
                // On success, the flash message comes from the page attribute, or from the
                // localized default-login-msg when the attribute is unset.
                webviewPage.setFlashMessage((String)webviewPage.getAttribute(
                        LOGIN_MESSAGE_ATTRIBUTE,
                        getMessages().getMessage("default-login-msg")));
            }
            catch (RemoteException e)
            {
                log.debug("Error : " + e.getMessage(), e);
                setShowError(true);
                setErrorMessage(getMessages().getMessage("error-cannot-connect-host"));
            }
            catch (UndeclaredThrowableException e)
            {
                // An UndeclaredThrowableException wraps a checked exception thrown through a
                // proxy. It gets a fixed, non-localized message and, unlike the denial cases,
                // keeps the entered password.
                setShowError(true);
                log.error("Undeclared exception when authenticating.", e.getUndeclaredThrowable() != null ? e.getUndeclaredThrowable() : e);
                setErrorMessage("Undeclared Exception");
            }
            catch (LoginDeniedException e)
            {
                setShowError(true);
                setPassword("");    // remove potentially wrong pwd from UI
                setErrorMessage(this.getMessages().getMessage("error-invalid-username-password"));
            }
            catch (WebviewDeniedException e)
            {
                setShowError(true);
                setPassword("");    // remove potentially wrong pwd from UI
                setErrorMessage(getMessages().getMessage("error-no-access"));
            }
            catch (Exception e)
            {
                // Any other failure is logged with its stack trace and shown with a fixed,
                // non-localized message.
                setShowError(true);
                setPassword("");    // remove potentially wrong pwd from UI
                log.error("Exception uncaught when authenticating.", e);
                setErrorMessage("Exception uncaught when authenticating.");
            }
            // The authentication state is read from the visitor after the try block. The redirect
            // therefore depends only on whether the visitor is authenticated, whichever catch
            // branch ran.
            boolean isAuthenticated = WebVisitor.getWebVisitor(cycle).isAuthenticated();
            if (isAuthenticated)
            {  // if user is authenticated
                returnFromYouWere(cycle);
            }
        }
    }

    /**
     * Redirects to the page stored in the login callback, or to the webview
     * home page if there is none.
     * @param cycle
     */
    private void returnFromYouWere(IRequestCycle cycle)
    {
        ICallback callback = ((ILogin) getPage()).getCallback();
        // With no stored callback the user is redirected to the webview home page.
        if (callback == null)
        {
            // activate home page !
            cycle.sendRedirect(WebviewHelper.getWebviewUrl(this));
        }
        else
        {
            // The callback is cast to RedirectCallback. Its URL is rewritten through the webview
            // folder proxy and stripped of any flash-message parameter before the redirect.
            RedirectCallback c = (RedirectCallback)callback;
            String url = c.getURL().toExternalForm();
            String wvFolder = WebviewHelper.getWebviewFolder(this);
            url = WebviewHelper.getProxyUrl(wvFolder, cycle, url);
            url = Util.removeFlashMessageParameter(url);
            cycle.sendRedirect(url);
        }
    }
}
