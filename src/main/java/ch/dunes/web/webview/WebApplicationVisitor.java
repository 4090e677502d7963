package ch.dunes.web.webview;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.webview.WebView;
import ch.dunes.vso.web.FactoryException;

import java.util.HashMap;
import java.util.Map;

/**
 * What the web application and a web visitor share: the webviews they have read from the server
 * (with their attributes), the partial caches of the rendered page parts, and their connection
 * to the server.
 */
public interface WebApplicationVisitor {

  void fillWebviewCached(String wvFolder);

  void resetAllWebViewsCached();

  void resetWebViewCached(String wvFolder);

  WebviewCached getWebViewCached(String wvFolder);

  WebView getWebView(String wvFolder);

  HashMap<String, Object> getAttributes(String wvFolder);

  Object getAttribute(String wvFolder, String attributeName);

  boolean hasAttribute(String wvFolder, String attributeName);

  Map<String, PartialCacheContent> getParialCacheMap(String wvFolder);

  void resetPartialMap(String wvFolder);

  void resetAllPartialMap();

  VSOFactoryClient getFactory() throws FactoryException;
}
