/*
 * Local EJB home for web view content. It creates records from a WebViewContent model object and
 * finds them by id, all at once, or by web view id.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.webview.WebViewContent;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface WebViewContentLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/WebViewContentLocal";
    public static final String JNDI_NAME = "vso-local/WebViewContent";

    public WebViewContentLocal create(WebViewContent webViewContent) throws CreateException;
    /**
     * Adds a caller-chosen newEntityId; a duplicate key raises DuplicateKeyException.
     */
    public WebViewContentLocal create(WebViewContent webViewContent, String newEntityId) throws CreateException;
    public Collection findAll() throws FinderException;
    /**
     * An empty Collection means no content refers to that web view id.
     */
    public Collection findAllForWebViewId(String webViewId) throws FinderException;
    public WebViewContentLocal findByPrimaryKey(String id) throws FinderException;
}
