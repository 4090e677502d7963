/*
 * Keeps one shared web application object per JVM. It connects to the shared factory through the
 * first MBean server found and caches webviews by URL folder. It also holds item, template, plugin
 * image and per-webview attribute-sharing caches. Construction registers a call collector, creates
 * the item caches unless caching is disabled, and makes the new object the shared instance. It
 * then reinitializes, which clears the caches and reconnects, before registering the factory
 * listener. The shared factory is retained on each connect and released on the next one.
 */
package ch.dunes.web.webview;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.connection.SharedFactoryFinderHelper;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewLink;
import ch.dunes.stats.CallCollectorCenter;
import ch.dunes.stats.CallTracer;
import ch.dunes.util.EncryptHelper;
import ch.dunes.util.InternalUserToken;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.web.webview.engine.WebviewItemForCache;
import ch.dunes.web.webview.notifications.WebviewFactoryClientListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.naming.NamingException;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.parse.ComponentTemplate;
import org.jboss.logging.Logger;

/**
 * WebApplication. Note that it's a Singleton design pattern inside a single
 * JVM.
 * 
 */
public class WebApplication extends WebApplicationVisitorImpl implements
    Serializable {

  /** logger. */
  public static final Logger log = Logger.getLogger(WebApplication.class);

  /** serialization id. */
  private static final long serialVersionUID = 1L;

  /**
   * Set by every constructor call, so the most recently built object is the one the static getter
   * returns.
   */
  private static WebApplication instance;

  public static final String WEBVIEW_APPLICATION_NAME = "VMware Orchestrator";

  public static final String APPLICATION_VERSION = "3.2.0";

  /**
   * Computed once from the current year when the class loads, so it stays fixed while the class
   * stays loaded.
   */
  public static String APPLICATION_COPYRIGHTS_DATE = "2001-" + Calendar.getInstance().get(Calendar.YEAR);

  private String vsoServerHostname;

  private String autologinUser;

  private String autologinPassword;

  /**
   * Null before the first successful connect and after a failed one, which makes getSharedFactory
   * try to connect again.
   */
  private transient SharedVSOFactoryClient sharedFactory;

  private WebviewFactoryClientListener webviewFactoryClientListener;

  /**
   * Removal per webview relies on keys starting with the URL folder plus a slash; both item maps
   * stay null when caching is disabled, and the reset methods test for that.
   */
  private Map<String, WebviewItemForCache> webviewItems;

  private Map<String, ComponentTemplate> componentTemplateItems;

  private Hashtable<String, byte[]> pluginImages = new Hashtable<String, byte[]>();

  /**
   * Maps a webview URL folder to whether its attributes are shared; Hashtable rejects null keys,
   * which is why areAttributesShared handles a null folder without storing it.
   */
  private Hashtable<String, Boolean> areAttributesShared = new Hashtable<String, Boolean>();

  private boolean discardTapestryCache = false;

  private boolean discardTapestryCacheCommandFromWebviewFactoryClientListener = false;

  /**
   * Becomes true once reinitialize has processed the first webview with a URL folder and is never
   * reset, so later webviews are compared against stored values.
   */
  private boolean hasBeenInitialized = false;
  
  /**
   * Registered with the shared call collector center in the constructor and used by
   * beginNewWatcher.
   */
  private WebviewCallCollector collector = new WebviewCallCollector();

  /**
   * protected constructor (Singleton): the last created instance becomes the
   * shared one.
   */
  protected WebApplication() {
    
    CallCollectorCenter.getSharedCenter().registerCallCollector(collector);

    if (!WebviewConstants.isCacheDisabled()) {
      // Wrapped with synchronizedMap so that resetWebviewItemsCache can lock each map while
      // iterating its keys.
      webviewItems = Collections
          .synchronizedMap(new Hashtable<String, WebviewItemForCache>());
      componentTemplateItems = Collections
          .synchronizedMap(new Hashtable<String, ComponentTemplate>());
    }

    if (instance != null) {
      log
          .warn("WEB - A new instance of WebApplication is created");
    }

    instance = this;
    
    // reinitialize connects the shared factory and swallows any failure, so register must come
    // after it. When no factory could be reached, the listener is added by the next connect.
    reinitialize();

    register();
  }

  @Override
  public void fillWebviewCached(String wvFolder) {
    // Null folders and folders containing a colon are never looked up or cached, so the getters
    // return null for them whenever the map already exists.
    if (wvFolder == null) {
      return;
    }

    if (wvFolder.indexOf(":") > -1) {
      return;
    }

    synchronized (this) {
      // The map is dropped by resetAllWebViewsCached and rebuilt lazily here.
      if (webviews == null) {
        webviews = new HashMap<String, WebviewCached>();
      }
      if (webviews.containsKey(wvFolder)) {
        // already cached
        return;
      }

      WebView webview = null;

      // A factory failure is only logged; nothing is cached, so the next call for this folder
      // tries again.
      try {
        webview = WebviewHelper.getWebView(wvFolder, getFactory());
      } catch (FactoryException e) {
        log.error("Error when getting webview " + wvFolder, e);
      }

      if (webview == null) {
        log.debug("No webview for url folder: " + wvFolder);
        return;
      }

      webviews.put(wvFolder, new WebviewCached(webview));
    }

  }

  public void reinitialize() {
    resetAllWebViewsCached();
    resetAllPartialMap();

    resetAllWebviewItemsCache();

    // Any failure below, including a failed connect, is logged and ends the loop, leaving the
    // caches empty and the flags partly updated.
    try {
      connectSharedFactory();
      // 1 - we get webviews
      Collection<WebView> webviews = getFactory().getAllWebViews();

      for (WebView w : webviews) {
        // Webviews without a URL folder are skipped below, so the name fallback never reaches the
        // flag table.
        String urlFolder = w.getUrlFolder() != null ? w.getUrlFolder() : w
            .getName();
        if (w.getUrlFolder() != null) {
          boolean newValue = shouldAttributesBeShared(w);
          // Only the first webview with a URL folder is stored directly. Later ones go through
          // areAttributesShared, which stores true for an unseen folder, so a value is written
          // only when it differs from the stored or default one. Example: an unknown folder whose
          // link says false is first stored as true, then overwritten with false.
          if (!this.hasBeenInitialized) {
            this.setAreAttributesSharedForWebview(w, newValue);
            this.hasBeenInitialized = true;
          } else {
            boolean oldValue = areAttributesShared(urlFolder);
            if (oldValue != newValue) {
              log.info(String
                  .format("The webview '%s' attribute '%s' has been changed with %s",
                      urlFolder, "areAttributesShared",
                      Boolean.toString(newValue)));
              this.setAreAttributesSharedForWebview(w, newValue);
            }
          }
        }
      }
    } catch (Exception e) {
      log.error("Error when trying to reinitialize webviews", e);
    }
  }

  @Override
  public void resetWebViewCached(String wvFolder) {
    // The superclass removes the cached entry, so getWebView below fetches it from the factory
    // again and re-caches it.
    super.resetWebViewCached(wvFolder);
    try {
      WebView wv = getWebView(wvFolder);
      // If the folder no longer resolves to a webview, this call fails and the catch logs it,
      // leaving the stored flag as it was.
      boolean newValue = shouldAttributesBeShared(wv);
      if (this.areAttributesShared(wvFolder) != newValue) {
        log
            .info(String
                .format(
                    "The webview '%s' attribute '%s' has been changed with %s",
                    wvFolder, "areAttributesShared",
                    Boolean.toString(newValue)));
        this.setAreAttributesSharedForWebview(wv, newValue);
      }
    } catch (Exception e) {
      log.error("Error when trying to reinitialize webview " + wvFolder, e);
    }
  }

  /**
   * @param cycle
   *        the cycle
   * @return the web application
   */
  public static WebApplication getWebApplication(IRequestCycle cycle) {
    // Looked up through the Tapestry application state manager under the key vso-application, so
    // the object is whatever the configured state object factory built.
    return (WebApplication) cycle.getInfrastructure().getApplicationStateManager()
        .get(
            "vso-application");
  }

  /**
   * @return Returns the instance.
   */
  public static WebApplication getWebApplication() {
    // Logs but still returns null when no instance has been constructed yet.
    if (instance == null) {
      log.error("WebApplication is not instanciated.");
    }
    return instance;
  }

  /**
   * @return host:port
   */
  public String getVsoServerHostname() {
    // Built once from two system properties and cached; a missing property appears as the text
    // null, for example null:8080.
    if (vsoServerHostname == null) {
      String port = System.getProperty("ch.dunes.net.jboss-server.port");
      String host = System.getProperty("jboss.bind.address");

      vsoServerHostname = host + ":" + port;
    }

    return vsoServerHostname;
  }

  /**
   * @return the autologinPassword
   */
  public String getAutologinPassword() {
    if (autologinPassword == null) {
      // Decrypted once and cached; if the result is null, the next call decrypts again.
      autologinPassword = EncryptHelper.decrypt(System
          .getProperty("ch.dunes.weboperator.autologin.password"));
    }
    return autologinPassword;
  }

  /**
   * @return the autologinUser
   */
  public String getAutologinUser() {
    if (autologinUser == null) {
      autologinUser = System.getProperty("ch.dunes.weboperator.autologin.user");
    }
    return autologinUser;
  }

  /**
   * Release the shared factory
   */
  private void disconnectSharedFactory() {
    if (sharedFactory != null) {
      sharedFactory.release();
      sharedFactory = null;
    }
  }

  /**
   * Synchronized with connectSharedFactory so concurrent callers do not both connect; a failed
   * connect throws and leaves the field null.
   */
  public synchronized SharedVSOFactoryClient getSharedFactory() throws FactoryException {
    if (sharedFactory == null) {
      connectSharedFactory();
    }

    return sharedFactory;
  }

  @Override
  public VSOFactoryClient getFactory() throws FactoryException {
    return getSharedFactory();
  }

  private synchronized void connectSharedFactory() throws FactoryException {
    log.debug("WEB - Connecting to the shared factory.");

    // The previous factory is released and cleared before the lookup, so if the lookup throws, the
    // field stays null and the next getSharedFactory call retries.
    disconnectSharedFactory();

    // Takes the first MBean server found in this JVM; if none exists, next() throws
    // NoSuchElementException rather than FactoryException.
    MBeanServer mbeanServer = MBeanServerFactory
        .findMBeanServer(null).iterator().next();
    try {
      sharedFactory = SharedFactoryFinderHelper.findFactory(mbeanServer,
          new InternalUserToken());
    } catch (DunesMBeanException e) {
      log.warn("DunesMBeanException catched", e);
      throw new FactoryException("DunesMBeanException");
    } catch (NamingException e) {
      log.warn("NamingException catched", e);
      throw new FactoryException("NamingException");
    }

    // Pairs with the release in disconnectSharedFactory.
    sharedFactory.retain();
    // The listener is removed first, so a reconnect to the same factory does not add it twice.
    if (webviewFactoryClientListener != null) {
      sharedFactory.removePolicyFactoryClientListener(webviewFactoryClientListener);
      sharedFactory.addPolicyFactoryClientListener(webviewFactoryClientListener);
    }
  }

  private void register() {
    if (log.isDebugEnabled()) {
      log.debug("WEB - Registering WebviewFactoryClientListener");
    }

    // A new listener replaces the field on each call, and connectSharedFactory later re-adds
    // whichever listener the field holds.
    webviewFactoryClientListener = new WebviewFactoryClientListener(this);
    if (sharedFactory != null) {
      sharedFactory.addPolicyFactoryClientListener(webviewFactoryClientListener);
    }
  }

  public void unregister() {
    log.debug("WEB - Unregistering WebviewFactoryClientListener");
    // The listener field is kept, so a later connectSharedFactory adds it again.
    if (sharedFactory != null) {
      sharedFactory
          .removePolicyFactoryClientListener(webviewFactoryClientListener);
    }
  }

  /**
   * @return the webviewItems
   */
  public Map<String, WebviewItemForCache> getWebviewItems() {
    return webviewItems;
  }

  /**
   * @return the componentTemplateItems
   */
  public Map<String, ComponentTemplate> getComponentTemplateItems() {
    return componentTemplateItems;
  }

  /**
   * @return the discardTapestryCache
   */
  public boolean isDiscardTapestryCache() {
    return discardTapestryCache;
  }

  /**
   * @param discardTapestryCache
   *        the discardTapestryCache to set
   */
  public void setDiscardTapestryCache(boolean discardTapestryCache) {
    this.discardTapestryCache = discardTapestryCache;
  }

  /**
   * @return the discardTapestryCacheCommandFromWebviewFactoryClientListener
   */
  public boolean isDiscardTapestryCacheCommandFromWebviewFactoryClientListener() {
    return discardTapestryCacheCommandFromWebviewFactoryClientListener;
  }

  /**
   * @param discardTapestryCacheCommandFromWebviewFactoryClientListener
   *        the discardTapestryCacheCommandFromWebviewFactoryClientListener to
   *        set
   */
  public void setDiscardTapestryCacheCommandFromWebviewFactoryClientListener(
      boolean discardTapestryCacheCommandFromWebviewFactoryClientListener) {
    this.discardTapestryCacheCommandFromWebviewFactoryClientListener =
        discardTapestryCacheCommandFromWebviewFactoryClientListener;
  }

  /**
   * Returned directly, so callers read and change the shared table.
   */
  public Hashtable<String, byte[]> getPluginImages() {
    return pluginImages;
  }

  public void resetAllWebviewItemsCache() {
    // With caching disabled both maps are null, so there is nothing to clear.
    if (WebviewConstants.isCacheDisabled()) {
      return;
    }

    if (getWebviewItems() != null) {
      getWebviewItems().clear();
    }
    if (getComponentTemplateItems() != null) {
      getComponentTemplateItems().clear();
    }

    log.info("WEB - Removed all items from cache for all webviews");

  }

  public void resetWebviewItemsCache(String webviewUrlFolder) {
    if (WebviewConstants.isCacheDisabled()) {
      return;
    }

    if ((getWebviewItems() == null) && (getComponentTemplateItems() == null)) {
      log.info("WEB - Not items to reset in the webview url folder: "
          + webviewUrlFolder);
      return;
    }
    if (getWebviewItems() != null) {
      ArrayList<String> itemsToDelete = new ArrayList<String>();
      // Iterating a synchronizedMap view requires holding its lock, so keys are collected first
      // and removed after the lock is released. The slash keeps folder ab from matching keys of
      // folder abc: ab/page is removed, abc/page stays.
      synchronized (getWebviewItems()) {
        for (String keyname : getWebviewItems().keySet()) {
          if (keyname.startsWith(webviewUrlFolder + "/")) {
            itemsToDelete.add(keyname);
          }
        }
      }

      // just for debug
      long i = 0;
      for (String key : itemsToDelete) {
        getWebviewItems().remove(key);
        i++;
      }
      String fileText = null;
      if (i > 0) {
        fileText = i + " files";
      } else {
        fileText = "no file";
      }
      log.info("WEB - Removed " + fileText
          + " from cache for webview folder: " + webviewUrlFolder);
    }

    if (getComponentTemplateItems() != null) {
      ArrayList<String> itemsToDelete = new ArrayList<String>();
      // Same prefix rule and locking as for the item map above.
      synchronized (getComponentTemplateItems()) {
        for (String keyname : getComponentTemplateItems().keySet()) {
          if (keyname.startsWith(webviewUrlFolder + "/")) {
            itemsToDelete.add(keyname);
          }
        }
      }

      // just for debug
      long i = 0;
      for (String key : itemsToDelete) {
        getComponentTemplateItems().remove(key);
        i++;
      }
      String fileText = null;
      if (i > 0) {
        fileText = i + " files";
      } else {
        fileText = "no file";
      }
      log.info("WEB - Removed " + fileText
          + " templates from cache for webview folder: " + webviewUrlFolder);
    }
  }

  private void setAreAttributesSharedForWebview(WebView w, boolean value) {
    // Callers pass only webviews whose URL folder is non-null, since Hashtable rejects a null key.
    areAttributesShared.put(w.getUrlFolder(), value);
  }

  public boolean areAttributesShared(String webviewFolder) {
    // A null folder yields true without touching the table.
    Boolean value = webviewFolder == null ? Boolean.TRUE : areAttributesShared.get(webviewFolder);
    if (value == null) {
      // unknown webviews default to shared attributes
      areAttributesShared.put(webviewFolder, true);
      return true;
    } else {
      return value;
    }
  }

  /**
   * @param w
   * @return false only if an "areAttributesShared" link is set to "false"
   */
  private boolean shouldAttributesBeShared(WebView w) {
    for (WebViewLink a : w.getWebViewLinks()) {
      // Name and value are compared ignoring case; a null value or any value other than false
      // leaves the webview shared.
      if (a.getName().equalsIgnoreCase("areAttributesShared")) {
        String value = a.getStringValue();
        if (value != null && value.equalsIgnoreCase("false")) {
          return false;
        }
      }
    }
    return true;
  }
  
  public CallTracer.CallWatcher beginNewWatcher(String fromWhere) {
    // The returned watcher is open, and callers end it themselves, as WebObject does on every
    // path.
    return collector.markBegin(fromWhere);
  }

}
