/*
 * Test page whose validation and render-start listeners do nothing, leaving getHelloDunes as the
 * one value it exposes, a fixed greeting.
 */
package ch.dunes.web.webview.pages.tests;

import ch.dunes.web.webview.WebviewPage;

import org.apache.tapestry.event.PageBeginRenderListener;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;
import org.jboss.logging.Logger;

public abstract class Html_webview_page_webview extends WebviewPage implements PageValidateListener, PageBeginRenderListener {
	//--------------------------------------------------------------------------
	//  Static properties
	//--------------------------------------------------------------------------
    public static final Logger log = Logger.getLogger(Html_webview_page_webview.class);
    
    public void pageValidate(PageEvent e) {
    }
    
    public void pageBeginRender(PageEvent e) {
    }
    
    /**
     * Returns a constant string, so the rendered output is always the same.
     */
    public String getHelloDunes() {
    	return "Hello Dunes!";
    }
}
