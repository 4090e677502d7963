/*
 * Wraps a WebView: on construction it reads every link value into an attribute map and derives the
 * proxy URL from it. Later lookups read that map, and names written as name[index] or name[key]
 * are resolved against an array or ConfigurationElement attribute. A value found that way is
 * stored back in the map under the full bracketed name, so later calls get it directly.
 */
package ch.dunes.web.webview;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewLink;
import ch.dunes.stats.CallTracer;
import ch.dunes.vso.web.AttributeArrayException;

import java.util.HashMap;
import java.util.List;

import org.jboss.logging.Logger;

public class WebviewCached {

	public static final Logger log = Logger.getLogger(WebviewCached.class);

	private WebView webView;

	private HashMap<String, Object> attributes;

	private String proxyUrl;

	public String getProxyUrl() {
		return proxyUrl;
	}

	public WebviewCached(WebView webView) {
		if (webView == null) {
			log.warn("The WebView object is empty");
			return;
		}

		this.webView = webView;
		fillAttributes();
		fillProxyUrl();
	}

	private void fillProxyUrl() {
		log.debug("Retrive proxy url value");
		// Goes through getAttribute, so a bracketed or derived form is not involved here; a
		// missing or non-String value leaves proxyUrl null.
		Object attValue = getAttribute("proxyUrl");
		if (attValue == null) {
			proxyUrl = null;
			return;
		}

		if (attValue instanceof String) {
			proxyUrl = (String) attValue;
			return;
		}

		log.warn("The attribute 'proxyUrl' is not of type String.");
		proxyUrl = null;

	}

	private void fillAttributes() {
		CallTracer.CallWatcher watcher = WebApplication.getWebApplication().beginNewWatcher("fillAttributes");
		this.attributes = new HashMap<String, Object>();
		List<WebViewLink> items = webView.getWebViewLinks();
		// Each link's value is fetched through the WebView's own factory in Remote conversion
		// mode.
		VSOFactoryClient factory = (VSOFactoryClient) webView.getFactory();
		for (WebViewLink item : items) {
			try {
				attributes.put(item.getName(), item.fetchValue(factory, new ConvertorContext(ConvertorContext.Mode.Remote)));
			} catch (ConvertorException e) {
				// A shared factory cannot convert types containing ':', so that failure is
				// expected and logged at debug level only. In every failing case the name stays
				// absent from the map.
				if (factory instanceof SharedVSOFactoryClient && item.getType().indexOf(":") > -1) {
					log.debug("Cannot convert the value of the webview attribute '" + item.getName() + "' of type " + item.getType()
							+ " when not logged.");
				} else {
					log.error("Error when trying to convert the value of the webview attribute '" + item.getName() + "'.");
					log.debug("Error when trying to convert STACK", e);
				}
			}
		}
		watcher.end();
	}

	public WebView getWebView() {
		return this.webView;
	}

	public HashMap<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * A stored null or TypeConverter.NULL_OBJECT counts as missing and falls through to bracket
	 * parsing. For a plain name without '[', that parsing returns null.
	 */
	public Object getAttribute(String attributeName) {
		// The attribute exists, return it
		if (attributes.get(attributeName) != null && attributes.get(attributeName) != TypeConverter.NULL_OBJECT) {
			return attributes.get(attributeName);
		}

		// Check if the attName is with the format attributeName[index] or [key]
		try {
			Object o = tryToRetrieveObjectFromArrayOrConfigurationAttribute(attributeName);
			if (o == null)
				return null;

			// Caches the derived value under the full name, e.g. "servers[1]", so the next lookup
			// is a direct hit.
			this.attributes.put(attributeName, o);
			return o;
		} catch (AttributeArrayException e) {
			return null;
		}

	}

	public boolean hasAttribute(String attributeName) {
		// The attribute exists, return it
		if (attributes.containsKey(attributeName)) {
			return attributes.containsKey(attributeName);
		}

		// Check if the attName is with the format attributeName[index] or [key]
		try {
			Object o = tryToRetrieveObjectFromArrayOrConfigurationAttribute(attributeName);
			if (o == null)
				return false;

			this.attributes.put(attributeName, o);
			return true;
		} catch (AttributeArrayException e) {
			return false;
		}

	}

	private Object tryToRetrieveObjectFromArrayOrConfigurationAttribute(String _attributeName) throws AttributeArrayException {
		if (_attributeName == null) {
			log.warn("attribute name is null");
			return null;
		}

		String attributeName = _attributeName;

		// Example: "cfg['host']" gives start 3 and a bracketed text of 'host'. Quotes are stripped
		// to host, the base name becomes cfg, and since host is not a number it is used as attKey.
		int start = attributeName.indexOf("[");

		// If it contains not the '[' character, no need to proceed
		if (start == -1)
			return null;

		String attKey = null;
		int attIndex = -1;

		// Retrieve the value in the [], if it is not found, the format is
		// invalid
		int end = attributeName.indexOf("]");

		if (end == -1) {
			log.warn("the closing ] is not present for attribute " + _attributeName);
			throw new AttributeArrayException();
		}

		// Extract the value in the [] and try to convert it to an integer
		// If it not a number, use it as a configuration attribute key
		String value = attributeName.substring(start + 1, end);

		// Remove ' and " if any
		value = value.replaceAll("'|\"", "");

		// Extract the name of the attribute before []
		attributeName = attributeName.substring(0, start);

		try {
			// Use the value as an index
			attIndex = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// Use the value as a Configuration attribute key
			attKey = value;
			attIndex = -1;
		}

		// Recursive lookup of the base name, which may itself be resolved and cached.
		Object attValue = this.getAttribute(attributeName);

		if (attValue instanceof ConfigurationElement) {
			try {
				ConfigurationElement el = (ConfigurationElement) attValue;
				Object confAtt = el.get(attKey);
				if (confAtt == null)
					log.warn("The configuration attribute " + _attributeName + " is null");

				return confAtt;
			} catch (ConvertorException e) {
				log.error("Error when getting configuraton attribute " + _attributeName);
				throw new AttributeArrayException();
			}
		} else if (attValue instanceof Object[]) {
			Object[] arr = (Object[]) attValue;
			// For "list[2]" on a two-element array, 2 is not below the length, so
			// AttributeArrayException is thrown and the public callers report null or false.
			if (attIndex >= 0 && arr.length > attIndex) {
				if (arr[attIndex] == null) {
					log.warn("The attribute " + _attributeName + " value is null");
					return null;
				} else {
					return arr[attIndex];
				}
			} else {
				log.warn("The attribute " + _attributeName + " has an index bigger than the length of the array");
				throw new AttributeArrayException();
			}
		} else {
			// For any other type the bracket part is ignored and the whole base value is returned,
			// e.g. "name[0]" on a String gives the full string.
			if (attValue == null)
				log.warn("The attribute " + _attributeName + " is null");
			return attValue;
		}

	}
}
