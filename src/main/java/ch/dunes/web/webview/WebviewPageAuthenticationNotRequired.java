/*
 * Page base whose validation does nothing: no authentication, webview checks, cache headers or
 * flash handling. The inherited webview helpers still work.
 */
package ch.dunes.web.webview;

import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;
import org.jboss.logging.Logger;

/**
 * Use this class instead of the Webview page. This page can be access by a non-authenticated user. The page is also linked
 * to the webview. 
 */
public abstract class WebviewPageAuthenticationNotRequired extends WebviewPage implements PageValidateListener {
	private static final Logger log = Logger.getLogger(WebviewPageAuthenticationNotRequired.class);

	public void pageValidate(PageEvent pageevent) {		
		//do nothing
	}
}
