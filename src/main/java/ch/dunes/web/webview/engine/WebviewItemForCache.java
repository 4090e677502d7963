package ch.dunes.web.webview.engine;

import java.io.Serializable;

/**
 * The content of a webview item (page, image, style sheet...) as sent to the browser, with its
 * MIME type and its path in the webview; kept in the web application's cache.
 */
public class WebviewItemForCache implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final byte[] content;
	private final String mimeType;
	private final String itemPath;

	public WebviewItemForCache(byte[] content, String mimeType, String itemPath)
	{
		this.content = content;
		this.mimeType = mimeType;
		this.itemPath = itemPath;
	}

	public byte[] getContent()
	{
		return content;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public String getItemPath()
	{
		return itemPath;
	}
}
