/*
 * Builds an in-memory zip archive from a web view and its items. archiveWebView or
 * archiveWebViewItems set the shared webView and items fields, then archive() writes the entries
 * and leaves the result in datas. When a web view is set, each of its attributes goes into its own
 * VSO-WEBVIEW-INF/attribute_<name> entry, followed by VSO-WEBVIEW-INF/links.xml. When items are
 * set, VSO-WEBVIEW-INF/item-type.properties maps each item path to its type, and then each item is
 * written under its own path. The fields stay set between calls, so an instance archives whatever
 * webView and items it last received.
 */
package ch.dunes.model.webview;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.util.DunesServerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Allows to archive a web view.
 * A web view is a zip archive containing:
 * - VSO-WEBVIEW-INF/: information about the web view itself (name, description and
 * links to other resources. The links are stored in a XML file).
 * - All files contained in the web view (css, html pages, images, ...)
 */
public class WebViewArchiver {

    private WebView webView;
    private Collection<WebViewItem> items;
    private byte[] datas;
    private Properties itemTypes = new Properties();

    /**
     * Sets only the items. webView keeps its earlier value, which is null on a fresh instance, so
     * in that case the archive holds just the type map and the item entries.
     */
    public byte[] archiveWebViewItems(Collection<WebViewItem> items) throws IOException {
        this.items = items;
        archive();
        return this.datas;
    }

    /**
     * archive a webview in a zip archive
     *
     * @param aWebView the webview to archive
     * @return a byte array with the archive zip
     * @throws IOException if a problem occurs during archive
     */
    public byte[] archiveWebView(final WebView aWebView)
            throws IOException, DunesServerException {

        this.webView = aWebView;
        // The items come from the web view itself, so both the VSO-WEBVIEW-INF entries and every
        // item are written.
        this.items = webView.getWebViewItems();

        archive();

        return this.datas;

    }

    /**
     * Create a zip with data.
     *
     * @throws IOException if an error occurs
     */
    public void archive() throws IOException {

        // itemTypes is reused across calls; without clearing it, paths from an earlier archive
        // would still appear in item-type.properties.
        this.itemTypes.clear();

        // store the webview in a zip
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10000);
        ZipOutputStream zos = new ZipOutputStream(baos);

        if (this.webView != null) {

            // store the webview
            appendWebViewEntry(zos);
            appendLinksEntry(zos);

        }

        if (this.items != null) {

            // store the item type properties file
            appendItemTypeEntry(zos);

            // stores all items
            for (WebViewItem item : this.items) {
                appendWebViewItem(zos, item);
            }
        }

        zos.flush();
        // close() must come before toByteArray because it finishes the last entry and writes the
        // zip's central directory, without which the bytes are not a readable archive.
        zos.close();
        baos.close();

        this.datas = baos.toByteArray();
    }

    /**
     * Append a zip entry that contains all links.
     *
     * @param aZos the zip output stream
     * @throws IOException if an error occurs
     */
    private void appendLinksEntry(ZipOutputStream aZos) throws IOException {

        // The entry is always created, so a web view without links still yields an empty
        // links.xml; the XML is encoded with the platform default charset, unlike the attributes,
        // which use UTF-8.
        final String linksPath = "VSO-WEBVIEW-INF/links.xml";
        ZipEntry zipEntry = new ZipEntry(linksPath);

        aZos.putNextEntry(zipEntry);

        final String xmlLinks = this.webView.getXmlLinks();
        if (xmlLinks != null) {
            final ByteArrayInputStream bais = new ByteArrayInputStream(xmlLinks.getBytes());
            ByteArrayHelper.fillOutputStream(bais, aZos, 1024);
        }

        aZos.flush();

    }

    /**
     * Append a zip entry that contains all webview informations except links.
     *
     * @param aZos the zip output stream
     * @throws IOException if an error occurs
     */
    private void appendWebViewEntry(ZipOutputStream aZos) throws IOException {


        storeAttribute(aZos, "id", this.webView.getId());
        storeAttribute(aZos, "name", this.webView.getName());
        storeAttribute(aZos, "description", this.webView.getDescription());
        storeAttribute(aZos, "version", this.webView.getVersion());
        storeAttribute(aZos, "allowed-operations", this.webView.getAllowedOperations());
        storeAttribute(aZos, "url-folder", this.webView.getUrlFolder());
        // The compatibility version is turned into text by string concatenation, e.g. a version of
        // 3 is stored as the text "3".
        storeAttribute(aZos, "compatibility-version", this.webView.getWebViewVersion() + "");

    }

    private void storeAttribute(ZipOutputStream aZos, String attributeName, String value) throws IOException {

        // Entry name example: the attribute name url-folder gives
        // VSO-WEBVIEW-INF/attribute_url-folder.
        final String attributePath = "VSO-WEBVIEW-INF/attribute_" + attributeName;
        ZipEntry zipEntry = new ZipEntry(attributePath);

        // putNextEntry closes any open entry first, so each attribute's bytes land only in its own
        // entry; a null value leaves the entry empty.
        aZos.putNextEntry(zipEntry);

        if (value != null) {
            final ByteArrayInputStream bais = new ByteArrayInputStream(value.getBytes("UTF-8"));
            ByteArrayHelper.fillOutputStream(bais, aZos, 1024);
        }

        aZos.flush();
    }

    /**
     * Append a zip entry that contains all web view items types.
     *
     * @param aZos an output stream
     * @throws IOException if an error occurs
     */
    private void appendItemTypeEntry(ZipOutputStream aZos) throws IOException {

        // store the type of the item in a properties file
        final String typePath = "VSO-WEBVIEW-INF/item-type.properties";

        ZipEntry typeEntry = new ZipEntry(typePath);

        aZos.putNextEntry(typeEntry);

        for (WebViewItem item : items) {

            final String path = item.getPath();
            final String type = item.getType();

            // When several items share a path, only the type of the last such item is kept.
            this.itemTypes.setProperty(path, type);
        }

        // Properties.store writes the comment line, a timestamp comment, and one escaped key=value
        // line per item path.
        this.itemTypes.store(aZos, "Don't modify");
        aZos.flush();
    }

    /**
     * Append a webview item in a zip.
     * Webview item is a css, html, image,... with its location.
     *
     * @param aZos an output stream
     * @param aItem a webview item
     * @throws IOException if an error occurs
     */
    private void appendWebViewItem(ZipOutputStream aZos, WebViewItem aItem) throws IOException {

        // The item path is used as the entry name as is; two items with the same path make
        // ZipOutputStream throw a ZipException for the duplicate entry.
        ZipEntry zipEntry = new ZipEntry(aItem.getPath());

        aZos.putNextEntry(zipEntry);

        // The item writes its raw content straight into the open entry.
        aItem.store(aZos);

        aZos.flush();
    }
}
