/*
 * At startup, logs the dev-mode settings and builds the WebApplication singleton through
 * WebApplicationFactory. It then reads that singleton and logs, for each webview from its factory,
 * the folder, whether it is started, the action authorization strategy and attribute sharing.
 * Initialization has to come before getWebApplication is read. On shutdown it unregisters the
 * application.
 */
package ch.dunes.web.webview;

import ch.dunes.model.webview.WebView;

import java.util.Collection;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.jboss.logging.Logger;

/**
 * Initializes the web application and logs the webviews when the servlet context starts. Unregisters the web
 * application when the servlet context is destroyed.
 */
public class WebviewServletContextListener implements ServletContextListener {

	private static Logger log = Logger.getLogger(WebviewServletContextListener.class);

	public void contextInitialized(ServletContextEvent event) {
		String msg="";
		if (WebviewConstants.isDevMode()) {
			log.info("WEB - Webview dev mode enabled");
			log.info("WEB - Webviews folder path: "+WebviewConstants.getWebviewsFolderPath());
		} else if (WebviewConstants.isCacheDisabled()) {
			// Reached only when dev mode is off and isCacheDisabled holds.
			log.warn("Webivew development mode disabled because the webview directory is not set.");
		}
		
		// intialize the webapp singleton
		new WebApplicationFactory().initializeWebApplication();
		
		
		//print the action authorization strategy
		msg = "WEB - Default action authorization strategy: ";
		boolean defaultStrat = WebviewConstants.getDefaultAuthorizationStrategy();
		String defaultStratText = (defaultStrat)?"enabled":"disabled";
		log.info(msg+defaultStratText);

		// print the strategy action for each webview
		WebApplication app = WebApplication.getWebApplication();
		try {
			// Any failure while listing is logged and swallowed so startup continues; the message
			// goes to warn and the stack trace only to debug.
			Collection<WebView> webviews = app.getFactory().getAllWebViews();
			for (WebView w :webviews){
				// Webviews without a url folder are identified by name, both in the message and
				// for the strategy lookup.
				String urlFolder = (w.getUrlFolder()!=null)?w.getUrlFolder():w.getName();
				msg = "WEB - The webview '" + w.getName() + "' ("+ urlFolder  +") is ";
				msg = msg + ((w.getState()==WebView.STATE_ACTIVE)?"started": "not active");	
				msg = msg + ". Action security strategy: ";
				Boolean stratEnabled = WebviewHelper.getAuthorizationStrategyForWebview(urlFolder,app);
				// A null per-webview strategy means the default applies, shown with the suffix
				// (default).
				if (stratEnabled==null){
					msg = msg + defaultStratText + " (default)";
				}else if (stratEnabled.booleanValue()){
					msg = msg + " enabled";
				}else{
					msg = msg + " disabled";
				}
				if (w.getUrlFolder()!=null){
					// Attribute sharing is reported only for webviews with an explicit url folder.
					boolean value = app.areAttributesShared(w.getUrlFolder());
					msg = msg + " - Attributes shared: "+Boolean.toString(value);	
				}
				log.info(msg);
			}		
		}catch (Exception e){
			log.warn("Error when trying to list webviews (Reason : "+e.getMessage()+")");
			log.debug("Error when trying to list webviews",e);
		}
		
	}

	public void contextDestroyed(ServletContextEvent event) {
		// unregister the web application
		log.info("WEB - Webview Servlet context destroying...");
		WebApplication app = WebApplication.getWebApplication();
		// The null check covers an application that was never initialized.
		if ((app != null) && (app instanceof WebApplication)) {
			app.unregister();
		}
	}

}
