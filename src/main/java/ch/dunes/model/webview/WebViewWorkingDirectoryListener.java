package ch.dunes.model.webview;

import java.io.File;

/**
 * Told of the items a WebViewWorkingDirectory loads from, and stores to, its directory.
 */
public interface WebViewWorkingDirectoryListener {

	public void webViewItemLoaded(WebViewWorkingDirectory directory, WebViewItem item, File file);

	public void webViewItemLoadingError(WebViewWorkingDirectory directory, WebViewItem item, File file, Exception e);

	public void webViewItemStored(WebViewWorkingDirectory directory, WebViewItem item, File storedAsFile, boolean existedBeforeStorage);
}
