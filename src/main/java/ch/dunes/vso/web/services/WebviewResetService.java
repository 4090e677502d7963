/*
 * Clears the cached webview data for one webview, or for all of them, in WebApplication, and for a
 * single webview also in the visitor's cache. It then fires a Tapestry reset event and redirects
 * either to the webview or to the Home page. The reset event fires only after a webview publish
 * has set a flag, or when the caller is authenticated.
 */
package ch.dunes.vso.web.services;

import ch.dunes.web.webview.WebApplication;
import ch.dunes.web.webview.WebVisitor;
import ch.dunes.web.webview.WebviewHelper;

import java.io.IOException;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.ResetService;
import org.apache.tapestry.services.ResetEventHub;
import org.jboss.logging.Logger;

/**
 * Service for resetting the cached webviews and Tapestry.
 * 
 */
public class WebviewResetService extends ResetService
{
	private static final Logger log = Logger.getLogger(WebviewResetService.class);

	public final static String SERVICE_NAME = "webviewreset"; 
	
	public final static String PARAMETER_WEBVIEW = "webview";
	
	public final static String PARAMETER_LOGOUT = "logout";

    private ResetEventHub _resetEventHub;

	/**
	 * The name of the service used when creating links.
	 */
	public String getName()
	{
		return SERVICE_NAME;
	}
	
	public void service(IRequestCycle cycle) throws IOException
	{
		// The raw parameter is kept as the redirect target, while the variable itself is resolved
		// to a folder below.
		String webviewName = cycle.getParameter(PARAMETER_WEBVIEW);
		
		// extract the parameters
		String redirectUrl = webviewName;

		try{
			// If resolution throws, the given name is kept. A null name stays null and selects the
			// reset-all branch.
			webviewName = WebviewHelper.getWebviewFolder(webviewName);	
		}
		catch (Exception e)
		{
			// keep the given webview name
		}
		
		WebApplication webApp = WebApplication.getWebApplication();
		if(webviewName != null)
		{
			String webAppUrl = WebviewHelper.getWebAppUrl(cycle);
			redirectUrl = webAppUrl + "/" + redirectUrl; 
			
			log.info("Reseting cache for webview named " + webviewName);
			webApp.resetWebViewCached(webviewName);
			webApp.resetWebviewItemsCache(webviewName);
			webApp.resetPartialMap(webviewName);

			WebVisitor visitor = WebVisitor.getWebVisitor(cycle);
			visitor.resetWebViewCached(webviewName);
			
			// Forwarding "?logout" makes LogoutServiceEncoder turn the redirected request into a
			// logout.
			if (cycle.getParameter(PARAMETER_LOGOUT) != null)
			{
				redirectUrl += "?" + PARAMETER_LOGOUT;
			}
		}
		else
		{
			// This branch resets only the application-wide caches, not the visitor's cache.
			webApp.resetAllWebViewsCached();
			webApp.resetAllWebviewItemsCache();
			webApp.resetAllPartialMap();
			
			// redirection to the Home page
	        redirectUrl = cycle.getInfrastructure().getContextPath() + "/app?service=page&page=Home";
		}
		
		if(WebApplication.getWebApplication().isDiscardTapestryCacheCommandFromWebviewFactoryClientListener())
		{
			// The flag is cleared before the reset fires, so one publish causes one reset.
			WebApplication.getWebApplication().setDiscardTapestryCacheCommandFromWebviewFactoryClientListener(false);
			log.info("Reseting Tapesty from WebviewFactoryClientListener (a webview has just been published)");
			_resetEventHub.fireResetEvent();
		}
		else if(WebVisitor.getWebVisitor(cycle).isAuthenticated())
		{
			log.info("Reseting Tapesty by user: " + WebVisitor.getWebVisitor(cycle).getUsername());
			_resetEventHub.fireResetEvent();
		}
		else
		{
			// Caches are still cleared and the redirect is still sent for an unauthenticated
			// caller; only the Tapestry reset is skipped.
			log.warn("A user not authenticated tried to reset Tapestry");
		}
		
        cycle.sendRedirect(redirectUrl);
	} 

    public void setResetEventHub(ResetEventHub resetEventHub)
    {
        _resetEventHub = resetEventHub;
    }
}
