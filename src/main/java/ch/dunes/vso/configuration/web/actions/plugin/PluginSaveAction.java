/*
 * Saves the plugin configuration. prepare fetches the "plugins" element, and since the action is
 * model-driven, that element is the object that request values are bound onto. execute then calls
 * saveState on that same instance.
 */
package ch.dunes.vso.configuration.web.actions.plugin;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.plugin.Config_Plugin;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;

import org.apache.log4j.Logger;

public class PluginSaveAction extends BaseAction implements ModelDriven<Config_Plugin> {
	private static Logger log = Logger.getLogger(PluginSaveAction.class);

    private Config_Plugin cp = null;
    private List<ValidationElement> validationErrors = null;
    
	public void prepare() throws Exception {
		super.prepare();
		setHasTabs(false);
		VSOConfiguration vc = getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("plugins");
		// Unlike PluginAction, prepare neither reloads, sets up nor validates the element, so it
		// is saved as the shared configuration holds it plus any bound values.
		cp = (Config_Plugin)ce.getConfigElement();
	}
	
    public String execute() throws Exception {
    	log.debug("Executing PluginSaveAction");
    	cp.saveState();
    	return SUCCESS;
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

	public int getValidationErrorsSize() {
		return validationErrors.size();
	}
}
