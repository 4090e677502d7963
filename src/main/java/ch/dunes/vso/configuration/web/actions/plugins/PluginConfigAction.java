/*
 * Routes a request for one plugin's configuration page using the name bound to pluginName. It
 * scans the loaded plugin configurations for that name. A match whose adaptor is the SDK database
 * adaptor sends the request to the "dbplugin" result. Any other match fills pluginEntry with the
 * plugin's configuration entry and its configuration web application, which the page links to.
 * With no match, pluginEntry stays unset and "success" is returned.
 */
package ch.dunes.vso.configuration.web.actions.plugins;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.plugin.Config_Plugin;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;

import org.apache.log4j.Logger;

public class PluginConfigAction extends BaseAction implements ModelDriven<Config_Plugin>{
	private static Logger log = Logger.getLogger(PluginConfigAction.class);
	
	private Config_Plugin cp = null;

	// Where we bind errors
	private List<ValidationElement> validationErrors = null;
	private String pluginName;
	private ConfigurationEntry pluginEntry;

	@Override
	public void prepare() throws Exception {
		super.prepare();
		this.setHasTabs(false);
	}

	public String execute() throws Exception {
		log.debug("Executing PluginAction");
		log.debug("plugin name is " +this.pluginName);

		VSOConfiguration vc = this.getConfig();
		List<PluginConfigurationElement> elements = vc.getAllConfigurationElement();

		for(PluginConfigurationElement plugin:elements){
			if(plugin.getConfigurationName().equals(this.pluginName)){
				log.debug("plugin conf found");
				
				// The adaptor is recognised by its fully qualified class name as a string, so this
				// class needs no compile-time reference to it.
				if(plugin.getConfigurationAdaptor().getClass().getName().equals("ch.dunes.vso.configuration.sdkdb.DatabaseConfigurationAdaptor")){
					log.debug("DB plugin conf found");
					return "dbplugin";
				}
				// the page links to the plug-in's own configuration pages
				pluginEntry = vc.getConfigurationEntry(pluginName);
				pluginEntry.setWebapp(plugin.getConfigurationWar());
			}
		}
		return "success";
	}

	public Config_Plugin getModel() {
		return cp;
	}

	public List<ValidationElement> getValidationErrors() {
		return validationErrors;
	}

	public void setValidationErrors(List<ValidationElement> validationErrors) {
		this.validationErrors = validationErrors;
	}

	public int getValidationErrorsSize(){
		return this.validationErrors.size();
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public ConfigurationEntry getPluginEntry() {
		return pluginEntry;
	}

	public void setPluginEntry(ConfigurationEntry pluginEntry) {
		this.pluginEntry = pluginEntry;
	}
}
