package ch.dunes.vso.configuration.web.actions.general;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.services.AbstractServiceManager;

import org.apache.log4j.Logger;

/**
 * This class is the action used to retrieve the list of the webview installed
 */
public class WebviewsAction extends BaseAction {

    private static Logger log = Logger.getLogger(WebviewsAction.class);
    private static final long serialVersionUID = 1L;

    private String webviewsUrl;
    private boolean serverRunning;

    /**
     * This method gets the configuration settings when this action is called to display the DCF.
     */
    @Override
    public void prepare() throws Exception {
        super.prepare();
    }

    /**
     * This method is the one executed by default when the <code>WebviewsAction</code> is called to display the DCF.
     */
    @Override
    public String execute() throws Exception {
        log.debug("Executing WebviewsAction");

        // Only status 4 builds a URL. Otherwise webviewsUrl keeps its previous value, null on a
        // fresh action, and serverRunning is false.
        int status = ConfigurationUtils.getServiceStatus();
        // 4 = running
        if (status == AbstractServiceManager.RUNNING) {
            setServerRunning(true);
            // The fixed page path is appended directly to the address returned by
            // ConfigurationUtils.
            this.webviewsUrl = ConfigurationUtils.getWebviewAddress() + "/configurator-webview-list.html";
        } else {
            setServerRunning(false);
        }

        return "success";
    }

    public String getWebviewsUrl() {
        return this.webviewsUrl;
    }

    public void setWebviewsUrl(String webviewsUrl) {
        this.webviewsUrl = webviewsUrl;
    }

    public boolean getServerRunning() {
        return this.serverRunning;
    }

    public void setServerRunning(boolean serverRunning) {
        this.serverRunning = serverRunning;
    }

}
