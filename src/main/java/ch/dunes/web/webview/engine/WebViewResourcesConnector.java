/*
 * Serves webview items by first looking them up among the webview's own items. When an item is
 * absent, it delegates to the VsoResourcesConnector created in the constructor, which handles
 * resource-element paths. Template text ending in ".html" is run through WebviewTemplateParser.
 * getWebviewContent returns raw bytes with a MIME type taken from the file extension. Default page
 * names are found by probing WebviewConstants.DEFAULT_PAGES in array order.
 */
package ch.dunes.web.webview.engine;

import ch.dunes.io.FileHelper;
import ch.dunes.model.fileattachment.MimeTypeHelper;
import ch.dunes.model.webview.IWebViewItemStringContent;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewItem;
import ch.dunes.model.webview.WebViewItemBinary;
import ch.dunes.model.webview.WebViewItemCss;
import ch.dunes.model.webview.WebViewItemHtmlContent;
import ch.dunes.model.webview.WebViewItemImage;
import ch.dunes.model.webview.WebViewItemTextContent;
import ch.dunes.model.webview.WebViewItemXmlContent;
import ch.dunes.web.webview.WebviewConstants;

import org.apache.hivemind.ApplicationRuntimeException;
import org.jboss.logging.Logger;

public class WebViewResourcesConnector implements IResourcesConnector
{
	static public final Logger log = Logger.getLogger(WebViewResourcesConnector.class);
	private VsoResourcesConnector vsoResourcesConnector;

	public WebViewResourcesConnector()
	{
		if (log.isTraceEnabled())
		{
			log.trace("Constructor call: WebViewResourcesManager()");
		}
		this.vsoResourcesConnector = new VsoResourcesConnector();
	}

	/**
	 * A null webview returns false; an item of the webview returns true. Otherwise the answer
	 * comes from the resource-element connector.
	 */
	public boolean isItemExist(String itemPath, WebView webview)
	{
		if (webview == null)
			return false;
		WebViewItem item = webview.getWebViewItemForPath(itemPath);
		if (log.isTraceEnabled())
			log.trace("The item '" + itemPath + "' " + (item != null ? "exists." : "doesn't exist."));
		if (item == null)
		{
			return vsoResourcesConnector.isItemExist(itemPath, webview);
		}
		else
		{
			return true;
		}
	}

	public String getTapestryFileContent(String componentName, WebView webview)
	{
		WebViewItem item = webview.getWebViewItemForPath(componentName);
		if (item == null)
		{
			return vsoResourcesConnector.getTapestryFileContent(componentName, webview);
		}
		else
		{
			String content = null;
			// String items give their value and binary items are decoded with the platform default
			// charset; any other item type throws.
			if (item instanceof IWebViewItemStringContent)
			{
				content = ((IWebViewItemStringContent)item).getStringValue();
			}
			else if ((Object) item instanceof WebViewItemBinary)
			{
				content = new String(((WebViewItemBinary) (Object) item).getDatas());
			}
			else
			{
				throw new ApplicationRuntimeException("The file '/" + webview.getUrlFolder() + "/" + componentName + "' type is unexpected.");
			}
			if (componentName.endsWith(".html"))
				return WebviewTemplateParser.parse(content,webview);
			else
				return content;
		}
	}

	public String getDefaultPagename(WebView webview)
	{
		// The existence check includes the resource-element fallback; null is returned when no
		// default page exists.
		for (int i = 0; i < WebviewConstants.DEFAULT_PAGES.length; i++)
		{
			if (isItemExist(WebviewConstants.DEFAULT_PAGES[i], webview))
			{
				return WebviewConstants.DEFAULT_PAGES[i];
			}
		}
		return null;
	}

	public String getDefaultPagename(WebView webview, String folderPath)
	{
		for (int i = 0; i < WebviewConstants.DEFAULT_PAGES.length; i++)
		{
			// For folderPath "docs" each entry is probed as "docs/" plus the entry, but the bare
			// entry is returned, not the joined path.
			if (isItemExist(folderPath + "/" + WebviewConstants.DEFAULT_PAGES[i], webview))
			{
				return WebviewConstants.DEFAULT_PAGES[i];
			}
		}
		return null;
	}

	public WebviewItemForCache getWebviewContent(String itemPath, WebView webview)
	{
		WebViewItem item = webview.getWebViewItemForPath(itemPath);
		if (item != null)
		{
			String mimeType = MimeTypeHelper.getSharedHelper().getMimeTypeForFileExtension(FileHelper.getExtension(item.getPath()));
			byte[] content = null;
			// Each item type exposes its bytes through its own accessor. An item of none of these
			// types still yields a cache item, with null content.
			if ((Object) item instanceof WebViewItemHtmlContent)
				content = ((WebViewItemHtmlContent) (Object) item).getHtmlContent().getBytes();
			else if ((Object) item instanceof WebViewItemTextContent)
				content = ((WebViewItemTextContent) (Object) item).getHtmlContent().getBytes();
			else if ((Object) item instanceof WebViewItemXmlContent)
				content = ((WebViewItemXmlContent) (Object) item).getHtmlContent().getBytes();
			else if ((Object) item instanceof WebViewItemCss)
				content = ((WebViewItemCss) (Object) item).getCss();
			else if ((Object) item instanceof WebViewItemImage)
				content = ((WebViewItemImage) (Object) item).imageData;
			else if ((Object) item instanceof WebViewItemBinary)
				content = ((WebViewItemBinary) (Object) item).getDatas();

			return new WebviewItemForCache(content, mimeType, itemPath);
		}
		else
		{
			return vsoResourcesConnector.getWebviewContent(itemPath, webview);
		}
	}

	public String getContentVersion(String itemPath, WebView webview)
	{
		if (webview == null)
		{
			return "0.0";
		}
		// The webview's own version is returned whatever the itemPath.
		return webview.getVersion();
	}
}
