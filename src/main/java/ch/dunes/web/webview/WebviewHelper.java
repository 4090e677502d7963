package ch.dunes.web.webview;

import ch.dunes.model.ObjectToJson;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.webview.WebView;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.web.webview.engine.FileSystemResourcesConnector;
import ch.dunes.web.webview.engine.IResourcesConnector;
import ch.dunes.web.webview.engine.WebViewResourcesConnector;
import ch.dunes.web.webview.engine.WebviewResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.hivemind.Resource;
import org.apache.tapestry.IComponent;
import org.apache.tapestry.INamespace;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.ServiceEncoding;
import org.apache.tapestry.web.WebRequest;
import org.jboss.logging.Logger;

/**
 * Shared helpers of the webview engine: which webview a page or a request belongs to, the URLs
 * of the web application, of a webview and of a page, the webview's attributes and actions, the
 * resources connector in use, and the conversions of values for the pages.
 */
public class WebviewHelper {

	private static final Logger log = Logger.getLogger(WebviewHelper.class);

	/** Name of the default page specification, in the application's WEB-INF folder. */
	public static final String DEFAULT_PAGE_SPECIFICATION = "DefaultWebviewPage.page";

	/** Webview attribute that overrides the default action authorization strategy. */
	public static final String ACTION_AUTHORIZATION_ATTRIBUTE = "actionAuthorization";

	private static IResourcesConnector resourcesConnector;

	// ------------------------------------------------------------------ webview folder

	/**
	 * The webview folder of a page name: "shop/admin/Home" and "vmo:shop/Message" give "shop"; a
	 * name without folder is returned without its namespace prefix. Null gives null.
	 */
	public static String getWebviewFolder(String pageName) {
		if (pageName == null)
			return null;
		int colon = pageName.indexOf(':');
		if (colon > -1)
			pageName = pageName.substring(colon + 1);
		int slash = pageName.indexOf('/');
		if (slash > -1)
			return pageName.substring(0, slash);
		return pageName;
	}

	/**
	 * The webview folder of the component's page: from the page name when it holds a folder, else
	 * (library pages such as the choosers) from the "webview" or "webView" request parameter, else
	 * from the address (<folder>/app) or from the page the request names (a direct link's).
	 */
	public static String getWebviewFolder(IComponent component) {
		IPage page = component.getPage();
		String pageName = page.getPageName();
		if (pageName != null && pageName.indexOf('/') > -1)
			return getWebviewFolder(pageName);
		IRequestCycle cycle = page.getRequestCycle();
		if (cycle != null) {
			String wvFolder = cycle.getParameter("webview");
			if (wvFolder == null)
				wvFolder = cycle.getParameter("webView");
			if (wvFolder != null && wvFolder.length() > 0)
				return wvFolder;
			String path = cycle.getInfrastructure().getRequest().getActivationPath();
			if (path != null && path.indexOf('/', 1) > 0)
				return path.substring(1, path.indexOf('/', 1));
			String named = cycle.getParameter("page");
			if (named != null && named.indexOf('/') > -1)
				return getWebviewFolder(named);
		}
		return null;
	}

	// ------------------------------------------------------------------ URLs

	/**
	 * "scheme://host[:port]/context" of the request.
	 */
	public static String getWebAppUrl(IRequestCycle cycle) {
		WebRequest request = cycle.getInfrastructure().getRequest();
		String scheme = request.getScheme();
		int port = request.getServerPort();
		String url = scheme + "://" + request.getServerName();
		if (!(("http".equalsIgnoreCase(scheme) && port == 80) || ("https".equalsIgnoreCase(scheme) && port == 443)))
			url += ":" + port;
		return url + request.getContextPath();
	}

	/**
	 * The proxy URL that the webview's "proxyUrl" attribute gives, or null.
	 */
	public static String getProxyUrlAttributeValue(String wvFolder) {
		if (wvFolder == null)
			return null;
		WebApplication app = WebApplication.getWebApplication();
		if (app == null)
			return null;
		WebviewCached cached = app.getWebViewCached(wvFolder);
		return cached != null ? cached.getProxyUrl() : null;
	}

	/**
	 * The URL of the webview: its proxy URL if it has one, else the web application URL followed by
	 * the folder.
	 */
	public static String getWebviewUrl(IRequestCycle cycle, String wvFolder) {
		String proxyUrl = getProxyUrlAttributeValue(wvFolder);
		if (proxyUrl != null)
			return proxyUrl;
		return getWebAppUrl(cycle) + "/" + wvFolder;
	}

	public static String getWebviewUrl(IComponent component) {
		return getWebviewUrl(component.getPage().getRequestCycle(), getWebviewFolder(component));
	}

	/**
	 * Rewrites an URL of the webview under the web application to its proxy URL, when the webview
	 * has one.
	 */
	public static String getProxyUrl(String wvFolder, IRequestCycle cycle, String url) {
		String proxyUrl = getProxyUrlAttributeValue(wvFolder);
		if (proxyUrl == null || url == null)
			return url;
		String webviewUrl = getWebAppUrl(cycle) + "/" + wvFolder;
		if (url.startsWith(webviewUrl))
			return proxyUrl + url.substring(webviewUrl.length());
		return url;
	}

	/**
	 * The URL of the page's request, with its query string if asked, through the proxy URL.
	 */
	public static String getPageUrl(WebviewPage page, boolean withQueryString) {
		String url = page.getRequest().getRequestURL().toString();
		String query = page.getRequest().getQueryString();
		if (withQueryString && query != null)
			url += "?" + query;
		return getProxyUrl(getWebviewFolder(page), page.getRequestCycle(), url);
	}

	/**
	 * An URL relative to the webview made absolute; "~/..." is relative to the webview's own
	 * folder too (e.g. "~/system/tree_result.html") and an absolute URL is kept.
	 */
	public static String getAbsoluteUrl(String relativeUrl, IComponent component) {
		if (relativeUrl == null)
			return getWebviewUrl(component);
		if (relativeUrl.indexOf("://") > -1)
			return relativeUrl;
		if (relativeUrl.startsWith("~/"))
			return getWebviewUrl(component) + relativeUrl.substring(1);
		if (relativeUrl.startsWith("/"))
			relativeUrl = relativeUrl.substring(1);
		return getWebviewUrl(component) + "/" + relativeUrl;
	}

	/**
	 * The parameters of the encoding other than the service, as a query string ("a=1&b=2"), or null
	 * when there are none.
	 */
	public static StringBuilder getParameters(ServiceEncoding encoding) {
		String[] names = encoding.getParameterNames();
		if (names == null)
			return null;
		StringBuilder sb = null;
		for (String name : names) {
			if ("service".equals(name))
				continue;
			String[] values = encoding.getParameterValues(name);
			if (values == null)
				continue;
			for (String value : values) {
				if (sb == null)
					sb = new StringBuilder();
				else
					sb.append('&');
				sb.append(name).append('=').append(encodeParameter(value));
			}
		}
		return sb;
	}

	private static String encodeParameter(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationRuntimeException("Cannot encode the parameter value", e);
		}
	}

	// ------------------------------------------------------------------ webviews

	/**
	 * The webview of the folder read through the factory, or null if there is none (or the user
	 * may not see it).
	 */
	public static WebView getWebView(String wvFolder, VSOFactoryClient factory) {
		if (wvFolder == null || factory == null)
			return null;
		try {
			return factory.getWebViewForUrlFolder(wvFolder);
		} catch (Exception e) {
			log.debug("Cannot get the webview " + wvFolder, e);
			return null;
		}
	}

	/**
	 * Whether the visitor's own connection (with its rights) reaches the webview.
	 */
	public static boolean hasAcceesForWebview(WebVisitor visitor, String wvFolder) throws FactoryException {
		return getWebView(wvFolder, visitor.getFactory()) != null;
	}

	/**
	 * A webview is published when it is started (state 1); webviews read from the file system are
	 * always published.
	 */
	public static boolean isWebviewPublished(WebView webview, IResourcesConnector connector) {
		if (!(connector instanceof WebViewResourcesConnector))
			return true;
		return webview.getState() == WebView.STATE_ACTIVE;
	}

	/**
	 * Stops the request if the webview doesn't exist or is not published.
	 */
	public static void checkWebView(WebView webview, String wvFolder, IResourcesConnector connector, IRequestCycle cycle) {
		if (webview == null)
			throw new ApplicationRuntimeException(getMessage("The webview '" + wvFolder + "' doesn't exist.", connector));
		if (!isWebviewPublished(webview, connector))
			throw new ApplicationRuntimeException(getMessage("The webview '" + webview.getName() + "' is not published.", connector));
	}

	/**
	 * The connector the webviews are read through: the webviews folder in development mode, else
	 * the server.
	 */
	public static synchronized IResourcesConnector getResourcesConnector() {
		if (resourcesConnector == null) {
			if (WebviewConstants.isDevMode())
				resourcesConnector = new FileSystemResourcesConnector(WebviewConstants.getWebviewsFolderPath());
			else
				resourcesConnector = new WebViewResourcesConnector();
		}
		return resourcesConnector;
	}

	/**
	 * An error message, telling in development mode that the webviews are read from the webviews
	 * folder.
	 */
	public static String getMessage(String message, IResourcesConnector connector) {
		if (connector instanceof FileSystemResourcesConnector)
			return message + " (development mode: webviews read from '" + WebviewConstants.getWebviewsFolderPath() + "')";
		return message;
	}

	// ------------------------------------------------------------------ specifications

	/**
	 * The page specification of the application's WEB-INF folder, as a resource whose template and
	 * other relative resources are read from the webview.
	 */
	public static Resource getSecificationResource(String specFileName, boolean isPage, Locale locale, INamespace namespace,
			IRequestCycle cycle, IResourcesConnector connector, WebView webview) {
		return specificationResource(specFileName, specFileName, isPage, locale, namespace, connector, webview);
	}

	/**
	 * The default page specification (DefaultWebviewPage.page) under the page's name, its template
	 * and other relative resources read from the webview.
	 */
	public static Resource getDefaultSpecificationResource(String specFileName, boolean isPage, Locale locale,
			INamespace namespace, IRequestCycle cycle, IResourcesConnector connector, WebView webview) {
		return specificationResource(specFileName, DEFAULT_PAGE_SPECIFICATION, isPage, locale, namespace, connector, webview);
	}

	/**
	 * The default page specification under the page's name, its relative resources read from the
	 * application.
	 */
	public static Resource getDefaultSpecificationResource(String specFileName, boolean isPage, Locale locale,
			INamespace namespace, IRequestCycle cycle) {
		return specificationResource(specFileName, DEFAULT_PAGE_SPECIFICATION, isPage, locale, namespace, null, null);
	}

	private static Resource specificationResource(String name, String sourceName, boolean isPage, Locale locale,
			INamespace namespace, IResourcesConnector connector, WebView webview) {
		Resource source = namespace.getSpecificationLocation().getRelativeResource(sourceName);
		if (source == null || source.getResourceURL() == null)
			throw new ApplicationRuntimeException("The specification '" + sourceName + "' is not found.");
		WebviewResource res = new WebviewResource(name, locale, !isPage, namespace);
		res.setResourcesConnector(connector, webview);
		try {
			InputStream is = source.getResourceURL().openStream();
			try {
				res.setContent(asString(is));
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new ApplicationRuntimeException("Cannot read the specification '" + sourceName + "'.", e);
		}
		return res;
	}

	// ------------------------------------------------------------------ attributes and actions

	/**
	 * The webview's attribute, seen by the visitor of the cycle, or by the web application when no
	 * cycle is given.
	 */
	public static Object getAttribute(String name, IRequestCycle cycle, String wvFolder) {
		return getApplicationVisitor(cycle).getAttribute(wvFolder, name);
	}

	public static boolean hasAttribute(String name, IRequestCycle cycle, String wvFolder) {
		return getApplicationVisitor(cycle).hasAttribute(wvFolder, name);
	}

	private static WebApplicationVisitor getApplicationVisitor(IRequestCycle cycle) {
		if (cycle == null)
			return WebApplication.getWebApplication();
		return WebVisitor.getWebVisitor(cycle);
	}

	/**
	 * The connection of the cycle's visitor when logged in, else the shared one of the web
	 * application.
	 */
	public static VSOFactoryClient getFactory(IRequestCycle cycle) {
		try {
			WebVisitor visitor = WebVisitor.getWebVisitor(cycle);
			if (visitor.isAuthenticated())
				return visitor.getFactory();
			return WebApplication.getWebApplication().getFactory();
		} catch (FactoryException e) {
			throw new ApplicationRuntimeException("Cannot get the factory", e);
		}
	}

	/**
	 * The webview's own action authorization strategy (its "actionAuthorization" attribute), or null
	 * when it has none and the default applies.
	 */
	public static Boolean getAuthorizationStrategyForWebview(String wvFolder, WebApplication app) {
		Object value = app.getAttribute(wvFolder, ACTION_AUTHORIZATION_ATTRIBUTE);
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof String)
			return Boolean.valueOf(((String) value).trim());
		return null;
	}

	private static boolean isAuthorizationEnabled(String wvFolder) {
		WebApplication app = WebApplication.getWebApplication();
		Boolean strategy = (app != null && wvFolder != null) ? getAuthorizationStrategyForWebview(wvFolder, app) : null;
		return strategy != null ? strategy.booleanValue() : WebviewConstants.getDefaultAuthorizationStrategy();
	}

	/**
	 * Runs the action that the webview's attribute holds.
	 */
	public static Object executeAction(String attributeName, Object[] parameters, String wvFolder, IRequestCycle cycle) {
		Object action = getAttribute(attributeName, cycle, wvFolder);
		if (!(action instanceof ScriptModule))
			throw new ApplicationRuntimeException("The attribute '" + attributeName + "' of the webview '" + wvFolder
					+ "' is not an action.");
		return executeAction((ScriptModule) action, parameters, wvFolder, cycle);
	}

	/**
	 * Runs the action on the server as the cycle's visitor, with the rights checked as the webview's
	 * strategy says.
	 */
	public static Object executeAction(ScriptModule action, Object[] parameters, String wvFolder, IRequestCycle cycle) {
		return VsoScriptingHelper.ExecuteAction(action, WebVisitor.getWebVisitor(cycle), parameters,
				isAuthorizationEnabled(wvFolder));
	}

	/**
	 * A request parameter with its special variables translated: "attribute:name" gives the
	 * webview's attribute; other values are kept.
	 */
	public static Object translateParameter(String value, WebviewPage page) {
		return translateParameter(value, getWebviewFolder(page), page.getRequestCycle());
	}

	private static Object translateParameter(String value, String wvFolder, IRequestCycle cycle) {
		if (value != null && value.toLowerCase().startsWith("attribute:"))
			return getAttribute(value.substring("attribute:".length()), cycle, wvFolder);
		return value;
	}

	public static Object[] translateParameters(List parametersValues, String wvFolder, IRequestCycle cycle) {
		if (parametersValues == null)
			return null;
		Object[] ret = new Object[parametersValues.size()];
		int i = 0;
		for (Iterator it = parametersValues.iterator(); it.hasNext(); i++) {
			Object value = it.next();
			ret[i] = value instanceof String ? translateParameter((String) value, wvFolder, cycle) : value;
		}
		return ret;
	}

	// ------------------------------------------------------------------ conversions

	public static String objectToJson(Object obj) {
		try {
			return ObjectToJson.getSharedInstance().convertToJson(obj);
		} catch (Exception e) {
			throw new ApplicationRuntimeException("Cannot convert the object to JSON: " + e.getMessage(), e);
		}
	}

	/**
	 * The object as an URL parameter ("type,value" URL encoded) that the actions read back.
	 */
	public static String objectToParam(Object obj) {
		try {
			return new StringRepresentation(obj).toParam();
		} catch (Exception e) {
			throw new ApplicationRuntimeException("Cannot convert the object to a parameter: " + e.getMessage(), e);
		}
	}

	/**
	 * "Vm_poweredOn" gives "vmPoweredOn": the parts between the characters other than letters and
	 * digits joined, the first starting with a small letter and the others with a capital.
	 */
	public static String transformToCamelFormat(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (String part : text.split("[^A-Za-z0-9]+")) {
			if (part.length() == 0)
				continue;
			if (sb.length() == 0)
				sb.append(Character.toLowerCase(part.charAt(0)));
			else
				sb.append(Character.toUpperCase(part.charAt(0)));
			sb.append(part.substring(1));
		}
		return sb.toString();
	}

	public static byte[] asByteArray(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = input.read(buf)) != -1)
			out.write(buf, 0, len);
		return out.toByteArray();
	}

	public static String asString(InputStream input) throws IOException {
		return new String(asByteArray(input), "UTF-8");
	}
}
