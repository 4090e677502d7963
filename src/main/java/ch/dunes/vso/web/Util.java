/*
 * Static string helpers for the web layer. They cover UTF-8 URL encoding and decoding, reading raw
 * query-string parameters, adding to or pruning a URL's query string, and splitting a request path
 * into a webview name and a resource path. Every method is stateless, and the URL helpers build
 * new strings rather than changing any request.
 */
package ch.dunes.vso.web;

import ch.dunes.util.StringUtil;
import ch.dunes.web.webview.WebviewConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.jboss.logging.Logger;

public class Util
{
	public final static Logger log = Logger.getLogger(Util.class);

	/**
	 * If UTF-8 is unsupported, the error is logged and the input is returned unencoded.
	 */
	public static String EncodeUrl(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			log.error("Unable to encode url: " + value, e);
			return value;
		}
	}

	public static String DecodeUrl(String value)
	{
		// A null input gives back null rather than failing inside URLDecoder.
		if (value == null)
			return null;
		try
		{
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			log.error("Unable to decode url: " + value, e);
			return value;
		}
	}

	/**
	 * Check if a String is null or empty.
	 * 
	 * @deprecated use {@link StringUtil#isBlank(String)}
	 */
	@Deprecated
	public static boolean isNullOrEmpty(String value)
	{
		return StringUtil.isBlank(value);
	}

	/**
	 * Check if a String is not null and not empty.
	 * 
	 * @deprecated use {@link StringUtil#isBlank(String)}
	 */
	@Deprecated
	public static boolean isNotNullNotEmpty(String value)
	{
		return !StringUtil.isBlank(value);
	}

	/**
	 * Return value if value is not null, otherwise it returns ""
	 * 
	 * @return a String which is not null
	 */
	public static String setStringAndEnsureNotNull(String value)
	{
		return value != null ? value : "";
	}

	/**
	 * Return value if value is not null, otherwise it returns valueIfNull
	 * 
	 * @return value, or valueIfNull if value is null
	 */
	public static String setString(String value, String valueIfNull)
	{
		return value != null ? value : valueIfNull;
	}

	/**
	 * This util function search for a key (paramName) in the query String of the request and return
	 * the decoded value corresponding to this key. If there are several keys with the same name, it
	 * returns the first one. If there is no query String, it returns null; if nothing matches the
	 * key, it returns an empty String.
	 */
	public static String getParameter(String paramName, HttpServletRequest request)
	{
		// Scans the raw query string in order and stops at the first pair whose name matches
		// exactly. paramValue is reset to "" on every pass, so when the string has pairs but none
		// match, "" is decoded and returned. A missing query string returns null.
		String queryString = request.getQueryString();
		String decodeQuery = null;
		String paramValue = null;
		if (queryString != null)
		{
			String[] parameters = queryString.split("&");
			for (int i = 0; i < parameters.length; i++)
			{
				paramValue = "";
				String[] paramValues = parameters[i].split("=");
				if (paramValues[0].equals(paramName))
				{
					// Both "name=" and a bare "name" give "". Because the pair is split on every
					// "=", "a=x=y" keeps only "x".
					if (parameters[i].indexOf("=") == parameters[i].length() - 1 || paramValues.length < 2)
					{
						paramValue = "";
					}
					else
					{
						paramValue = paramValues[1];
					}
					break;
				}
			}
			try
			{
				decodeQuery = URLDecoder.decode(paramValue, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				log.error("Error when trying to decode this URL : " + queryString);
				return null;
			}
		}
		return decodeQuery;
	}

	/**
	 * This util function search for a key (paramName) in the query String of the request and return
	 * the decoded values of all the parameters with this key. The list is empty if nothing matches
	 * the key, and null if a value cannot be decoded.
	 */
	@SuppressWarnings("unused")
	private static ArrayList<String> getParameters(String paramName, HttpServletRequest request)
	{
		String queryString = request.getQueryString();
		String decodeQuery = null;
		ArrayList<String> parameterValues = new ArrayList<String>();
		if (queryString != null)
		{
			final String[] parameters = queryString.split("&");
			for (int i = 0; i < parameters.length; i++)
			{
				final String[] paramValues = parameters[i].split("=");
				if (paramValues[0].equals(paramName))
				{
					if (parameters[i].indexOf("=") == parameters[i].length() - 1 || paramValues.length < 2)
						parameterValues.add("");
					else
					{
						try
						{
							decodeQuery = URLDecoder.decode(paramValues[1], "UTF-8");
						}
						catch (UnsupportedEncodingException e)
						{
							log.error("Error when trying to decode this URL : " + queryString);
							return null;
						}
						parameterValues.add(decodeQuery);
					}
				}
			}
		}
		return parameterValues;
	}

	/**
	 * Adds the query string to the url passed as a parameter
	 * 
	 * @param url
	 * @param query
	 * @return the original url + the query string
	 */
	public static String addQueryToUrl(String url, String query)
	{
		// Chooses the separator by whether a "?" is already present. Example: "page?x=1" plus
		// "y=2" gives "page?x=1&y=2", and "page" plus "y=2" gives "page?y=2".
		if (url.indexOf("?") > -1)
		{
			return url += "&" + query;
		}
		else
		{
			return url += "?" + query;
		}
	}

	/**
	 * Removes the logout parameters from the query string of the url passed as a parameter
	 * 
	 * @param url
	 * @return the url without the logout parameters
	 */
	public static String removeLogoutParameter(String url)
	{
		// Rebuilds the query from the pairs that are kept. Matching is by prefix, so any pair
		// whose text starts with "logout", such as "logoutUrl=...", is also dropped. Example:
		// "p?logout=1&a=2" becomes "p?" plus "&a=2", and then "p?a=2". If every pair is dropped,
		// the trailing "?" is trimmed and the result is "p".
		int startQuery = url.indexOf("?");
		if (startQuery > -1)
		{
			final String query = url.substring(startQuery + 1);
			url = url.substring(0, startQuery + 1);

			final String[] queries = query.split("&");
			String newQuery = "";
			for (String q : queries)
			{
				if (!q.startsWith("logout") && !q.startsWith("service=logout"))
					newQuery += "&" + q;
			}
			url += newQuery;
			// Removes the separator left in front of the first kept pair, and any doubled "&"
			// caused by empty pairs.
			url = url.replace("?&", "?");
			url = url.replace("&&", "&");
			if (url.endsWith("?") || url.endsWith("&"))
				url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * Removes the flashMessage parameters from the query string of the url passed as a parameter
	 * 
	 * @param url
	 * @return the url without the flashMessage parameters
	 */
	public static String removeFlashMessageParameter(String url)
	{
		// Works like removeLogoutParameter, but a pair is dropped only when it starts with
		// "flashMessage=".
		int startQuery = url.indexOf("?");
		if (startQuery > -1)
		{
			final String query = url.substring(startQuery + 1);
			url = url.substring(0, startQuery + 1);

			final String[] queries = query.split("&");
			String newQuery = "";
			for (String q : queries)
			{
				if (!q.startsWith("flashMessage="))
					newQuery += "&" + q;
			}
			url += newQuery;
			url = url.replace("?&", "?");
			url = url.replace("&&", "&");
			if (url.endsWith("?") || url.endsWith("&"))
				url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * This function take a resource path and extract the first part of it which correspond to a
	 * webview name, this part is returned as the first String of the String array returned. The
	 * second String correspond to the remaining part of the path. If no webview is found in this
	 * resource path, the first String returned will be null and the second String will contain the
	 * resource path. If the path is "/", both Strings are null.
	 * 
	 * @return an array holding the webview name and the resource path
	 */
	public static String[] splitRootFolder(String path)
	{
		// path must be non-empty, because substring(1) is taken at once. It is expected to start
		// with "/".
		final String[] response = new String[2];
		response[0] = null;
		response[1] = null;

		String rootFolder = null;
		// This is the index in path of the second "/", or 0 when there is none. Example:
		// "/view/page.html" gives 5, and the root folder becomes "view".
		final int firstSlashPos = path.substring(1).indexOf("/") + 1;
		if (firstSlashPos > 1)
		{
			rootFolder = path.substring(1, firstSlashPos);
		}
		else if (path.length() > 1 && path.indexOf(".") == -1)
		{
			rootFolder = path.substring(1);
		}
		else if (path.equals("/"))
		{
			return response;
		}

		String webviewName = null;
		String resourcePath = null;
		if (rootFolder == null)
		{
			resourcePath = path.substring(1);
		}
		else if (WebviewConstants.isIllegalWebviewName(rootFolder))
		{
			resourcePath = path.substring(1);
		}
		else if (path.length() > 1)
		{
			webviewName = rootFolder;
			// For "/view/page.html" the resource path is "page.html". For "/view" no slash follows
			// the folder, so the resource path stays null.
			if (firstSlashPos > 0)
				resourcePath = path.substring(firstSlashPos + 1);
		}
		response[0] = webviewName;
		response[1] = resourcePath;
		return response;
	}

}
