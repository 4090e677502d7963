package ch.dunes.model.webview;

/**
 * A web view item whose content is text.
 */
public interface IWebViewItemStringContent {

	public String getStringValue();
}
