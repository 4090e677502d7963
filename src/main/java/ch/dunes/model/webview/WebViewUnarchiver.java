/*
 * Rebuilds web-view items, links and attributes from a zip archive held in memory. unarchive
 * resets the item types, items, links and properties fields, then walks the entries in order.
 * item-type.properties maps entry names to item types, links.xml is parsed into links, each
 * attribute_ entry becomes a property, and every other entry is loaded as an item of its mapped
 * type. unarchiveWebView then builds a WebView from those fields when an id attribute is present.
 * Each call overwrites the results of the previous one, so results must be read before the next
 * call.
 */
package ch.dunes.model.webview;

import ch.dunes.io.ByteArrayHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WebViewUnarchiver
{
	private Properties itemTypes = new Properties();
	private Properties webViewProperties;
	private byte[] datas;
	private Collection<WebViewItem> items;
	private List<WebViewLink> links;

	public WebViewUnarchiver() {
	}

	public Collection<WebViewItem> unarchiveWebViewItems(byte[] data) throws IOException {
		unarchive(data);
		return items;
	}

	public WebView unarchiveWebView(byte[] data) throws IOException {
		unarchive(data);

		// at this point we assume all data has been read.
		WebView ret = null;
		// Without an id attribute the result is null, even when items and links were read.
		if(webViewProperties.getProperty("id") != null) {
			ret = new WebView(webViewProperties.getProperty("id"));
			ret.initWebViewContent();

			ret.setName(webViewProperties.getProperty("name"));
			ret.setDescription(webViewProperties.getProperty("description"));
			ret.setVersion(webViewProperties.getProperty("version"));
			String ver = webViewProperties.getProperty("compatibility-version");
			if(ver != null) {
				// A missing compatibility-version gives 0. A non-numeric value throws
				// NumberFormatException out of this method.
				ret.setWebViewVersion(Integer.parseInt(ver));
			} else {
				ret.setWebViewVersion(WebView.WEBVIEW_VERSION_3_0);
			}
			ret.setAllowedOperations(webViewProperties.getProperty("allowed-operations"));
			ret.setUrlFolder(webViewProperties.getProperty("url-folder"));

			ret.setWebViewLinks(links);
			ret.setWebViewItems(items);

			ret.saveWebViewItems();
			ret.saveWebViewLinks();
		}
		return ret;
	}

	private void unarchive(byte[] data) throws IOException {
		itemTypes = new Properties();
		items = new Vector<WebViewItem>();
		links = new Vector<WebViewLink>();
		webViewProperties = new Properties();
		// Null data leaves empty collections and properties, so unarchiveWebView then returns
		// null.
		if(data != null) {
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			ZipInputStream archiveInput = new ZipInputStream(in);
			try {
			// read item types
			ZipEntry entry = archiveInput.getNextEntry();
			String itemTypeName = null;
			boolean propertiesLoaded = false;
			while(entry != null) {

				// Entry order matters here. item-type.properties must come before any item entry,
				// otherwise the first item entry throws IOException.
				if(entry.getName().equals("VSO-WEBVIEW-INF/item-type.properties")) {
					itemTypes.load(archiveInput);
					propertiesLoaded = true;
				} else if(entry.getName().equals("VSO-WEBVIEW-INF/links.xml")) {
					if(links != null) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						ByteArrayHelper.fillOutputStream(archiveInput, out, 1024);
						// The links XML is decoded with the platform default charset, while
						// attribute values use UTF-8.
						String linksXml = new String(out.toByteArray());
						XmlWebViewLinksReader webviewLinksReader = new XmlWebViewLinksReader();
						webviewLinksReader.parseWithContent(linksXml);
						links = webviewLinksReader.getLinks();
					}
				} else if(entry.getName().startsWith("VSO-WEBVIEW-INF/attribute_")) {
					String attributeName = entry.getName().substring("VSO-WEBVIEW-INF/attribute_".length());
					// The zip entry size is -1 when it is unknown. readAttribute then falls back
					// to a 1024-byte starting buffer.
					String value = readAttribute(archiveInput, (int)entry.getSize());
					webViewProperties.setProperty(attributeName, value);
				} else {
					if(propertiesLoaded == true) {
						itemTypeName = entry.getName();
						String itemType = itemTypes.getProperty(itemTypeName);
						// Entries with no mapped type are skipped without error.
						if(itemType != null) {
							WebViewItem newItem = WebViewItemFactory.getDefaultFactory().createItemOfType(itemType, itemTypeName);
							newItem.load(archiveInput);
							items.add(newItem);
						}
					} else {
						throw new IOException("Archive corrupted, entry 'VSO-WEBIEW-INF/item-type.properties' not set !");
					}
				}
				entry = archiveInput.getNextEntry();
			}

			} finally {
				// Closing the zip stream also closes the byte stream under it.
				archiveInput.close();
			}
		}
	}

	private String readAttribute(ZipInputStream in, int size) throws IOException {
		// The size only sets the buffer's starting capacity. The whole entry is read whatever its
		// value.
		if(size < 0) {
			size = 1024;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		ByteArrayHelper.fillOutputStream(in, out, 1024);
		return new String(out.toByteArray(), "UTF-8");
	}
}
