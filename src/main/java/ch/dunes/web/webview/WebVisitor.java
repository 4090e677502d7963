package ch.dunes.web.webview;

import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.client.VSOFactoryWebClient;
import ch.dunes.model.util.invokers.LdapCenterInvoker;
import ch.dunes.model.webview.WebView;
import ch.dunes.stats.CallTracer;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringUtil;
import ch.dunes.util.UserToken;
import ch.dunes.vso.web.AutoLoginParametersNotDefinedException;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.vso.web.LoginDeniedException;
import ch.dunes.vso.web.WebviewDeniedException;
import ch.dunes.vso.web.webform.Webform;
import ch.dunes.web.Browser;
import ch.dunes.web.webview.notifications.WebviewFactoryClientListener;

import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.IRequestCycle;
import org.jboss.logging.Logger;

/**
 * Per-session visitor state, looked up under the application state key "vso-visitor". It holds the
 * login identity, a user factory opened on demand, the per-visitor webview cache and a pool of
 * webforms keyed by UUID.
 */
public class WebVisitor extends WebApplicationVisitorImpl implements Serializable {

	public static final Logger log = Logger.getLogger(WebVisitor.class);

	/**
	 * WebVisitor S/N
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Visitor creation Calendar
	 */
	private Calendar creation = Calendar.getInstance();

	/**
	 * User login Calendar
	 */
	private Calendar loginCreation;

	/**
	 * Username
	 */
	private String username;

	/**
	 * LDAP user entry
	 */
	private String ldapUserDN;

	private UserToken userToken;

	/**
	 * User authenticated flag(true after logging succesfully)
	 */
	private boolean isAuthenticated;

	/**
	 * Indicates if the user was autologged when logging into the webapp
	 */
	private boolean isAutoLogged;

	/**
	 * Transient, so it is null after the session is deserialized; getUserFactory then connects
	 * again on its next call.
	 */
	private transient VSOFactoryClient userFactory;

	/**
	 * Collection of {@link Webform}. The attribute webforms is fill by method
	 * {@link #saveWebform(Webform webform)} and read by method
	 * {@link #getWebform(String)}.
	 */
	private Hashtable<String, Webform> webforms;

	private Map<String, Map<String, Object>> filledWorkflows;

	private WebviewFactoryClientListener webviewFactoryClientListener;

	/**
	 * Browser used by the visitor
	 */
	private Browser browser;

	private String getHostname() {
		return getWebApplication().getVsoServerHostname();
	}

	/**
	 * return the {@link WebVisitor} associated to the current visitor
	 * 
	 * @param cycle
	 *            current {@link IRequestCycle}
	 * @return the {@link WebVisitor}
	 */
	public static WebVisitor getWebVisitor(IRequestCycle cycle) {
		return (WebVisitor) cycle.getInfrastructure().getApplicationStateManager().get("vso-visitor");
	}

	private WebApplication getWebApplication() {
		return WebApplication.getWebApplication();
	}

	/**
	 * Creates the {@link WebVisitor}
	 */
	public WebVisitor() {
		// Starts in the logged-out state, which also makes sure the webform pool is never null.
		reinitialize();
	}

	private boolean areAttributesSharedForWebview(String wvFolder) {
		return getWebApplication().areAttributesShared(wvFolder);
	}

	/**
	 * Caches nothing when the folder's attributes are shared at application level, when the folder
	 * is null or contains ':', or when it is already cached. A failed lookup caches nothing, so
	 * the next call tries again.
	 */
	@Override
	public void fillWebviewCached(String wvFolder) {
		// if the folder is shared, do nothing
		if (areAttributesSharedForWebview(wvFolder)) {
			return;
		}

		if (wvFolder == null || wvFolder.indexOf(":") > -1) {
			return;
		}

		if (webviews == null) {
			webviews = new HashMap<String, WebviewCached>();
		}
		if (webviews.containsKey(wvFolder)) {
			return;
		}
		WebView webview = null;
		try {
			webview = WebviewHelper.getWebView(wvFolder, getFactory());
		} catch (FactoryException e) {
			log.error("Error when getting webview " + wvFolder, e);
		}
		if (webview == null) {
			log.debug("No webview for url folder: " + wvFolder);
			return;
		}
		webviews.put(wvFolder, new WebviewCached(webview));
	}

	/**
	 * Reinitialize the {@link WebVisitor}
	 */
	private void reinitialize() {
		// Returns to the logged-out state: closes the factory and drops cached webviews, workflows
		// and webforms. Used by the constructor and by logout.
		isAuthenticated = false;
		isAutoLogged = false;
		resetAllWebViewsCached();
		resetAllPartialMap();
		closeUserFactory();
		loginCreation = null;
		username = null;
		ldapUserDN = null;
		userToken = null;
		filledWorkflows = null;
		browser = null;
		webforms = new Hashtable<String, Webform>();
	}

	/**
	 * return the factory associated to the current {@link WebVisitor}.
	 * 
	 * @return the factory
	 */
	public VSOFactoryClient getUserFactory() throws FactoryException {
		// The factory is opened once per login and then reused. Returns null, not an exception,
		// when the user is not authenticated.
		if (isAuthenticated) {
			if (userFactory == null) {
				// This is a connection Web not a webview. It should not be
				// shared
				userFactory = new VSOFactoryWebClient(false, WebviewConstants.isCacheDisabled());
				try {
					// getUserToken only returns the token because isAuthenticated is already true
					// at this point.
					userFactory.connectInternal(getHostname(), getUserToken());
				} catch (RemoteException e) {
					log.warn("RemoteException catched", e);
					closeUserFactory();
					// Only the exception class name is passed on; the cause is only in the log.
					throw new FactoryException("RemoteException");
				} catch (LoginException e) {
					log.warn("LoginException catched", e);
					closeUserFactory();
					throw new FactoryException("LoginException");
				} catch (DunesServerException e) {
					log.warn("DunesServerException catched", e);
					closeUserFactory();
					throw new FactoryException("DunesServerException");
				}
				// Runs only when a new factory is created, because register also replaces
				// filledWorkflows with an empty map.
				register();
			}
			return userFactory;
		}
		log.warn("Try to get the user factory whereas the user is not authenticated.");
		return null;
	}

	@Override
	public VSOFactoryClient getFactory() throws FactoryException {
		return getUserFactory();
	}

	/**
	 * Close the factory associated to the current {@link WebVisitor}.
	 */
	public void closeUserFactory() {
		// Disconnect errors are logged and swallowed. The field is cleared either way, so the next
		// getUserFactory opens a new connection.
		if (userFactory != null) {
			try {
				logDebug("Disconnect factory.");
				userFactory.disconnect();
			} catch (Exception e) {
				logError("Error when closing factory", e);
			}
			userFactory = null;
		}
	}

	/**
	 * Callers must set username first, because it is read from the field. isAuthenticated must be
	 * true before getFactory, or getUserFactory returns null. A denied webview logs out fully. A
	 * factory failure only resets the flag and reports LoginDeniedException.
	 */
	private void authenticate(IRequestCycle cycle, String webviewFolder, String password) throws RemoteException, LoginDeniedException,
			WebviewDeniedException {
		// Try LDAP authentication.
		CallTracer.CallWatcher w = WebApplication.getWebApplication().beginNewWatcher("WebVisitor.authenticate");
		try {
			LdapCenterInvoker ldap = new LdapCenterInvoker();

			// The token is stored even if the login fails; getUserToken hides it while
			// isAuthenticated is false.
			this.userToken = new UserToken(username, password);
			LdapUser ldapUser = ldap.loginUser(this.userToken);

			if (ldapUser == null) {
				log.debug("User (" + username + ") cannot be found");
				w.end();
				throw new LoginDeniedException();
			}
			this.ldapUserDN = ldapUser.getDistinguishedName();
			if (log.isDebugEnabled()) {
				logDebug("Authenticated successfully");
			}
			// Set before getFactory below, which needs it to build the factory.
			this.isAuthenticated = true;
		} catch (UndeclaredThrowableException e) {
			log.debug("Error while authenticating user", e);
			w.end();
			throw e;
		} catch (Exception e) {
			log.debug("Error while authenticating user", e);
			w.end();
			throw new LoginDeniedException(e);
		}

		loginCreation = Calendar.getInstance();

		// Get the user factory to build the security scheme
		try {
			// Connecting here makes a connection failure deny the login instead of surfacing
			// later.
			getFactory();
			// Access is checked only when a webview folder is given; a blank folder skips the
			// check.
			if (!StringUtil.isBlank(webviewFolder)) {
				if (!WebviewHelper.hasAcceesForWebview(this, webviewFolder)) {
					logout();
					w.end();
					throw new WebviewDeniedException();
				}
			}
		} catch (FactoryException e) {
			// The user should not be logged
			this.isAuthenticated = false;
			log.error("Error when getting factory");
			w.end();
			throw new LoginDeniedException();
		}

		if (log.isDebugEnabled()) {
			log.debug("User successfully authenticated: " + getUsername());
		}
		w.end();
	}

	/**
	 * controller attemts to authenticate the user associated to the current
	 * {@link WebVisitor}.
	 * 
	 * @param username
	 * @param password
	 * @throws LoginDeniedException
	 *             if the login is denied.
	 */
	public void authenticate(String username, String password, IRequestCycle cycle, WebviewPage webviewPage) throws RemoteException,
			LoginDeniedException, WebviewDeniedException {
		// Must be set before the private authenticate, which reads the field.
		this.username = username;

		String wvFolder = WebviewHelper.getWebviewFolder(webviewPage);

		authenticate(cycle, wvFolder, password);
	}

	/**
	 * authenticate a user using WebApplication settings(autologging).
	 * 
	 * @throws LoginDeniedException
	 *             if authentication fails
	 * @throws AutoLoginParametersNotDefinedException
	 *             if autologin parameters are not defined.
	 */
	public void autoAuthenticate(IRequestCycle cycle, WebviewPage webviewPage) throws RemoteException, LoginDeniedException,
			AutoLoginParametersNotDefinedException, WebviewDeniedException {
		// The current session is cleared first, so a failed auto-login leaves the visitor logged
		// out.
		if (isAuthenticated())
			logout();

		// Look for auto-login information
		WebApplication application = getWebApplication();
		this.username = application.getAutologinUser();
		String password = application.getAutologinPassword();

		// Null and empty values are both treated as not configured.
		if (username == null || password == null || username.length() == 0 || password.length() == 0)
			throw new AutoLoginParametersNotDefinedException();

		authenticate(username, password, cycle, webviewPage);

		// Set only after authenticate returned without an exception.
		isAutoLogged = true;
	}

	/**
	 * returns <i>true</i> if the user is authenticated
	 * 
	 * @return
	 */
	public boolean isAuthenticated() {
		return isAuthenticated;
	}

	/**
	 * Returns the flag which indicates if the user is autologged.
	 * 
	 * @return <i>true</i> if the user is autologged
	 */
	public boolean isAutoLogged() {
		return isAutoLogged;
	}

	/**
	 * logout the current user
	 */
	public void logout() {
		// Kept before reinitialize clears it, for the log line.
		String u = username;
		reinitialize();
		if (log.isDebugEnabled()) {
			log.debug("Successfully logged out " + u);
		}
	}

	/**
	 * save the webform into the stack. The webform cannot already exist in the
	 * stack
	 * 
	 * @param webform
	 *            the webform
	 */
	public void saveWebform(Webform webform) {
		// A UUID can only be saved once; use updateWebform to replace an entry.
		if (webforms.containsKey(webform.getUuid())) {
			String msg = "Error in saveWebform(): the webform already exists.";
			log.error(msg);
			throw new ApplicationRuntimeException(msg);
		}
		webforms.put(webform.getUuid(), webform);
	}

	/**
	 * update the webform in the stack. The webform must already exist in the
	 * stack.
	 * 
	 * @param webform
	 *            the webform to update
	 */
	public void updateWebform(Webform webform) {
		if (!webforms.containsKey(webform.getUuid())) {
			String msg = "Error in updateWebform(): the webform cannot be found in the webforms session pool.";
			log.error(msg);
			throw new ApplicationRuntimeException(msg);
		}
		webforms.put(webform.getUuid(), webform);
	}

	/**
	 * returns the webform with the given uuid. The webform must already exist
	 * in the stack.
	 * 
	 * @param uuid
	 *            the webform uuid
	 */
	public Webform getWebform(String uuid) {
		if (!webforms.containsKey(uuid)) {
			String msg = "Error in getWebform(): the webform doesn't exist in the webforms session pool. (uuid: " + uuid + ")";
			log.error(msg);
			throw new ApplicationRuntimeException(msg);
		}
		return webforms.get(uuid);
	}

	/**
	 * delete the webform with the given uuid from the stack
	 * 
	 * @param uuid
	 *            the webform to delete
	 */
	public void deleteWebform(String uuid) {
		// Unlike get and update, an unknown UUID is only logged, not thrown.
		if (!webforms.containsKey(uuid)) {
			String msg = "Error in deleteWebform(): the webform cannot be found in the webforms session pool.";
			log.error(msg);
			return;
		}
		webforms.remove(uuid);
	}

	/**
	 * return the ldap user DN. The user must be authentied.
	 * 
	 * @return the ldap user DN
	 */
	public String getLdapUserDN() {
		if (isAuthenticated) {
			return ldapUserDN;
		}
		return null;
	}

	/**
	 * return the ldap user. The user must be authentied.
	 * 
	 * @return the ldap user
	 */
	public LdapUser getLdapUser() {
		if (!isAuthenticated) {
			return null;
		}
		LdapCenterInvoker ldapInvoker = new LdapCenterInvoker();
		try {
			// Queries LDAP again on every call. Any failure gives null.
			return (LdapUser) (Object) ldapInvoker.getLdapElement(getLdapUserDN());
		} catch (Exception e) {
			log.warn("getLdapUser() --> Unable to get user DN '" + getLdapUserDN() + "'");
			return null;
		}
	}

	public UserToken getUserToken() {
		if (isAuthenticated) {
			return userToken;
		}
		return null;
	}

	/**
	 * Changes the token without touching isAuthenticated.
	 */
	public void setUserToken_(UserToken userToken) {
		this.userToken = userToken;
	}

	/**
	 * return the username
	 * 
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * returns the {@link WebVisitor} creation {@link Calendar}.
	 * 
	 * @return the session creation {@link Calendar}
	 */
	public Calendar getSessionCreation() {
		return creation;
	}

	/**
	 * returns the last user login {@link Calendar}.
	 * 
	 * @return the login {@link Calendar}
	 */
	public Calendar getLoginCreation() {
		return loginCreation;
	}

	private void register() {
		// Removes the previous listener first, so at most one listener from this visitor stays
		// added.
		unregister();
		if (log.isDebugEnabled()) {
			logDebug("Registering WebviewFactoryClientListener");
		}
		webviewFactoryClientListener = new WebviewFactoryClientListener(this);
		userFactory.addPolicyFactoryClientListener(webviewFactoryClientListener);
		filledWorkflows = new Hashtable<String, Map<String, Object>>();
	}

	private void unregister() {
		if (webviewFactoryClientListener == null) {
			return;
		}
		if (log.isDebugEnabled()) {
			logDebug("Unregistering WebviewFactoryClientListener");
		}
		userFactory.removePolicyFactoryClientListener(webviewFactoryClientListener);
	}

	public Map<String, Map<String, Object>> getFilledWorkflows() {
		return filledWorkflows;
	}

	private void logDebug(String text) {
		log.debug("WEB - " + getUsername() + " - " + text);
	}

	@SuppressWarnings("unused")
	private void logWarn(String text) {
		log.warn("WEB - " + getUsername() + " - " + text);
	}

	private void logError(String text, Throwable e) {
		log.error("WEB - " + getUsername() + " - " + text, e);
	}

	/**
	 * Return the browser used by the visitor. Can be null if it cannot be
	 * detected.
	 * 
	 * @return the browser
	 */
	public Browser getBrowser() {
		return browser;
	}

	public void setBrowser(Browser browser) {
		this.browser = browser;
	}

	@Override
	public Object getAttribute(String wvFolder, String attributeName) {
		// Folders with shared attributes are served by the application; all others by this
		// visitor's own cache.
		if (areAttributesSharedForWebview(wvFolder)) {
			return getWebApplication().getAttribute(wvFolder, attributeName);
		} else {
			return super.getAttribute(wvFolder, attributeName);
		}
	}

	@Override
	public HashMap<String, Object> getAttributes(String wvFolder) {
		if (areAttributesSharedForWebview(wvFolder)) {
			return getWebApplication().getAttributes(wvFolder);
		} else {
			return super.getAttributes(wvFolder);
		}
	}

	@Override
	public WebView getWebView(String wvFolder) {
		if (areAttributesSharedForWebview(wvFolder)) {
			return getWebApplication().getWebView(wvFolder);
		} else {
			return super.getWebView(wvFolder);
		}
	}

	@Override
	public WebviewCached getWebViewCached(String wvFolder) {
		if (areAttributesSharedForWebview(wvFolder)) {
			return getWebApplication().getWebViewCached(wvFolder);
		} else {
			return super.getWebViewCached(wvFolder);
		}
	}

	@Override
	public boolean hasAttribute(String wvFolder, String attributeName) {
		if (areAttributesSharedForWebview(wvFolder)) {
			return getWebApplication().hasAttribute(wvFolder, attributeName);
		} else {
			return super.hasAttribute(wvFolder, attributeName);
		}
	}

	@Override
	public void resetWebViewCached(String wvFolder) {
		// A shared cache is never reset from a single visitor.
		if (!areAttributesSharedForWebview(wvFolder)) {
			super.resetWebViewCached(wvFolder);
		}
	}

}
