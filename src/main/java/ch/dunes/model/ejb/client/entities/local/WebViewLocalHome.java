/*
 * Local EJB home for web views. It is reached through COMP_NAME or JNDI_NAME, creates views from a
 * WebView model object, and finds them by id, name or URL folder.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.webview.WebView;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface WebViewLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/WebViewLocal";
    public static final String JNDI_NAME = "vso-local/WebView";

    public WebViewLocal create(WebView webView) throws CreateException;
    public WebViewLocal create(WebView webView, String newEntityId) throws CreateException;
    public Collection findAll() throws FinderException;
    public Collection findAllForName(String name) throws FinderException;
    /**
     * Searches on the string WebViewLocal exposes through getUrlFolder. The result is a
     * Collection, so several views may share a folder.
     */
    public Collection findAllForUrlFolder(String urlFolder) throws FinderException;
    public WebViewLocal findByPrimaryKey(String id) throws FinderException;
}
