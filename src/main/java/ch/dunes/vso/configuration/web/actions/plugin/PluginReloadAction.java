/*
 * Reloads the plugin configuration on request. The SDK loader rereads its configuration elements,
 * the plugin configuration is rebuilt, the result is stored back with setConfig and a success
 * message is queued.
 */
package ch.dunes.vso.configuration.web.actions.plugin;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;

import org.apache.log4j.Logger;

public class PluginReloadAction extends BaseAction {
	private static Logger log = Logger.getLogger(PluginReloadAction.class);
	private static final long serialVersionUID = 1L;

	public void prepare() throws Exception {
		super.prepare();
		setHasTabs(false);
	}

    public String execute() throws Exception {
    	log.debug("Executing PluginReloadAction");
    	
    	String returnString = SUCCESS;

    	VSOConfiguration config = getConfig();
    	// This is the same reload sequence that install in PluginInstallAction runs after adding a
    	// plugin file.
    	config.getSdkLoader().loadConfigurationElements();
		config.initPluginsConfiguration();
		setConfig(config);
    	addActionMessage(getText("plugin.reload.success"));

		return returnString;
    }
}
