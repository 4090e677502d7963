/*
 * Exposes the network configuration element as the form model, along with its validation results
 * for display. prepare fetches the "network" entry from the shared configuration, casts its
 * element to Config_Network and validates it against that entry. execute only logs and returns
 * SUCCESS, so prepare produces all the data the page reads.
 */
package ch.dunes.vso.configuration.web.actions.network;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.network.Config_Network;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;

import org.apache.log4j.Logger;

public class NetworkLicenseAction extends BaseAction implements ModelDriven<Config_Network> {
	private static final long serialVersionUID = 6221060803013526976L;
	private static Logger log = Logger.getLogger(NetworkAction.class);

    private Config_Network cn = null;
    private List<ValidationElement> validationErrors = null;
    
	public void prepare() throws Exception {
		super.prepare();
		VSOConfiguration vc = getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("network");
		// The cast assumes the "network" entry holds a Config_Network; any other element type
		// throws ClassCastException here.
		cn = (Config_Network)ce.getConfigElement();
		validationErrors = cn.validateConfiguration(ce);
	}
	
    public String execute() throws Exception {
    	log.debug("Executing NetworkAction");
    	return SUCCESS;
    }

	public Config_Network getModel() {
		return cn;
	}

	public List<ValidationElement> getValidationErrors() {
		return validationErrors;
	}

	public void setValidationErrors(List<ValidationElement> validationErrors) {
		this.validationErrors = validationErrors;
	}

	/**
	 * Reads the list directly, so it relies on prepare having filled validationErrors first.
	 */
	public int getValidationErrorsSize() {
		return validationErrors.size();
	}


}
