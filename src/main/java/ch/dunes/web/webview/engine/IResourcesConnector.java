package ch.dunes.web.webview.engine;

import ch.dunes.model.webview.WebView;

/**
 * Reads the items (pages, components, specifications, images...) of a webview from where they
 * are kept: the server, the file system or the web application's own resources.
 */
public interface IResourcesConnector
{
	boolean isItemExist(String itemPath, WebView webview);

	String getTapestryFileContent(String componentName, WebView webview);

	String getDefaultPagename(WebView webview);

	String getDefaultPagename(WebView webview, String folderPath);

	WebviewItemForCache getWebviewContent(String itemPath, WebView webview);

	String getContentVersion(String itemPath, WebView webview);
}
