/*
 * Static helpers for web views. They filter a view's items down to web application archives, copy
 * one view's fields into another, and check through a factory query that no other web view uses a
 * URL folder. The regex constants share one character class of letters, digits, underscore and
 * hyphen.
 */
package ch.dunes.model.webview;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionEqual;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class WebViewHelper {

    private static final String REGEXP_PATTERN = "a-zA-Z0-9_-";
    /**
     * Matches one character outside the allowed class; in "my view!" it matches the space and the
     * exclamation mark.
     */
    public static final String REPLACEMENT_REGEXP = "[^" + REGEXP_PATTERN + "]";
    /**
     * Matches a run of allowed characters of any length, including the empty string.
     */
    public static final String MATCHING_REGEXP = "[" + REGEXP_PATTERN + "]*";

    private WebViewHelper() {
        // nothing to do here
    }

    public static Collection<WebViewItemWar> getWebApplicationItems(WebView webView) {
        Collection<WebViewItemWar> bucket = new Vector<WebViewItemWar>();
        Collection<WebViewItem> items = webView.getWebViewItems();
        for (WebViewItem item : items) {
            if (item instanceof WebViewItemWar) {
                // Keeps the item order and drops every item that is not a WebViewItemWar.
                bucket.add((WebViewItemWar) item);
            }
        }
        return bucket;
    }

    public static WebView cloneWebView(WebView oSrc, String cloneFile) {
        WebView cloned = new WebView(null, null);
        // The content object must exist before the copy, because cloneWebView sets the content
        // bytes on it.
        cloned.initWebViewContent();
        cloneWebView(oSrc, cloned);
        // Runs after the copy so the given name replaces the source's name.
        cloned.setName(cloneFile);
        return cloned;
    }

    public static void cloneWebView(WebView oSrc, WebView oTar) {

        oTar.setName(oSrc.getName());
        oTar.setDescription(oSrc.getDescription());
        // The target shares the source's content array; the bytes themselves are not copied.
        oTar.getWebViewContent().setContent(oSrc.getWebViewContent().getContent());
        oTar.setXmlLinks(oSrc.getXmlLinks());
        oTar.setVersion(oSrc.getVersion());
        oTar.setWebViewVersion(oSrc.getWebViewVersion());
        oTar.setVersionHistory(
                VersionHistory.newWithXmlContent(oSrc.getVersionHistory().getXmlContent()));
        oTar.setAllowedOperations(oSrc.getAllowedOperations());
        oTar.setUrlFolder(oSrc.getUrlFolder());

    }

    /**
     * Check if the given path is unique within all webViews
     *
     * @param urlFolder the path to check
     * @param selectedWebView the current selected web view. Can be null. The WebView will not be checked.
     * @param factory the factory used to query the web views
     * @return true if it is unique otherwise false
     */
    public static boolean isUrlPathUnique(String urlFolder, WebView selectedWebView, IVSOFactory factory) {

        WebView current = selectedWebView;

        try {

            DunesQueryResult qRes = factory.findForQuery(
                    "WebView",
                    new DunesQuery(new QueryExpressionEqual("urlFolder", urlFolder))
            );

            if (qRes != null && qRes.getTotalCount() > 0) {

                List webViews = qRes.getElements();

                if (current != null) {
                    // List.remove uses equals, so the selected view drops out; e.g. if the query
                    // finds only the selected view, the list ends up empty and the path counts as
                    // unique.
                    webViews.remove(current);
                }

                if (webViews.size() > 0) {
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during the query counts as not unique.
            return false;
        }

        return true;

    }

}
