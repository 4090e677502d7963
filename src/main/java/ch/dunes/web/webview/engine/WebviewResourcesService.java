/*
 * Serves webview resources over HTTP as a Tapestry engine service. The encoder splits each request
 * into a webview folder, a resource path and extra query parameters. service rejects ".page" paths
 * and routes ".att" paths to resourceElementContent. Everything else is answered from the
 * application's item cache, then from the webview through the resources connector, then from the
 * servlet context root. Any context-root path is first filtered by isContextPathAllowed. The
 * connector, application and cache flag are instance fields that init fills on the first service
 * call, and a newly fetched item is added to the cache only after it has been sent.
 */
package ch.dunes.web.webview.engine;

import ch.dunes.io.FileHelper;
import ch.dunes.model.fileattachment.MimeTypeHelper;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.webview.WebView;
import ch.dunes.util.StringUtil;
import ch.dunes.web.webview.pages.Message;
import ch.dunes.web.webview.UtilWebviewComponent;
import ch.dunes.web.webview.WebApplication;
import ch.dunes.web.webview.WebVisitor;
import ch.dunes.web.webview.WebviewConstants;
import ch.dunes.web.webview.WebviewHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.hivemind.Resource;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.services.LinkFactory;
import org.jboss.logging.Logger;

/**
 * This service is used to get and render the webview resources.
 * Resources found are kept in a cache unless the cache is disabled.
 *
 */
public class WebviewResourcesService implements IEngineService {

	private static Logger log = Logger.getLogger(WebviewResourcesService.class);
	
	/**
	 * The name of the service which returns the webview resources.
	 */
	public static final String SERVICE_NAME = "webview-resources";

	/**
	 * The name of the parameter used to store the webview folder
	 */
	public static final String PARAMETER_WEBVIEW_FOLDER = "webview";

	/**
	 * The name of the parameter used to store the path of the requested
	 * resource.
	 */
	public static final String PARAMETER_RESOURCE_PATH = "resource";

	/**
	 * The name of the parameter for the additional parameters to append.
	 */
	public static final String PARAMETER_PARAMETERS = "parameters";
		
	/**
	 * The VSO folder which contains the VSO resources
	 */
	public static final String VSO_RESOURCES_FOLDER = "system/resources/attributes/";

	/**
	 * The extension of the VSO resource
	 */
	public static final String VSO_RESOURCE_EXTENSION = ".att";
	
	/**
	 * Set once by init. service checks it so the application, connector and cache flag are read
	 * only on the first request.
	 */
	private boolean isInitialized;

	private boolean isCacheDisabled;

	private IResourcesConnector resourcesConnector;
	
	/**
	 * Supplies the map used as the item cache, keyed by "folder/path" or by the bare path.
	 */
	WebApplication app;

	/**
	 * Injected response. All content and all error codes are written through it.
	 */
	private HttpServletResponse response;

	private LinkFactory linkFactory;
	
	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	
	public void setLinkFactory(LinkFactory linkFactory) {
		this.linkFactory = linkFactory;
	}

	public String getName() {
		return SERVICE_NAME;
	}

	/**
	 * The parameter must be an Object[] with the webview name first and an optional item name
	 * second. A one-element array builds a link with no resource parameter, and anything other
	 * than an array throws ClassCastException.
	 */
	public ILink getLink(boolean post, Object parameter) {
		String webviewName = (String) ((Object[]) parameter)[0];
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(WebviewResourcesService.PARAMETER_WEBVIEW_FOLDER, webviewName);
		if (((Object[]) parameter).length > 1) {
			String itemName = (String) ((Object[]) parameter)[1];
			parameters.put(WebviewResourcesService.PARAMETER_RESOURCE_PATH, itemName);
		}
		return linkFactory.constructLink(this, post, parameters, false);
	}

	/**
	 * Get the URL-Encoded URL of a webview and/or an item
	 */
	public static String getEncodedURL(String baseUrl, String webviewName, String itemName) {
		// Plain concatenation with no escaping and no separator after baseUrl. For example,
		// "/app/" + "shop" with item "a.css" gives "/app/shop/a.css", and an empty or null item
		// leaves just "/app/shop".
		String returnValue = baseUrl + webviewName;
		if (itemName != null && itemName.length() > 0) {
			returnValue = returnValue + "/" + itemName;
		}
		return returnValue;
	}

	/**
	 * This method sends the output to the browser. It is supposed the webviewItem is not null.
	 * 
	 * @param webviewItem
	 *            The object used to send to the browser.
	 * @throws IOException
	 */
	private void sendOutput(WebviewItemForCache webviewItem) throws IOException {
		try {
			// The content type is set before the output stream is written so it applies before the
			// body can be committed.
			this.response.setContentType(webviewItem.getMimeType());
			OutputStream output = this.response.getOutputStream();
			output.write(webviewItem.getContent());
			output.flush();
			this.response.flushBuffer();
		}
		catch (ClientAbortException e) {
			// The user has stopped before the wait cursor disappeared.
			if (WebviewResourcesService.log.isDebugEnabled()) {
				WebviewResourcesService.log.debug("The browser has aborted.");
			}
		}
		catch (IOException e) {
			WebviewResourcesService.log.error("Error when sending output.");
			throw e;
		}
	}

	private void init(IRequestCycle cycle) {
		if (WebviewResourcesService.log.isTraceEnabled()) {
			WebviewResourcesService.log.trace("Initialization of WebviewResourcesService");
		}
		// Reads the application, connector and cache flag once. Later changes to these settings
		// are not picked up by this instance.
		this.app = WebApplication.getWebApplication(cycle);
		this.resourcesConnector = WebviewHelper.getResourcesConnector();
		this.isCacheDisabled = WebviewConstants.isCacheDisabled();
		this.isInitialized=true;
	}
	
	/**
	 * Main method This method checks if the resources can be retrieved from the
	 * cache. If the resources cannot be retrieved, it must be retrieved from
	 * the webview.
	 * 
	 * @see IEngineService#service(IRequestCycle)
	 */
	public void service(IRequestCycle cycle) throws IOException {
		// Lazy setup needs the request cycle, which is why it cannot happen at construction.
		if (!this.isInitialized) {
			init(cycle);
		}
		// These literals match PARAMETER_WEBVIEW_FOLDER, PARAMETER_RESOURCE_PATH and
		// PARAMETER_PARAMETERS, which the encoder sets.
		String wvFolder = cycle.getParameter("webview");
		String itemPath = cycle.getParameter("resource");
		String parameters = cycle.getParameter("parameters");
		if (WebviewResourcesService.log.isTraceEnabled()) {
			WebviewResourcesService.log.trace("Entering the service method.");
			WebviewResourcesService.log.trace("Resource path: " + itemPath);
			WebviewResourcesService.log.trace("Webview name: " + wvFolder);
			WebviewResourcesService.log.trace("The engine locale is " + cycle.getEngine().getLocale().toString());
			WebviewResourcesService.log.trace("Parameters: " + parameters);
		}
		
		// resources with '.page' extensions should not be render
		if (itemPath != null && itemPath.endsWith(".page")) {
			// Page specifications are refused with 403 before any cache or webview lookup.
			this.sendError(HttpServletResponse.SC_FORBIDDEN, "resources with '.page' extension cannot be displayed");
			return;
		}
		
		// Attribute resources go their own way and never touch the cache, the webview content
		// lookup or the context root.
		if (!StringUtil.isBlank(itemPath) && itemPath.endsWith(VSO_RESOURCE_EXTENSION)) {
			this.resourceElementContent(cycle, wvFolder, itemPath, parameters);
			return;
		}
		
		if (WebviewResourcesService.log.isDebugEnabled()) {
			this.logDebug("Get resource " + (wvFolder == null ? "" : wvFolder) + "/" + (itemPath==null?"":itemPath), WebVisitor.getWebVisitor(cycle).getUsername());
		}
		
		String cacheKey =  null;
		boolean putInCache = false;
		WebviewItemForCache webviewContent = null;

		// Get the content from the cache
		if (itemPath != null && itemPath.length() > 0) {
			// For example, folder "shop" and path "css/a.css" give the key "shop/css/a.css", while
			// the same path with no folder gives "css/a.css".
			cacheKey = itemPath;
			if (wvFolder != null) {
				// resources which do not belong to a webview are cached by their path only
				cacheKey = wvFolder + "/" + itemPath;
			}
			// With the cache disabled, webviewContent stays null and the item is always fetched
			// again.
			if (!this.isCacheDisabled && this.app.getWebviewItems().containsKey(cacheKey)) {
				if (WebviewResourcesService.log.isTraceEnabled()) {
					WebviewResourcesService.log.trace("Try to get the resource from the cache.");
				}
				webviewContent = this.app.getWebviewItems().get(cacheKey);
			}
			if (webviewContent != null) {
				this.sendOutput(webviewContent);
				return;
			}
			if (WebviewResourcesService.log.isTraceEnabled()) {
				WebviewResourcesService.log.trace("Resource not found in the cache");
			}
			// An empty or null path never marks the item for caching, so cacheKey can only be null
			// when putInCache is false.
			putInCache = !this.isCacheDisabled;
		}
		
		// Get the content from the context folder
		if (wvFolder == null) {
			if (WebviewResourcesService.log.isTraceEnabled()) {
				WebviewResourcesService.log.trace("The resource in not in a webview try to ge the resource from the context folder");
			}
			// A disallowed path is answered with 404, the same as a missing file, not with a
			// distinct refusal.
			if (itemPath == null || !isContextPathAllowed(itemPath)) {
				if (WebviewResourcesService.log.isDebugEnabled()) {
					WebviewResourcesService.log.debug("The resource '" + itemPath	+ "' cannot be found in the context root.");
				}
				this.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			Resource res = cycle.getInfrastructure().getContextRoot().getRelativeResource(itemPath);
			if (res.getResourceURL() == null) {
				if (WebviewResourcesService.log.isDebugEnabled()) {
					WebviewResourcesService.log.debug("The resource '" + itemPath	+ "' cannot be found in the context root.");
				}
				this.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			byte[] resourceBytes = null;
			try {
				// The content is read from the URL stream, whatever kind of stream the container
				// provides.
				resourceBytes = readContent(res.getResourceURL());
			}
			catch (IOException e) {
				WebviewResourcesService.log.error("Error when getting content of the resource.");
				throw e;
			}
			// The MIME type comes from the file extension only. For example, "css/a.css" looks up
			// the type for "css".
			String mimeType = MimeTypeHelper.getSharedHelper().getMimeTypeForFileExtension(FileHelper.getExtension(itemPath));
			webviewContent = new WebviewItemForCache(resourceBytes, mimeType, itemPath);
			this.sendOutput(webviewContent);
		}
		// Get the content from the Webview folder
		else {
			// Folders are resolved through the web application. An unknown folder gets 404.
			WebView webview = WebApplication.getWebApplication(cycle).getWebView(wvFolder);
			if (webview == null) {
				if (WebviewResourcesService.log.isDebugEnabled()) {
					WebviewResourcesService.log.debug("The webview with folder '" + wvFolder + "' doesn't exist");
				}
				this.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			// An unpublished webview gets a user-facing message instead of any content.
			if (!WebviewHelper.isWebviewPublished(webview, this.resourcesConnector)) {
				Message.throwMessage("Not published webview error", "The webview '" + webview.getName() + "' is not published.", cycle, wvFolder);
				return;
			}
			
			// the default page to display
			if (itemPath == null || itemPath.length() == 0) {
				if (WebviewResourcesService.log.isDebugEnabled()) {
					WebviewResourcesService.log.debug("No resource. Redirect to the default page.");
				}
				String defaultPage = this.resourcesConnector.getDefaultPagename(webview);
				if (defaultPage == null) {
					this.throwNoDefaultPage(webview.getName(), cycle, wvFolder);
					return;
				}
				cycle.sendRedirect(this.getWebviewUrl(cycle, wvFolder) + "/" + (parameters==null ? defaultPage : defaultPage + "?" + parameters));
			}

			if (WebviewResourcesService.log.isTraceEnabled()) {
				WebviewResourcesService.log.trace("Try to get the resource from webview.");
			}
			// Webview content takes precedence. The context root is consulted only when the
			// connector returns null.
			webviewContent = this.resourcesConnector.getWebviewContent(itemPath, webview);

			// the resource is not in the webview
			if (webviewContent == null) {
				if (WebviewResourcesService.log.isTraceEnabled()) {
					WebviewResourcesService.log.trace("Get the resource from the context folder.");
				}
				// Same path filter as the no-folder branch, applied before any rewriting.
				if (itemPath != null && !isContextPathAllowed(itemPath)) {
					if (WebviewResourcesService.log.isDebugEnabled()) {
						WebviewResourcesService.log.debug("The resource '" + wvFolder + "/" + itemPath + "' does not exist or cannot be found.");
					}
					this.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				// check first if it should be found from 'system/resources/js' 
				if (itemPath.indexOf("system/resources/js/") > -1) {
					itemPath = itemPath.replaceAll("system/resources/js/", "WEB-INF/system/resources/js/");
				}
				Resource res = cycle.getInfrastructure().getContextRoot().getRelativeResource(itemPath);
				if (res.getResourceURL() == null) {
					// check the default page
					if (itemPath.indexOf(".") == -1) {
						if (itemPath.endsWith("/")) {
							// remove the last slash
							itemPath = itemPath.substring(0, itemPath.length() - 1);
						}
						// get the default page
						String defaultPage = this.resourcesConnector.getDefaultPagename(webview, itemPath);
						if (defaultPage == null) {
							this.throwNoDefaultPageForFolder(cycle, wvFolder, itemPath);
							return;
						}
						cycle.sendRedirect(this.getWebviewUrl(cycle, wvFolder)+"/" + itemPath + "/" + defaultPage);
					}

					if (WebviewResourcesService.log.isDebugEnabled()) {
						WebviewResourcesService.log.debug("The resource '" + wvFolder + "/" + itemPath + "' does not exist or cannot be found.");
					}
					this.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}

				byte[] content = null;
				try {
					content = readContent(res.getResourceURL());
				}
				catch (IOException e) {
					WebviewResourcesService.log.error("Error when getting content of the resource.");
					throw e;
				}
				String mimeType = MimeTypeHelper.getSharedHelper().getMimeTypeForFileExtension(FileHelper.getExtension(itemPath));
				webviewContent = new WebviewItemForCache(content, mimeType, itemPath);
			}
			// Both webview content and context-root fallback content leave through sendOutput.
			this.sendOutput(webviewContent);
		}

		// Caching happens after sending, so only the first request pays for the lookup. Later
		// requests with the same key are served from the cache branch. Items that ended in an
		// error return earlier and are never stored.
		if (putInCache) {
			this.app.getWebviewItems().put(cacheKey, webviewContent);
		}
	}

	/**
	 * Send a simple error code to the browser. In fact, it's just a wrapper of
	 * the send error method.
	 * 
	 * @param code
	 * @throws IOException 
	 */
	private void sendError(int code) throws IOException {
		try {
			// Unlike sendOutput, failures here are logged and rethrown with no special case for
			// aborted clients.
			this.response.sendError(code);
		}
		catch (IOException e) {
			WebviewResourcesService.log.error("Error when sending error code: " + code);
			throw e;
		}
	}
	
	/**
	 * Send a simple error code and a message to the browser. In fact,
	 * it's just a wrapper of the send error method.
	 * 
	 * @param code
	 * @throws IOException
	 */
	private void sendError(int code, String msg) throws IOException {
		try {
			this.response.sendError(code, msg);
		}
		catch (IOException e) {
			WebviewResourcesService.log.error("Error when sending error code: " + code + " - " + msg);
			throw e;
		}
	}
	
	private String getWebviewUrl(IRequestCycle cycle, String wvFolder) {
		// A proxy URL configured for the folder replaces the default "<web app URL>/<folder>"
		// base.
		String proxyUrl = WebviewHelper.getProxyUrlAttributeValue(wvFolder);
		if (proxyUrl != null) return proxyUrl;

		return WebviewHelper.getWebAppUrl(cycle) + "/" + wvFolder;
	}

	/**
	 * Render a resource element content to the response output.
	 * If no content for the resource element is found, no data is written to the output.
	 * If the content cannot be rendered, an exception is thrown (this should never happen).
	 * 
	 * @param cycle The request cycle
	 * @param webviewFolder The folder of the webview
	 * @param itemPath The path to the resource
	 * @throws IOException
	 */
	private void resourceElementContent(IRequestCycle cycle, String webviewFolder, String itemPath, String parameters) throws IOException {
		String resourceAttribute = null;
		// the name of the attribute is "system/resources/attributes/[ATTRIBUTE NAME].att"
		int start = itemPath.indexOf(VSO_RESOURCES_FOLDER);
		if (start > -1) {
			int end = itemPath.lastIndexOf(VSO_RESOURCE_EXTENSION);			
			resourceAttribute = itemPath.substring(start + VSO_RESOURCES_FOLDER.length(), end);
		}	
		// the name of the attribute contains only the name of the attribute
		else {
			start = itemPath.lastIndexOf("/");
			int end = itemPath.lastIndexOf(VSO_RESOURCE_EXTENSION);
			resourceAttribute = itemPath.substring(start + 1, end);
		}
		
		WebVisitor visitor = WebVisitor.getWebVisitor(cycle);
		
		// Attribute resources require an authenticated visitor. Anyone else gets 401 with a
		// message.
		if (!visitor.isAuthenticated()) {
			this.sendError(HttpServletResponse.SC_UNAUTHORIZED, "You are not authenticated. Cannot render the vmo-resource.");
			return;
		}
		
		ResourceElement re = null;
		// resource is requested with its index (position)
		String index = this.getParameter(parameters, "i");
		if (index != null) {
			int i = -1;
			try {
				i = Integer.parseInt(index);				
			}
			catch (NumberFormatException e) {
				i = -1;
			}			
			re = UtilWebviewComponent.getRessource(resourceAttribute, i, webviewFolder, visitor);
		}
		else {
			String key = this.getParameter(parameters, "k");
			re = UtilWebviewComponent.getRessource(resourceAttribute, key, webviewFolder, visitor);
		}
		// When no element is found, an empty body is flushed with no content type set.
		if (re == null) {
			OutputStream output = null;
			output = this.response.getOutputStream();
			output.flush();
			this.response.flushBuffer();
			return;
		}
		
		this.response.setContentType(re.getMimeType());		
		OutputStream output = null;
		try {
			output = this.response.getOutputStream();
			output.write(re.getResourceElementContent().getContent());
			output.flush();
			this.response.flushBuffer();

		}
		catch (ClientAbortException e) {
			// The user has stopped before the wait cursor disappeared.
			if (WebviewResourcesService.log.isDebugEnabled()) {
				// Logged at warn level, but only when debug logging is enabled.
				WebviewResourcesService.log.warn("The browser has aborted.");
			}
		}
		catch (IOException e) {
			WebviewResourcesService.log.error("Error when outputting resource element content.");
			throw e;
		}
	}
	
	private void logDebug(String text, String username) {
		WebviewResourcesService.log.debug("WEB - " + username + " - " + text);
	}

	private static byte[] readContent(URL url) throws IOException {
		InputStream input = url.openStream();
		try {
			return WebviewHelper.asByteArray(input);
		}
		finally {
			input.close();
		}
	}

	/**
	 * Checks that a requested path stays inside the context root and does not
	 * point into the WEB-INF or META-INF folders.
	 */
	private static boolean isContextPathAllowed(String path) {
		// Backslashes are normalised to slashes first. Any ".." segment anywhere rejects the path.
		// The first segment that is neither empty nor "." must not be WEB-INF or META-INF,
		// compared case-insensitively. For example, "./web-inf/a" and "/META-INF/x" are rejected,
		// "css/../a" is rejected, and "" or "/" is allowed because no segment is found.
		String first = null;
		for (String segment : path.replace('\\', '/').split("/")) {
			if (segment.equals("..")) {
				return false;
			}
			if (first == null && segment.length() > 0 && !segment.equals(".")) {
				first = segment;
			}
		}
		return first == null || !(first.equalsIgnoreCase("WEB-INF") || first.equalsIgnoreCase("META-INF"));
	}

	/**
	 * Throws an message to the user to explain the error.
	 * 
	 * @param webviewName The name of the webview.
	 * @param cycle The request cycle.
	 * @param wvFolder The folder of the webview
	 */
	private void throwNoDefaultPage(String webviewName, IRequestCycle cycle, String wvFolder) {		
		Message.throwMessage("No default page defined",
			"The webview '" + webviewName + "' has no default page defined. A default page is a "
			+ "page located at th root of the webview and named "
			+ WebviewConstants.getDefaultPagesListText() + ".", cycle, wvFolder);
	}

	/**
	 * Throws an message to the user to explain the error. This error concerns
	 * webview's folders.
	 * 
	 * @param cycle The request cycle.
	 * @param wvFolder The folder of the webview
	 * @param itemPath The path of the folder in the webview.
	 */
	private void throwNoDefaultPageForFolder(IRequestCycle cycle, String wvFolder, String itemPath) {
		Message.throwMessage("No default page defined",
			"The webview folder '" + wvFolder + "/" + itemPath
			+ "' does not contain any default page. A default page is a "
			+ "page named " + WebviewConstants.getDefaultPagesListText() + ".", cycle, wvFolder);
	}
	
	/**
	 * Find the parameter value defined by its name in the query string.
	 * @param query The query string.
	 * @param parameterName The name of the parameter to search in the query string.
	 * @return The parameter value. If the parameter is not found, null is returned.
	 */
	private String getParameter(String query, String parameterName) {
		// Finds the first "name=" at the start of the query or after "&" and returns the URL-decoded
		// text up to the next "&" or the end. For example, query "i=2&k=a" with name "k" gives
		// "a", and a null query gives null.
		parameterName = parameterName + "=";
		String index = null;
		if (query != null) {
			int iPos = ("&" + query).indexOf("&" + parameterName);
			if (iPos > -1) {
				index=query.substring(iPos + parameterName.length());
				if (index.indexOf("&")>-1) {
					index = index.substring(0,index.indexOf("&"));
				}
				try {
					index = URLDecoder.decode(index, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					throw new ApplicationRuntimeException(e);
				}
			}
		}
		return index;
	}

}
