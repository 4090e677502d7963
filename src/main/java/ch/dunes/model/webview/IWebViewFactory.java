package ch.dunes.model.webview;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerType;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * The WebViewFactory
 */
public interface IWebViewFactory {

    /**
     * Gets a webview for a certain id
     * 
     * @return WebView
     * 
     */
    @VSOMethodId("getWebViewForId")
    @VSOAllowedLicense()
    WebView getWebViewForId(String id) throws RemoteException,
            DunesServerException;

    /**
     * inserts a webview
     * 
     * @param webView The webview which you want to have inserted
     */
    @VSOMethodId("insertWebView")
    @VSOAllowedLicense({VSOServerType.SERVER, VSOServerType.REPOSITORY})
    WebView insertWebView(WebView webView) throws RemoteException,
            DunesServerException;

    /**
     * inserts a webview together with its content and version history
     * 
     * @param webView The webview which you want to have inserted
     * @param content The content of the webview
     * @param versionHistory The versionhistory of the webview
     */
    @VSOMethodId("insertNewWebView")
    @VSOAllowedLicense({VSOServerType.SERVER, VSOServerType.REPOSITORY})
    WebView insertNewWebView(WebView webView,
                             WebViewContent content,
                             VersionHistory versionHistory)
            throws RemoteException,
            DunesServerException;

    /**
     * imports a webview with its content, version history and signature
     * 
     * @param webView
     */
    @VSOMethodId("importWebView")
    @VSOAllowedLicense()
    WebView importWebView(WebView webView,
                          WebViewContent content,
                          VersionHistory versionHistory,
                          ContentSignature signature) throws RemoteException,
            DunesServerException;

    /**
     * updates the webview
     * 
     * @param webView the webview which you want to have updated
     */
    @VSOMethodId("updateWebViewOnly")
    @VSOAllowedLicense({VSOServerType.SERVER, VSOServerType.REPOSITORY})
    void updateWebViewOnly(WebView webView) throws RemoteException,
            DunesServerException;

    /**
     * deletes a webview
     * 
     * @param webView the webview which you want to have deleted
     */
    @VSOMethodId("deleteWebView")
    @VSOAllowedLicense({VSOServerType.SERVER, VSOServerType.REPOSITORY})
    void deleteWebView(WebView webView) throws RemoteException,
            DunesServerException;

    /**
     * Gets all webviews
     * 
     * @return a collection holding all webviews
     */
    @VSOMethodId("getAllWebViews")
    @VSOAllowedLicense()
    Collection getAllWebViews() throws RemoteException, DunesServerException;

    /**
     * Gets the webview for a certain webview name
     * 
     * @return WebView
     */
    @VSOMethodId("getWebViewForName")
    @VSOAllowedLicense()
    WebView getWebViewForName(String webViewName) throws RemoteException,
            DunesServerException;

    /**
     * Gets the webview for a certain urlFolder
     * 
     * @return WebView
     */
    @VSOMethodId("getWebViewForUrlFolder")
    @VSOAllowedLicense()
    WebView getWebViewForUrlFolder(String urlFolder) throws RemoteException,
            DunesServerException;

    /**
     * Gets the webview content for a specific webview
     * 
     * @return WebViewContent
     */
    @VSOMethodId("getWebViewContent")
    @VSOAllowedLicense()
    WebViewContent getWebViewContent(WebView webView) throws RemoteException,
            DunesServerException;

    /**
     * updates a webview and its content
     */
    @VSOMethodId("updateWebViewWithContent")
    @VSOAllowedLicense({VSOServerType.SERVER, VSOServerType.REPOSITORY})
    void updateWebViewWithContent(WebView webView, WebViewContent content)
            throws RemoteException,
            DunesServerException;
}
