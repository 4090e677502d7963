/*
 * Renders the result of the "getDate" action of the ch.dunes.web.webview module, run for the
 * current web visitor with no parameters, as a string.
 */
package ch.dunes.web.webview.pages;

import ch.dunes.web.webview.VsoScriptingHelper;
import ch.dunes.web.webview.WebVisitor;
import ch.dunes.web.webview.WebviewPage;

import java.util.Date;

import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;
import org.jboss.logging.Logger;

/**
 * Page returning the result of the "getDate" action as a string.
 */
public abstract class Action2 extends WebviewPage implements PageValidateListener
{
    public static final Logger log = Logger.getLogger(Action2.class);

    
    /* (non-Javadoc)
     * @see org.apache.tapestry.event.PageValidateListener#pageValidate(org.apache.tapestry.event.PageEvent)
     */
    public void pageValidate(PageEvent event) {
        super.pageValidate(event);
    }
    
    public String getActionResult() {

    	
    	Object res = VsoScriptingHelper.ExecuteAction("ch.dunes.web.webview", "getDate", WebVisitor.getWebVisitor(getRequestCycle()), null, true);
    	// The result must be a Date; a null result or any other type makes this line throw.
    	return ((Date)res).toString();
    }
}
