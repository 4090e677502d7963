/*
 * Watches factory change notifications for webviews and reacts to their state changes by clearing
 * caches. It remembers the last state seen for each webview, keyed by URL folder. Each edit is
 * compared with that remembered state. A change from 0 to 1 (published) requests a Tapestry cache
 * discard and resets the cached webview. A change from 1 to 0 (disabled) clears the webview's item
 * cache and resets the cached webview. A repeat of 0 resets the cached webview only when caching
 * is disabled. The Tapestry and item cache steps, and the info logs about state changes, apply
 * only when the visitor is a WebApplication. Connection, error and JMS callbacks do nothing.
 */
package ch.dunes.web.webview.notifications;

import ch.dunes.model.client.VSOFactoryChangeToken;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClientListener;
import ch.dunes.model.client.VSOFactoryMessage;
import ch.dunes.model.webview.WebView;
import ch.dunes.web.webview.WebApplication;
import ch.dunes.web.webview.WebApplicationVisitor;
import ch.dunes.web.webview.WebviewConstants;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.jboss.logging.Logger;

public class WebviewFactoryClientListener implements VSOFactoryClientListener
{
    public static final Logger log = Logger.getLogger(WebviewFactoryClientListener.class);
    /**
     * URL folder to last seen state; only the values 0 and 1 trigger any action.
     */
    private Map<String, Integer> webviewStates = Collections.synchronizedMap(new Hashtable<String, Integer>());

    private WebApplicationVisitor webAppVisit;
    
    public WebviewFactoryClientListener(WebApplicationVisitor webAppVisit)
    {
        this.webAppVisit = webAppVisit;
    }


    public void factoryConnectionAvailable(VSOFactoryClient vsoFactoryClient)
    {
    }


    public void factoryConnectionLost(VSOFactoryClient vsoFactoryClient, Exception e)
    {
    }


    public void factoryError(VSOFactoryClient vsoFactoryClient, Exception e)
    {
    }


    public void factoryObjectsChanged(VSOFactoryClient vsoFactoryClient, VSOFactoryChangeToken vsoFactoryChangeToken)
    {
        // Changes whose owner is not a WebView are ignored.
        if ( vsoFactoryChangeToken.getOwner() instanceof WebView ) {
            WebView webview = (WebView)vsoFactoryChangeToken.getOwner();
            if ( vsoFactoryChangeToken.getOperation().equalsIgnoreCase("edit") ) {
                // A folder seen for the first time has no previous state, so no cache is touched;
                // at most a publish message is logged.
                if ( webviewStates.containsKey(webview.getUrlFolder()) ) {
                    // state 0 -> 1: the webview has just been published
                    if (webviewStates.get(webview.getUrlFolder()).intValue() == WebView.STATE_NONACTIVE && 
                            webview.getState() == WebView.STATE_ACTIVE) {
                        
                        if (webAppVisit instanceof WebApplication)
                            log.info("WEB - The webview " + webview.getName() + " has just been published.");

                        // Only sets flags for a later discard; the cached webview itself is reset
                        // immediately after.
                        discardTapestryCache();
                        webAppVisit.resetWebViewCached(webview.getUrlFolder());
                    // state 1 -> 0: the webview has just been disabled
                    } else if (webviewStates.get(webview.getUrlFolder()).intValue() == WebView.STATE_ACTIVE && 
                            webview.getState() == WebView.STATE_NONACTIVE) {
                            
                            if (webAppVisit instanceof WebApplication)
                                log.info("WEB - The webview " + webview.getName() + " has just been disabled");
                                
                            // Item cache clearing is a no-op unless the visitor is a
                            // WebApplication.
                            resetWebviewItemsCache(webview.getUrlFolder());
                            webAppVisit.resetWebViewCached(webview.getUrlFolder());
                            
                    } else if (webviewStates.get(webview.getUrlFolder()).intValue() == WebView.STATE_NONACTIVE && 
                            webview.getState() == WebView.STATE_NONACTIVE) {
                        
                        // With caching disabled, every edit of an unpublished webview refreshes
                        // its cached copy.
                        if (WebviewConstants.isCacheDisabled())
                            webAppVisit.resetWebViewCached(webview.getUrlFolder());
                    }
                } else { 
                    
                    if (webview.getState() == WebView.STATE_ACTIVE)
                        if (webAppVisit instanceof WebApplication)
                            log.info("WEB - The NEW webview " + webview.getName() + " has just been published.");
                }
                // The state is stored after the comparison, for every edit including 1 to 1, so
                // the next edit is compared against this one.
                webviewStates.put(webview.getUrlFolder(), webview.getState());
            } else if ( vsoFactoryChangeToken.getOperation().equalsIgnoreCase("del") && webview.getState() == WebView.STATE_ACTIVE ) {
                // Deletions are only logged, and only for webviews in state 1; the stored state
                // for the folder is left in place.
                log.info("WEB - The webview " + webview.getName() + " has just been deleted.");
            } else {
                // Deletions of unpublished webviews and any other operation fall through here and
                // are only logged.
                log.info("WEB - The webview " + webview.getName() + " action is: " + vsoFactoryChangeToken.getOperation());
                log.info("WEB - The webview " + webview.getName() + " state is: " + webview.getState());
            }
        }
    }

    /**
     * Does nothing for non-WebApplication visitors or when caching is disabled. Otherwise it sets
     * two flags on the application; the discard itself happens on its next call, as the log says.
     */
    private void discardTapestryCache() {
        if (!(webAppVisit instanceof WebApplication))
            return;
        
        if (WebviewConstants.isCacheDisabled())
            return;
        
        WebApplication webApp = (WebApplication)webAppVisit;
        
        log.info("WEB - Next call will discard tapestry cache.");
        webApp.setDiscardTapestryCache(true);
        webApp.setDiscardTapestryCacheCommandFromWebviewFactoryClientListener(true);
    }
    
    /**
     * Delegates to the WebApplication; other visitor types have no item cache here.
     */
    private void resetWebviewItemsCache(String webviewUrlFolder) {
        if (!(webAppVisit instanceof WebApplication))
            return;
            
        WebApplication webApp = (WebApplication)webAppVisit;
        webApp.resetWebviewItemsCache(webviewUrlFolder);
    }
    

    
    public void factoryJMSReceived(VSOFactoryClient vsoFactoryClient, VSOFactoryMessage vsoFactoryMessage)
    {
    }

}
