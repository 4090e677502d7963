package ch.dunes.web.webview;

/**
 * Settings of the webview engine, read from the server's system properties (vmo.properties), and
 * the names the engine reserves.
 */
public class WebviewConstants {

	/** Set to "true" to read the webviews again on each request (development mode). */
	public static final String CACHE_DISABLED_PROPERTY = "org.apache.tapestry.disable-caching";

	/** Folder holding the webviews on the file system in development mode. */
	public static final String WEBVIEWS_FOLDER_PATH_PROPERTY = "ch.dunes.vso.webview.engine.webviews-folder-path";

	/** Set to "false" to run the webviews' actions without checking the user's rights. */
	public static final String ACTION_AUTHORIZATION_PROPERTY = "ch.dunes.vso.webview.engine.action-authorization";

	/** Pages shown when a webview or one of its folders is asked for without a page, in this order. */
	public static final String[] DEFAULT_PAGES = { "default.html", "index.html", "home.html" };

	/** First folders of an URL that belong to the web application and so can't name a webview. */
	private static final String[] ILLEGAL_WEBVIEW_NAMES = { "app", "WEB-INF", "META-INF" };

	public static boolean isCacheDisabled() {
		return Boolean.parseBoolean(System.getProperty(CACHE_DISABLED_PROPERTY));
	}

	/**
	 * The webviews folder path, or null when none is set.
	 */
	public static String getWebviewsFolderPath() {
		String path = System.getProperty(WEBVIEWS_FOLDER_PATH_PROPERTY);
		if (path == null || path.trim().length() == 0)
			return null;
		return path.trim();
	}

	/**
	 * Development mode reads the webviews from the webviews folder: it needs the cache disabled and
	 * the folder set.
	 */
	public static boolean isDevMode() {
		return isCacheDisabled() && getWebviewsFolderPath() != null;
	}

	/**
	 * Whether actions are run with the user's rights checked when the webview doesn't say; true
	 * unless the property is "false".
	 */
	public static boolean getDefaultAuthorizationStrategy() {
		String value = System.getProperty(ACTION_AUTHORIZATION_PROPERTY);
		return value == null || !value.trim().equalsIgnoreCase("false");
	}

	public static boolean isIllegalWebviewName(String name) {
		if (name == null || name.length() == 0)
			return true;
		for (String illegal : ILLEGAL_WEBVIEW_NAMES) {
			if (illegal.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	/**
	 * The default pages as a text, e.g. "'default.html', 'index.html' or 'home.html'".
	 */
	public static String getDefaultPagesListText() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < DEFAULT_PAGES.length; i++) {
			if (i > 0)
				sb.append(i == DEFAULT_PAGES.length - 1 ? " or " : ", ");
			sb.append("'").append(DEFAULT_PAGES[i]).append("'");
		}
		return sb.toString();
	}
}
