/*
 * Base type for a named web-view link, stored as an Attribute with a tag name, a type and an
 * optional value. It also keeps a back reference to the owning WebView, which is transient and
 * therefore null after deserialization until setWebView is called.
 */
package ch.dunes.model.webview;

import ch.dunes.model.Attribute;

public abstract class WebViewLink
	extends Attribute
{

	private static final long	serialVersionUID	= 1L;

	private transient WebView	webView;

	public WebViewLink(String tagname, String type, String value) {
		super(tagname, type, value);
		// Only this constructor rejects a null tag name. The check runs after the Attribute
		// constructor has already been given the null.
		if(tagname == null) {
			throw new IllegalArgumentException("tagname cannot be null");
		}
	}

	public WebViewLink(String tagname, String type) {
		super(tagname, type);
	}

	/**
	 * Comparison is case-sensitive, and a null name never matches.
	 */
	public boolean isMatchingName(String name) {
		return getName().equals(name);
	}

	public WebView getWebView() {
		return webView;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

}
