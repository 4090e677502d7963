/*
 * Supplies the Tapestry application state by returning the shared WebApplication, creating one and
 * logging an error if none exists yet.
 */
package ch.dunes.web.webview;

import org.apache.tapestry.engine.state.StateObjectFactory;
import org.jboss.logging.Logger;

public class WebApplicationFactory implements StateObjectFactory {

	private static Logger log = Logger.getLogger(WebApplicationFactory.class);

	public Object createStateObject() {
		if (WebApplication.getWebApplication() == null) {
			log.error("WebApplication has not been instancied during the servlet context initialization.");
			return new WebApplication();
		}
		return WebApplication.getWebApplication();
	}

    /**
     * Each call builds a new WebApplication, which replaces the shared instance.
     */
    public void initializeWebApplication() {
    	new WebApplication();
    }
}
