/*
 * Tapestry page that shows a title and a description. throwMessage fills in the Message page of a
 * given webview and then redirects to it.
 */
package ch.dunes.web.webview.pages;

import ch.dunes.web.webview.WebviewPage;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;

public abstract class Message extends WebviewPage implements PageValidateListener {

    public abstract String getMessageTitle();
    public abstract void setMessageTitle(String message);
    
    public abstract String getMessageDescription();
    public abstract void setMessageDescription(String message);
 
    public void pageValidate(PageEvent e){};
    
    public static void throwMessage(String theMessageTitle, String theMessageDescription, IRequestCycle theCycle, String vmoName) {
    	// The page is looked up by the "vmo:" prefix plus the webview name, for example
    	// "vmo:shop/Message". The cast fails if that page is not a Message.
    	Message message = (Message)theCycle.getPage("vmo:"+vmoName+"/Message");
        message.setMessageTitle(theMessageTitle);
        message.setMessageDescription(theMessageDescription);
        throw new PageRedirectException(message);
    }
}
