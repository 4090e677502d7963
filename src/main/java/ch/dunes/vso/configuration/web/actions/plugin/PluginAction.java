/*
 * Shows the plugin configuration page, or a dependency page when some entries have unmet
 * dependencies. prepare loads the "plugins" element, sets it up with every configuration element
 * the SDK loader knows, then validates it. It keeps the entry in the ce field. execute relies on
 * that field: it asks the inherited checkDependencies for problem entries and picks the outcome
 * from the result.
 */
package ch.dunes.vso.configuration.web.actions.plugin;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.plugin.Config_Plugin;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PluginAction extends BaseAction implements ModelDriven<Config_Plugin> {
	private static Logger log = Logger.getLogger(PluginAction.class);

    private Config_Plugin cp = null;
    private List<ValidationElement> validationErrors = null;
	private ConfigurationEntry ce;
	private Vector<ConfigurationEntry> dependencyErrors;
    
	public void prepare() throws Exception {
		super.prepare();
		setHasTabs(false);
		VSOConfiguration vc = getConfig();
		ce = vc.getConfigurationEntry("plugins");
		cp = (Config_Plugin)ce.getConfigElement();
		// The load runs before setupPlugins and validation, so both work on the element as this
		// call leaves it.
		cp.loadFromStream(null);
		// Every configuration element from the SDK loader is handed over, not only those of one
		// plugin.
		cp.setupPlugins(vc.getSdkLoader().getAllConfigurationElements());
		validationErrors = cp.validateConfiguration(ce);
	}
	
    public String execute() throws Exception {
    	log.debug("Executing PluginAction");
    	
    	dependencyErrors = checkDependencies(ce);
    	// A non-empty result switches the page to /WEB-INF/pages/depends.jsp and returns "depends"
    	// instead of SUCCESS. The entries stay in dependencyErrors for that page to read.
    	if (dependencyErrors.size() > 0) {
			setTemplatePath("/WEB-INF/pages", "depends.jsp");
			return "depends";
    	}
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

	public Vector<ConfigurationEntry> getDependencyErrors() {
		return dependencyErrors;
	}

	public void setDependencyErrors(Vector<ConfigurationEntry> dependencyErrors) {
		this.dependencyErrors = dependencyErrors;
	}

}
