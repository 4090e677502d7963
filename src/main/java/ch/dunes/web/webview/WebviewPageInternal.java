/*
 * Page base for internal pages where validation runs as in WebviewPage, but a non-authenticated
 * visitor gets a 401 unless a PageBehavior enables the redirect. Ajax requests still get the
 * redirect partial.
 */
package ch.dunes.web.webview;

import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;
import org.jboss.logging.Logger;

/**
 * Use this class instead of the Webview page. A non-authenticated user gets an authentication error instead of a
 * redirection to the login page, unless a PageBehavior component enables it.
 */
public abstract class WebviewPageInternal extends WebviewPage implements PageValidateListener {
	private static final Logger log = Logger.getLogger(WebviewPageInternal.class);

	public void pageValidate(PageEvent pageevent) {		
		//call the super method without redirection to the login page
		super.pageValidate(pageevent,false);
	}
}
