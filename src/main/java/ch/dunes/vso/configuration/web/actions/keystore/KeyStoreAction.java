/*
 * Prepares the certificate key store page. prepare looks up the "certificate" configuration entry
 * and asks the base class for unmet dependencies. Only when none are reported does it reload the
 * key store element and validate it. execute then routes to the depends page when dependencies are
 * missing, or to success otherwise, and the element is the ModelDriven model for the view. prepare
 * must run before execute, because execute reads the dependency list that prepare fills.
 */
package ch.dunes.vso.configuration.web.actions.keystore;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.keystore.Config_KeyStore;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class KeyStoreAction extends BaseAction implements ModelDriven<Config_KeyStore> {
	private static Logger log = Logger.getLogger(KeyStoreAction.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null when dependencies are missing, so getModel then returns null.
	 */
	private Config_KeyStore ck = null;
	private List<ValidationElement> validationErrors = null;
	private ConfigurationEntry ce;
	private Vector<ConfigurationEntry> dependencyErrors;
	
	public void prepare() throws Exception {
		super.prepare();
		this.setHasTabs(false);
		VSOConfiguration vc = super.getConfig();
		this.ce = vc.getConfigurationEntry("certificate");
		this.dependencyErrors = super.checkDependencies(ce);
		// only load and validate the key store when no dependency is missing
		if ( dependencyErrors == null || dependencyErrors.size() == 0 ) {
			this.ck= (Config_KeyStore) ce.getConfigElement();
			this.ck.setLoaded(false);
			this.ck.loadConfiguration(null);
			this.validationErrors = this.ck.validateConfiguration(this.ce);
		}
	}
	
	public String execute() throws Exception {
		log.debug("Executing KeyStoreAction");
		// A null list and an empty list both mean no missing dependency, the same test prepare
		// uses.
		if ( dependencyErrors != null && dependencyErrors.size() >0 ) {
			 this.setTemplatePath("/WEB-INF/pages", "depends.jsp");
			return "depends";
		}
		
		return "success";
	}
	
	public Config_KeyStore getModel() {
		return this.ck;
	}

	public List<ValidationElement> getValidationErrors() {
		return validationErrors;
	}

	public void setValidationErrors(List<ValidationElement> validationErrors) {
		this.validationErrors = validationErrors;
	}
	public int getValidationErrorsSize() {
		return this.validationErrors.size();
	}

	public Vector<ConfigurationEntry> getDependencyErrors() {
		return dependencyErrors;
	}

	public void setDependencyErrors(Vector<ConfigurationEntry> dependencyErrors) {
		this.dependencyErrors = dependencyErrors;
	}
	

}
