/*
 * The concrete link type that XmlWebViewLinksReader creates for every parsed link. It provides its
 * own copy method instead of relying on Object.clone.
 */
package ch.dunes.model.webview;

public class WebViewLinkDunesObject
	extends WebViewLink
{

	private static final long	serialVersionUID	= 1L;

	public WebViewLinkDunesObject(String tagname, String type, String value) {
		super(tagname, type, value);
	}

	public WebViewLinkDunesObject(String tagname, String type) {
		super(tagname, type);
	}

	public Object clone() {
		Object object = null;
		// The copy takes the name, type, value, description and configuration reference. The
		// WebView back reference is not copied, so the clone starts unattached.
		WebViewLinkDunesObject ret = new WebViewLinkDunesObject(getName(), getType(),getStringValue());
		ret.setName(getName());
		ret.setTypeAsString(getTypeAsString());
		ret.setValueAsString(getStringValue());
		ret.setDescription(getDescription());
		ret.setConfigurationReferenceId(getConfigurationElementId(), getConfigurationElementKey());
		return ret;
	}

}
