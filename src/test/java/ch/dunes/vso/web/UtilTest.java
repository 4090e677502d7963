/*
 * Checks how Util.splitRootFolder divides a request path into the webview folder and the rest of
 * the path, and which names WebviewConstants rejects. It also checks how development mode follows
 * two system properties. The properties are cleared after each test, so the tests do not depend on
 * their order.
 */
package ch.dunes.vso.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.web.webview.WebviewConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * How a request path is split into the webview folder and the resource path, the names the web
 * application keeps for itself, and the development mode settings.
 */
class UtilTest {

	@AfterEach
	void clearSettings() {
		System.clearProperty(WebviewConstants.CACHE_DISABLED_PROPERTY);
		System.clearProperty(WebviewConstants.WEBVIEWS_FOLDER_PATH_PROPERTY);
	}

	@Test
	void theFirstFolderOfThePathNamesTheWebview() {
		assertArrayEquals(new String[] { "shop", "admin/page.html" }, Util.splitRootFolder("/shop/admin/page.html"));
		// A single segment can land on either side: shop becomes the folder with no resource,
		// style.css the resource with no folder.
		assertArrayEquals(new String[] { "shop", null }, Util.splitRootFolder("/shop"));
		assertArrayEquals(new String[] { null, "style.css" }, Util.splitRootFolder("/style.css"));
		assertArrayEquals(new String[] { null, null }, Util.splitRootFolder("/"));
	}

	@Test
	void theApplicationsOwnFoldersNameNoWebview() {
		// app and WEB-INF are the application's own names, so they come back as the resource with
		// no folder.
		assertArrayEquals(new String[] { null, "app" }, Util.splitRootFolder("/app"));
		assertArrayEquals(new String[] { null, "WEB-INF/web.xml" }, Util.splitRootFolder("/WEB-INF/web.xml"));
		assertTrue(WebviewConstants.isIllegalWebviewName(""));
		assertFalse(WebviewConstants.isIllegalWebviewName("system"));
	}

	@Test
	void developmentModeNeedsTheCacheDisabledAndTheWebviewsFolder() {
		// Neither property is set at this point, because the cleanup clears both after every test.
		assertFalse(WebviewConstants.isDevMode());
		System.setProperty(WebviewConstants.CACHE_DISABLED_PROPERTY, "true");
		assertTrue(WebviewConstants.isCacheDisabled());
		assertFalse(WebviewConstants.isDevMode());
		// The path is given with spaces around it and comes back trimmed; dev mode turns on only
		// once both properties are set.
		System.setProperty(WebviewConstants.WEBVIEWS_FOLDER_PATH_PROPERTY, " /tmp/webviews ");
		assertTrue(WebviewConstants.isDevMode());
		assertEquals("/tmp/webviews", WebviewConstants.getWebviewsFolderPath());
	}

	@Test
	void theDefaultPagesAreListedInTheirOrder() {
		assertEquals("'default.html', 'index.html' or 'home.html'", WebviewConstants.getDefaultPagesListText());
	}
}
