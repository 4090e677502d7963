/*
 * Base Tapestry page for webview pages. On each request, pageValidate first loads flash
 * notifications from request parameters and sets no-cache headers. It then handles the logout and
 * autologin parameters and lets special pages through. Authenticated visitors only get
 * checkWebview; otherwise it tries username and password parameters, then redirects to the login
 * page or sends a 401. Webview data and attributes come from the application-wide store for
 * anonymous visitors and from the visitor's own store once authenticated, keyed by the folder
 * WebviewHelper derives from the page. The other methods are helpers for translated parameters,
 * URLs, redirects, actions and Dojo assets.
 */
package ch.dunes.web.webview;

import ch.dunes.model.webview.WebView;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.web.AutoLoginParametersNotDefinedException;
import ch.dunes.vso.web.LoginDeniedException;
import ch.dunes.vso.web.RedirectCallback;
import ch.dunes.vso.web.Util;
import ch.dunes.web.webview.pages.Message;
import ch.dunes.vso.web.WebviewDeniedException;
import ch.dunes.web.Browser;
import ch.dunes.web.webview.components.PageBehavior;
import ch.dunes.web.webview.pages.Login;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IPage;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.annotations.InjectObject;
import org.apache.tapestry.asset.ExternalAsset;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;
import org.apache.tapestry.html.BasePage;
import org.apache.tapestry.web.WebResponse;
import org.jboss.logging.Logger;

/**
 * Manage the current Page in the Webview.
 */
@SuppressWarnings({ "unchecked", "static-access" })
public abstract class WebviewPage extends BasePage implements
		PageValidateListener {
	private static final Logger log = Logger.getLogger(WebviewPage.class);

	public static String DEFAULT_FLASH_TYPE = "notice";
	/**
	 * Used when success message.
	 */
	public static String LOGIN_MESSAGE_ATTRIBUTE = "system_loginMessage";
	public static String DEFAULT_LOGIN_MESSAGE = "Login Successful.";

	// Tapestry injects the servlet request of the current cycle through this abstract getter,
	// which is why the page class is abstract.
	@InjectObject("service:tapestry.globals.HttpServletRequest")
	public abstract HttpServletRequest getRequest();

	public abstract String getPageTitle();

	// Looked up from the request cycle on every call rather than held by the page.
	public WebApplication getWebApplication() {
		return WebApplication.getWebApplication(getRequestCycle());
	}

	// Get Visitor Context
	public WebVisitor getWebVisitor() {
		return WebVisitor.getWebVisitor(getRequestCycle());
	}

	public String objectToJson(Object iObj) {
		return WebviewHelper.objectToJson(iObj);
	}

	public String objectToParam(Object iObj) {
		return WebviewHelper.objectToParam(iObj);
	}

	/**
	 * Message displayed in the page.
	 */
	public abstract String getFlashMessage();

	public abstract void setFlashMessage(String message);

	/**
	 * Type of the message. notice/warn/error
	 */
	public abstract String getFlashType();

	public abstract void setFlashType(String message);

	public String getUsername() {
		return getWebVisitor().getUsername();
	}

	public User getUser() {
		// Each call builds a new User wrapping the visitor's LDAP user and this page.
		return new User(getWebVisitor().getLdapUser(),this);
	}

	/**
	 * Check if the current pages corresponds to the page name given in parameters.
	 * 
	 * @param pagename
	 */
	public boolean isCurrentPage(String pagename) {
		// Case-sensitive comparison, unlike the special-page checks in pageValidate, which ignore
		// case.
		return getPageName().equals(pagename);
	}

	/**
	 * Cached webview define in InMem
	 */
	public abstract WebviewCached getWebViewCachedInMem();

	public abstract void setWebViewCachedInMem(WebviewCached webviewCached);

	// Anonymous visitors always get the application's webview for the folder. Authenticated
	// visitors get the copy held in the page property, or else the visitor's per-folder cache
	// entry, which is then stored in that property so later calls skip the visitor. A null result
	// means the visitor has no entry for the folder, which checkWebview treats as no access.
	public WebView getWebview() {
		String wvFolder;
		if (!getWebVisitor().isAuthenticated()) {
			wvFolder = WebviewHelper.getWebviewFolder(this);
			return getWebApplication().getWebView(wvFolder);
		}
		if (this.getWebViewCachedInMem() != null) {
			return this.getWebViewCachedInMem().getWebView();
		} else {
			wvFolder = WebviewHelper.getWebviewFolder(this);
			WebviewCached webviewCached = getWebVisitor().getWebViewCached(
					wvFolder);
			// Nothing is stored on a miss, so the next call asks the visitor again.
			if (webviewCached == null) {
				return null;
			}
			this.setWebViewCachedInMem(webviewCached);
			return webviewCached.getWebView();
		}

	}

	/**
	 * Return the key-value dictionnary used to store attributes.
	 * 
	 * @return an hashmap.
	 */
	public HashMap getAttributes() {
		// Anonymous visitors share the application-level map for the folder, while authenticated
		// visitors use a map held by their own visitor.
		String webviewFolder = WebviewHelper.getWebviewFolder(this);
		if (!getWebVisitor().isAuthenticated()) {
			return getWebApplication().getAttributes(webviewFolder);
		} else {
			return getWebVisitor().getAttributes(webviewFolder);
		}
	}

	// Get Attribute
	public Object getAttribute(String name) {
		return WebviewHelper.getAttribute(name, this.getRequestCycle(),
				WebviewHelper.getWebviewFolder(this));
	}

	public Object getAttribute(String name, Object defaultvalue) {
		// hasAttribute is checked first, so an attribute stored with a null value returns null
		// rather than the default.
		if (hasAttribute(name)) {
			return getAttribute(name);
		} else {
			return defaultvalue;
		}
	}

	/**
	 * Check if specified attribute is stored.
	 * 
	 * @param name
	 *            name of the attribute
	 */
	public boolean hasAttribute(String name) {
		return WebviewHelper.hasAttribute(name, this.getRequestCycle(),
				WebviewHelper.getWebviewFolder(this));
	}

	public String getPageUrl() {
		return WebviewHelper.getPageUrl(this, false);
	}

	/**
	 * Return url for the current page. Same value than pageurl but without query string.
	 * 
	 * @return String
	 */
	public String getUrl() {
		// getRequestURL carries no query string, which is what separates this from
		// getPageUrlWithQuerryString.
		String url= getRequest().getRequestURL().toString();
		String wvFolder = WebviewHelper.getWebviewFolder(this);
		url = WebviewHelper.getProxyUrl(wvFolder,this.getRequestCycle(),url);
		return url;
	}

	public String getPageUrlWithQuerryString() {
		return WebviewHelper.getPageUrl(this, true);
	}

	public String getWebviewUrl() {
		return WebviewHelper.getWebviewUrl(this);
	}

	/**
	 * Retrieve the absolute url from relative url.
	 * 
	 * @param RelativeUrl
	 */
	public String getAbsoluteUrl(String RelativeUrl) {
		return WebviewHelper.getAbsoluteUrl(RelativeUrl, this);
	}

	// Redirect
	public void Redirect(String url, boolean urlEncoded) {
		// The url is decoded only when the caller says it is encoded. It is then resolved through
		// getAbsoluteUrl, so relative targets work.
		String urlDecoded = null;
		if (urlEncoded) {
			urlDecoded = Util.DecodeUrl(url);
		} else {
			urlDecoded = url;
		}
		getRequestCycle().sendRedirect(getAbsoluteUrl(urlDecoded));
	}

	@Deprecated
	public void logout() {
		// A bare ?logout gives an empty parameter value, one of the forms pageValidate accepts as
		// a logout request.
		String url = getWebviewUrl() + "?logout";
		getRequestCycle().sendRedirect(url);
	}

	/**
	 * Check the access to the Webview, its version and whether it's published.
	 */
	private void checkWebview() {
		// check wv access
		if (getWebview() == null) {
			// When the visitor gets no webview, the check passes silently if the page has no
			// folder or the application has no such webview. Access denied is reported only when
			// the webview exists but this visitor cannot see it.
			String wvFolder = WebviewHelper.getWebviewFolder(this);
			if (wvFolder==null){
				return;
			}
			if (WebApplication.getWebApplication().getWebViewCached(wvFolder)==null){
				return;
			}
			logDebug("has no access to the webview " + wvFolder);
			Message.throwMessage("Webview access denied",
					"You are not allowed to access this webview.",
					this.getRequestCycle(), wvFolder);
		}
		// check webview Version
		if (getWebview().webViewVersion < 1) {
			// A webViewVersion below 1 means the webview is not declared compatible, and the
			// exception stops the page.
			throw new ApplicationRuntimeException("The webview '"
					+ getWebview().getName()
					+ "' is not set as compatible with version 3.1.");
		}

		// Published or not as the application's copy says, the one the resource service reads:
		// the visitor's own copy misses a change its listener saw no earlier state of.
		WebView published = getWebApplication().getWebView(WebviewHelper.getWebviewFolder(this));
		if (published != null && !WebviewHelper.isWebviewPublished(published, WebviewHelper.getResourcesConnector())) {
			throw new ApplicationRuntimeException("The webview '"
					+ published.getName() + "' is not published.");
		}

	}

	/**
	 * Tapestry method: Check if the current page can be accessed by an authenticated user.
	 */
	public void pageValidate(PageEvent pageevent) {
		// Called by Tapestry before rendering; the default path redirects unauthenticated visitors
		// to the login page.
		pageValidate(pageevent, true);
	}

	/**
	 * Check if the current page can be accessed by an authenticated user.
	 * 
	 * @param event
	 * @param redirectToLoginPage
	 *            If true, then redirect to login page, else send an authentication error. A PageBehavior component
	 *            of the page can override this value.
	 */

	public void pageValidate(PageEvent event, boolean redirectToLoginPage) {
		//restore default values for flash notifications
		this.defineFlash();
		// The order matters. Flash values are read first, then cache headers are set and the
		// cache-discard flag is handled. Next come the logout and autologin parameters, then the
		// special pages, then authenticated visitors, who only go through checkWebview. Everything
		// after that is the unauthenticated path, which ends in parameter login, a login redirect
		// or a 401.
		if (log.isDebugEnabled()) {
			log.debug("WEB - "+ getWebVisitor().getUsername()+ " - Page request:  "+ getPageUrlWithQuerryString());
		}	
		// Never cache the web page. Enhance security.
		WebResponse res = event.getRequestCycle().getInfrastructure()
				.getResponse();
		// The three headers together keep HTTP/1.0 and HTTP/1.1 clients and proxies from caching
		// the page.
		res.setHeader("Pragma", "no-cache");
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Expires", "-1");

		WebApplication app = getWebApplication();

		// The flag is cleared before the reset, so only one request triggers it. resetService
		// reinitializes the application and redirects, and the exception stops rendering this
		// page.
		if (app.isDiscardTapestryCache()) {
			app.setDiscardTapestryCache(false);
			resetService();
			throw new ApplicationRuntimeException(
					"Reseting of the tapestry cache. Please reload this page.");
		}

		// check logout on page
		WebVisitor visitor = getWebVisitor();
		// For an authenticated visitor, a logout value that is empty or "true" in any case
		// triggers the logout redirect. Other values such as logout=false are ignored, and
		// anonymous visitors are never logged out here.
		String logoutValue = getRequestCycle().getParameter("logout");
		if (visitor.isAuthenticated() && logoutValue != null) {
			// middleware should intercept logout requests
			if (logoutValue.length() == 0
					|| logoutValue.equalsIgnoreCase("true")) {
				log
						.warn("logout request intercepted from the page instead of the LogoutService");
				logout();
			}
		}

		// check autologon parameter
		String autologinValue = getRequestCycle().getParameter("autologin");
		// autologin follows the same rule: empty or "true" activates it. Visitors already
		// auto-logged skip authentication. Either way the method returns after checkWebview,
		// skipping the special-page and login checks below. Each failure type becomes an
		// ApplicationRuntimeException with its own message.
		if (autologinValue != null) {
			if (autologinValue.length() == 0
					|| autologinValue.equalsIgnoreCase("true")) {
				if (!visitor.isAutoLogged()) {
					try {
						log.debug("autologin command");
						visitor.autoAuthenticate(getRequestCycle(), this);
					} catch (RemoteException e) {
						String msg = "Autologin mode: Cannot connect to host.";
						log.error(msg, e);
						throw new ApplicationRuntimeException(msg);
					} catch (LoginDeniedException e) {
						String msg = "Autologin mode: Invalid username/password.";
						log.error(msg, e);
						throw new ApplicationRuntimeException(msg);
					} catch (WebviewDeniedException e) {
						String msg = "Autologin mode: User has not access to the webview.";
						log.error(msg, e);
						throw new ApplicationRuntimeException(msg);
					} catch (AutoLoginParametersNotDefinedException e) {
						String msg = "Autologin configuration not defined.";
						log.error(msg, e);
						throw new ApplicationRuntimeException(msg);
					}
				}
				// Check that webview is "started".
				this.checkWebview();
				return;
			}
		}

		// special pages
		if (getPageName().equalsIgnoreCase("configurator-webview-list")) {
			return;
		}

		// Besides the webview list above, these pages stay reachable without login or webview
		// checks: home, any page name ending in /login or /redirectToLogin, and names containing
		// the Dojo resource path. This keeps the login redirect below from sending a visitor to a
		// page that would redirect again.
		if (getPageName().equalsIgnoreCase("home")) {
			return;
		}
		if (getPageName().endsWith("/login")) {
			return;
		}
		if (getPageName().endsWith("/redirectToLogin")) {
			return;
		}
		if (getPageName().indexOf("system/resources/js/dojo") > -1) {
			return;
		}

		// Authenticated visitors only need webview access and never reach the login logic below.
		if (visitor.isAuthenticated()) {
			// check if the user can access the webview
			this.checkWebview();
			return;
		}

		// authenticate with the username and password parameters
		String username = getRequest().getParameter("username");
		// Credentials in the username and password parameters are tried only when both are
		// non-blank. On success the request proceeds; failures are only logged, so control falls
		// through to the redirect or 401 below.
		if (!StringUtil.isBlank(username)) {
			String password = getRequest().getParameter("password");
			if (!StringUtil.isBlank(password)) {
				try {
					getWebVisitor().authenticate(username, password,
							getRequestCycle(), this);
					if (getWebVisitor().isAuthenticated()) {
						logDebug("Authenticated by parameters");
						this.checkWebview();
						return;
					}
				} catch (RemoteException e) {
					log.error("RemoteException when login by parameter.");
				} catch (LoginDeniedException e) {
					log.info("LoginDeniedException when login by parameter: "
							+ username);
				} catch (WebviewDeniedException e) {
					log.info("WebviewDeniedException when login by parameter: "
							+ username);
				}
			}
		}

		// the page is not accessible for the user.
		String wvFolder = WebviewHelper.getWebviewFolder(this);
		// A page with an empty webview folder stays open to anonymous visitors.
		if (wvFolder.length() == 0) {
			return;
		}

		// the page is non accessible if it's a XMLHTTP request
		if (isAjaxRequest()) {
			// Ajax requests get the redirectToLogin partial of the same webview instead of a full
			// page. For example, folder sales gives sales/system/vmo/partials/redirectToLogin,
			// then qualified through the page's namespace.
			String pagename = wvFolder + "/system/vmo/partials/redirectToLogin";
			pagename = getNamespace().constructQualifiedName(pagename);
			IPage redirect = event.getRequestCycle().getPage(pagename);
			throw new PageRedirectException(redirect);
		}

		// check the page component to see if redirectToLoginPage is enabled or
		// disabled
		Map components = getComponents();
		// Only the first PageBehavior component found decides. "enabled" or "disabled", in any
		// case, overrides the argument, any other value keeps it, and the loop stops either way.
		// With several such components, which one counts depends on the map's iteration order.
		Iterator it = components.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			Object component = pairs.getValue();
			if (!(component instanceof PageBehavior)) {
				continue;
			}
			PageBehavior pb = (PageBehavior) component;
			if (pb.getRedirectToLoginPage().equalsIgnoreCase("enabled")) {
				redirectToLoginPage = true;
			} else if (pb.getRedirectToLoginPage().equalsIgnoreCase("disabled")) {
				redirectToLoginPage = false;
			}
			break;
		}
		// The Login page gets a RedirectCallback built from this request so it can return the user
		// afterwards. PageRedirectException makes Tapestry render the login page in place of this
		// one.
		if (redirectToLoginPage) {
			String pagename = wvFolder + "/login";
			pagename = getNamespace().constructQualifiedName(pagename);
			Login login = (Login) event.getRequestCycle().getPage(pagename);
			login.setCallback(new RedirectCallback(getRequest()));
			throw new PageRedirectException(login);
		}
		// Without a redirect, a 401 is sent and an exception still stops rendering. If sending the
		// error fails, the IOException is wrapped instead.
		try {
			event.getRequestCycle().getInfrastructure().getResponse()
					.sendError(HttpServletResponse.SC_UNAUTHORIZED, "You are not authenticated.");
			throw new ApplicationRuntimeException(
					"You are not authenticated.");
		} catch (IOException e) {
			log.error("Error when sending error code 401");
			throw new ApplicationRuntimeException(
					"Error when sending error code 401", e);
		}

	}
	
	// Copies the flashMessage and flashType request parameters, translated through getParameter,
	// into the page properties only when they are non-empty. Missing or empty ones leave the
	// properties unchanged. A NullPointerException while reading them is logged as being outside
	// the webview environment, and validation continues.
	private void defineFlash(){
		try{
			String flashMessage = (String) this.getParameter("flashMessage");		
			String flashType = (String) this.getParameter("flashType");	
			
			if (flashMessage!=null && flashMessage.length()>0){
				this.setFlashMessage(flashMessage);
			}
			
			if (flashType!=null && flashType.length()>0){
				this.setFlashType(flashType);
			}else{
				flashType=DEFAULT_FLASH_TYPE;
			}		
			
		}catch (NullPointerException e){
			log.error("Trying to access Webview when outside the environment");
		}		
		
		String tmp=getFlashMessage();
		if (tmp!=null){
			log.debug("Flash message: "+tmp);
		}			
	}

	public void pageBeginRender(PageEvent event) {
	}

	/**
	 * Get the value of the parameter, with its special variables translated.
	 * 
	 * @param parameterName
	 */
	public Object getParameter(String parameterName) {
		// A missing parameter reaches translateParameter as null.
		String paramValue = this.getRequestCycle().getParameter(parameterName);
		return WebviewHelper.translateParameter(paramValue, this);
	}

	/**
	 * Get the list of parameters. Return null if no parameter are found.
	 * 
	 * @param parameterName
	 */
	public Object[] getParameters(String parameterName) {
		// Unlike getParameter, a missing or empty parameter yields null rather than an empty
		// array. Each value is translated separately, keeping request order.
		String[] paramValues = this.getRequestCycle()
				.getParameters(parameterName);
		if (paramValues == null || paramValues.length == 0) {
			return null;
		}
		Object[] ret = new Object[paramValues.length];
		for (int i = 0; i < paramValues.length; i++) {
			ret[i] = WebviewHelper.translateParameter(paramValues[i], this);
		}
		return ret;
	}

	public Object[] translateParameters(List parametersValues) {
		return WebviewHelper.translateParameters(parametersValues, WebviewHelper
				.getWebviewFolder(this), this.getRequestCycle());
	}

	// Reset the Service
	private void resetService() {
		// Reinitializes the shared WebApplication, which affects every visitor, then redirects to
		// the webviewreset service under the context path, e.g. /ctx/app?service=webviewreset.
		log.info("Redirect to Reset Service");
		WebApplication.getWebApplication().reinitialize();
		log.info("WEB - WebApplication object reinitilized");
		String url = this.getBaseURL() + "/app?service=webviewreset";
		getRequestCycle().sendRedirect(url);
	}

	/**
	 * Returns the context path of the application.
	 * 
	 * @return String
	 */
	public String getBaseURL() {
		return getPage().getRequestCycle().getInfrastructure()
				.getContextPath();
	}

	public Object executeAction(String actionAttributeName,
			Object actionParameters) {
		// Normalizes the parameters: null stays null, an array is passed as is, a Collection
		// becomes its toArray, and any other object becomes a one-element array. For example, a
		// List of two values becomes Object[2].
		Object[] params = null;
		if (actionParameters != null) {
			if (actionParameters instanceof Object[]) {
				params = (Object[]) actionParameters;
			} else if (actionParameters instanceof Collection) {
				params = ((Collection) actionParameters).toArray();
			} else {
				params = new Object[] { actionParameters };
			}
		}
		return UtilWebviewComponent.executeAction(actionAttributeName, params,
				this);
	}

	public Object executeAction(String actionAttributeName) {
		return UtilWebviewComponent.executeAction(actionAttributeName, null,
				this);
	}

	private void logDebug(String text) {
		log.debug("WEB - " + getUsername() + " - " + text);
	}

	private void logWarn(String text) {
		log.warn("WEB - " + getUsername() + " - " + text);
	}

	private void logError(String text, Throwable e) {
		log.error("WEB - " + getUsername() + " - " + text, e);
	}

	public IAsset getDojoSource() {
		// Dojo is served from the webview's own resources under system/resources/js/dojo, the same
		// path pageValidate exempts from login.
		ExternalAsset asset = new ExternalAsset(this.getWebviewUrl()
				+ "/system/resources/js/dojo/dojo.js", this.getLocation());
		return asset;
	}

	public IAsset getDojoPath() {
		ExternalAsset asset = new ExternalAsset(this.getWebviewUrl()
				+ "/system/resources/js/dojo/", this.getLocation());
		return asset;
	}

	public boolean isAjaxRequest() {
		if (log.isDebugEnabled()) {
			log.debug("Accept: " + getRequest().getHeader("Accept"));
		}
		String accept = getRequest().getHeader("Accept");
		if (accept != null && accept.contains("text/javascript")
				&& accept.contains("application/xml")) {
			if (log.isDebugEnabled()) {
				log.debug("Request Type: XML_REQUEST");
			}
			return true;
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Request Type: HTTP_REQUEST");
			}
			return false;
		}
	}

	public boolean isHttpRequest() {
		return !isAjaxRequest();
	}

	// Get Browser Context
	public Browser getBrowser() {
		// The visitor's Browser is rebuilt from the User-Agent header whenever it is null, then
		// kept on the visitor for later calls.
		WebVisitor v = WebVisitor.getWebVisitor(this
				.getRequestCycle());
		// init the browser bean if it was dropped
		if (v.getBrowser() == null) {
			v.setBrowser(new Browser(getRequest()
					.getHeader("User-Agent")));
		}
		return v.getBrowser();
	}

	/**
	 * Add the parameter in the relative url.
	 * 
	 * @param url
	 * @param parameterName
	 * @param parameterValue
	 */
	public String addQueryParameter(String url, String parameterName,
			Object parameterValue) {
		return UtilWebviewComponent.addQueyParameter(url, parameterName,
				parameterValue);
	}

	/**
	 * Add the parameter in the relative url if the condition is true.
	 * 
	 * @param condition
	 * @param url
	 * @param parameterName
	 * @param parameterValue
	 */
	public String addQueryParameter(boolean condition, String url,
			String parameterName, Object parameterValue) {
		return UtilWebviewComponent.addQueyParameter(condition, url,
				parameterName, parameterValue);
	}

	/**
	 * This last 50ms. For test usage only.
	 */
	public String getStringForTest() {
		// If interrupted, the stack trace is printed and an error string is returned instead.
		try {
			Thread.sleep(50);
			return "It takes 50ms to display this string";
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return "Error when: It takes 50ms to display this string";
	}

	public String getTime() {
		// Formats the current instant in GMT using the deprecated Date.toGMTString.
		return Calendar.getInstance().getTime().toGMTString();
	}

}
