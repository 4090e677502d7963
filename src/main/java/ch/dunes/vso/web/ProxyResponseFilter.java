/*
 * Wraps the response so that links into the web application's /app path point at a webview's proxy
 * URL instead, but only when the request's first path segment names a webview that has a proxy
 * URL. doFilter rebuilds the absolute application URL from scheme, host, port and context path,
 * strips it from the request URL, and keeps the first remaining segment as the webview folder.
 * WebviewHelper supplies the proxy URL for that folder. Requests with no folder segment, or whose
 * folder has no proxy URL, pass through the chain untouched.
 */
package ch.dunes.vso.web;

import ch.dunes.web.webview.WebviewHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.jboss.logging.Logger;

public class ProxyResponseFilter implements Filter
{
	private static final Logger log = Logger.getLogger(ProxyResponseFilter.class);
	
	/*
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest)request;
		
		String serverUrl = getServerUrl(req);
		if (log.isDebugEnabled())
			log.debug("serverUrl: " + serverUrl);
		String webAppContext = req.getContextPath();
		String webAppUrl = serverUrl + webAppContext;
		String url = req.getRequestURL().toString();
		if (log.isDebugEnabled())
			log.debug("url: " + url);
		String wvFolder = url.substring(webAppUrl.length());
		if (wvFolder.startsWith("/"))
			wvFolder = wvFolder.substring(1);
		int endWvFolder = wvFolder.indexOf("/");
		if (endWvFolder != -1)
			wvFolder = wvFolder.substring(0, endWvFolder);
		if (wvFolder.length() == 0)
		{
			doNothing(response, request, chain);
			return;
		}
		String proxyUrl = WebviewHelper.getProxyUrlAttributeValue(wvFolder);
		if (proxyUrl == null)
		{
			doNothing(response, request, chain);
			return;
		}
		// Rewrite links to the application so that they point to the webview's proxy URL
		String[] searchText = new String[2];
		String[] replaceText = new String[2];
		// Both the absolute form and the context-relative form of the /app link map to the same
		// proxy target, so links are rewritten whichever form the page used.
		searchText[0] = webAppUrl + "/app";
		replaceText[0] = proxyUrl + "/app";
		searchText[1] = webAppContext + "/app";
		replaceText[1] = replaceText[0];
		ReplaceTextWrapper myWrappedResp = new ReplaceTextWrapper(response, searchText, replaceText);
		chain.doFilter(request, myWrappedResp);
		// The wrapper's stream is closed only after the whole chain has written the response.
		myWrappedResp.getOutputStream().close();
	}

	public void destroy() {}

	public void init(FilterConfig config) throws ServletException {}
	
	/**
	 * Passes the original request and response on unchanged.
	 */
	private void doNothing(ServletResponse response, ServletRequest request, FilterChain chain) throws IOException, ServletException
	{
		chain.doFilter(request, response);
	}
	
	private String getServerUrl(HttpServletRequest request)
	{
		String serverName = request.getServerName();
		int port = request.getServerPort();
		String scheme = request.getScheme();
		if ((scheme.equalsIgnoreCase("http") && port == 80) || (scheme.equalsIgnoreCase("https") && port == 443))
			return scheme + "://" + serverName;
		else
			return scheme + "://" + serverName + ":" + port;
	}

}
