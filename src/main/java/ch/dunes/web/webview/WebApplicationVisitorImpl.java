/*
 * Base visitor that keeps two per-folder caches: cached webviews filled on demand by the
 * subclass's fillWebviewCached, and maps of partial cache content created on first request. Every
 * webview accessor locks this object, fills the folder's entry, then reads it, returning null or
 * false when the folder has no webview. The webview map may be null between resetAllWebViewsCached
 * and the next fill.
 */
package ch.dunes.web.webview;

import ch.dunes.model.webview.WebView;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.jboss.logging.Logger;

public abstract class WebApplicationVisitorImpl implements WebApplicationVisitor {
  /**
   * logger
   */
  public static final Logger log = Logger.getLogger(WebApplicationVisitorImpl.class);

  /**
   * Null until the first fill and again after resetAllWebViewsCached; subclasses create it lazily.
   */
  protected Map<String, WebviewCached> webviews;

  private Map<String, Map<String, PartialCacheContent>> partialCacheMap =
      new Hashtable<String, Map<String, PartialCacheContent>>();

  @Override
  public synchronized void resetAllWebViewsCached() {
    if (webviews != null) {
      webviews.clear();
      webviews = null;
    }
  }

  @Override
  public Map<String, PartialCacheContent> getParialCacheMap(String wvFolder) {
    // The check and insert run under the table's lock, so two callers asking for the same folder
    // get the same inner map.
    synchronized (partialCacheMap) {
      if (!partialCacheMap.containsKey(wvFolder)) {
        partialCacheMap.put(wvFolder, new Hashtable<String, PartialCacheContent>());
      }
      return partialCacheMap.get(wvFolder);
    }

  }

  @Override
  public void resetPartialMap(String wvFolder) {
    // Asking for a folder that has no map creates an empty one before clearing it.
    getParialCacheMap(wvFolder).clear();
  }

  @Override
  public void resetAllPartialMap() {
    for (String key : partialCacheMap.keySet()) {
      // Inner maps are cleared before being dropped, so callers holding a reference see them
      // empty.
      getParialCacheMap(key).clear();
    }
    partialCacheMap.clear();
  }

  @Override
  public synchronized void resetWebViewCached(String wvFolder) {
    if (webviews == null) {
      return;
    }

    // Illegal names are only logged, and any entry under that name stays cached.
    if (WebviewConstants.isIllegalWebviewName(wvFolder)) {
      log.warn("cannot reset a webview with a illegal name: " + wvFolder);
      return;
    }

    if (webviews.containsKey(wvFolder)) {
      webviews.remove(wvFolder);
    }
  }

  @Override
  public synchronized WebviewCached getWebViewCached(String wvFolder) {
    // The fill runs inside this lock, and the subclass's fill also locks this object, which is
    // allowed because the lock is reentrant.
    fillWebviewCached(wvFolder);
    if (!webviews.containsKey(wvFolder)) {
      return null;
    }
    return webviews.get(wvFolder);
  }

  @Override
  public synchronized WebView getWebView(String wvFolder) {
    fillWebviewCached(wvFolder);
    if (!webviews.containsKey(wvFolder)) {
      return null;
    }
    return webviews.get(wvFolder).getWebView();
  }

  @Override
  public synchronized HashMap<String, Object> getAttributes(String wvFolder) {
    fillWebviewCached(wvFolder);
    if (webviews.get(wvFolder) == null) {
      return null;
    }

    return webviews.get(wvFolder).getAttributes();
  }

  @Override
  public synchronized Object getAttribute(String wvFolder, String attributeName) {
    fillWebviewCached(wvFolder);
    if (webviews.get(wvFolder) == null) {
      return null;
    }
    return webviews.get(wvFolder).getAttribute(attributeName);
  }

  @Override
  public synchronized boolean hasAttribute(String wvFolder, String attributeName) {
    fillWebviewCached(wvFolder);
    if (webviews.get(wvFolder) == null) {
      return false;
    }
    return webviews.get(wvFolder).hasAttribute(attributeName);
  }

}
