/*
 * Drives the LDAP settings page around a Config_Ldap model. The model is taken from the session
 * key "LDAP_CONFIG" when the browser action left one there, or created new otherwise. The input
 * variants and the two checkbox handlers update the URL and show the page again. execute saves the
 * settings and validates them against the stored LDAP configuration entry. fromBrowser copies the
 * value picked in the LDAP browser into one field, then drops the session copy so later requests
 * start from a new model.
 */
package ch.dunes.vso.configuration.web.actions.ldap;

import ch.dunes.query.QueryExpressionLdap;
import ch.dunes.util.EncryptHelper;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.ldap.Config_Ldap;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LdapAction extends BaseAction implements ModelDriven<Config_Ldap> {
	
	private static Logger log = Logger.getLogger(LdapAction.class);
	private static final long serialVersionUID = 1L;
	private Config_Ldap cl = null;
	private List<ValidationElement> validationErrors = null;
	private ConfigurationEntry ce;
	/**
	 * SSL checkbox state read in prepare before super.prepare runs; execute compares it with the
	 * state after the request to decide whether changeSSL must run.
	 */
	private boolean sslHasChanged;
	private String chosenValue;
	private String paramNameToSet;
	
	public synchronized void prepare() throws Exception{
		this.ce = getLdapConfig();
		Map sessionAtts = getSession();
		if (sessionAtts != null && sessionAtts.get("LDAP_CONFIG") != null) {
			this.cl = (Config_Ldap)sessionAtts.get("LDAP_CONFIG");
		}
		else {
			this.cl = new Config_Ldap();
		}
		this.sslHasChanged = cl.isSslBox();
		super.prepare();
	}
	
	public String input() throws Exception {
		log.debug("Executing LdapAction");
		String result = super.input();
		validationErrors = cl.validateConfiguration(ce);
		return result;
	}
	
	public String inputNoValidation() throws Exception {
		log.debug("Executing LdapAction");
		cl.updateURL();
		return super.input();
	}
	
	public String sslBoxChanged() throws Exception {
		log.debug("Executing LdapAction");
		cl.changeSSL();
		cl.updateURL();
		return super.input();
	}
	
	public String gcBoxChanged() throws Exception {
		log.debug("Executing LdapAction");
		cl.changeGC();
		cl.updateURL();
		return super.input();
	}
	
	/**
	    * Save LDAP code
	    * @return "success", "error" or "input" to display ldap page again with errors
	    */
	public String execute() throws Exception {
		
		log.debug("Executing LdapSaveAction");
		super.execute();
		
		// changeSSL runs only when the checkbox state differs from the one captured in prepare,
		// for example false in prepare and true now.
		if (sslHasChanged != cl.isSslBox()) {
			cl.changeSSL();
		}
		
		cl.updateURL();
		
		// A non-empty encrypted password is decrypted into the plain password field before saving;
		// a null or empty one leaves the plain password as bound.
		if (cl.getEncPassword() != null && cl.getEncPassword().length()>0 ) {
			cl.setLdapPassword(EncryptHelper.decrypt(cl.getEncPassword()));
		}
		
		// A primary or secondary host ending in a dot, such as "ldap.corp.", is refused with
		// "input" before anything is saved.
		if (!cl.getPrimaryLdapHost().endsWith(".") && !cl.getSecondaryLdapHost().endsWith(".")) {
			if(cl.saveState()) { 
				ce.setConfigElement(cl);
				validationErrors = cl.validateConfiguration(ce);
				// Validation problems after a successful save still return "success"; they only
				// turn the notice into an error message.
				if(validationErrors.size() > 0 ) { 
					addMessage(Message.ERROR, getText("ldap.save.failure"));
				} else { 
					addMessage(Message.NOTICE, getText("ldap.save.success")); 
				}
				return "success";
			} 	else { 
				addMessage(Message.ERROR, getText("ldap.save.error"));
				return "error";
			}
		} else {
			addMessage(Message.ERROR, getText("ldap.error.host.invalid"));
			return "input";
		}
	}
	
	public String fromBrowser() throws Exception {
		log.debug("Executing LdapAction fromBrowser method");
		setTemplatePath("ldap.jsp");
		Map sessionAtts = getSession();
		// Reads the copy that LdapBrowserAction.execute put in the session, as prepare did, so the
		// picked value lands on the form state from before browsing.
		if (sessionAtts.get("LDAP_CONFIG") != null) {
			cl = (Config_Ldap)sessionAtts.get("LDAP_CONFIG");
		}
		if (cl.getEncPassword() != null && cl.getEncPassword().length()>0 ) {
			cl.setLdapPassword(EncryptHelper.decrypt(cl.getEncPassword()));
		}
		
		// Only these three names are applied; any other or null name leaves the model unchanged,
		// and the model is still validated below.
		if (getParamNameToSet() != null && getParamNameToSet().equals("ldapUserLookupBase")) {
			cl.setLdapUserLookupBase(getChosenValue());
		}
		else if (getParamNameToSet() != null && getParamNameToSet().equals("ldapGroupLookupBase")) {
			cl.setLdapGroupLookupBase(getChosenValue());
		}
		else if (getParamNameToSet() != null && getParamNameToSet().equals("vSOAdmin")) {
			cl.setVSOAdmin(getChosenValue());
		}
		
		String result = "success";
		validationErrors = cl.validateConfiguration(ce);
		// Removing the session copy makes the next prepare build a new Config_Ldap instead of
		// reusing this one.
		sessionAtts.remove("LDAP_CONFIG");
		return result;
	}
	
	public Config_Ldap getModel() {
		return cl;
	}
	
	public int getDomainOrOuType() {
		return QueryExpressionLdap.DOMAIN_AND_OU;
	}
	
	public int getGroupType() {
		return 1;
	}
	
	public List<ValidationElement> getValidationErrors() {
		return this.validationErrors;
	}
	
	public void setValidationErrors(List<ValidationElement> validationErrors) {
		this.validationErrors = validationErrors;
	}
	
	/**
	 * validationErrors stays null until input, a saving execute or fromBrowser assigns it, so one
	 * of them must have run before this is called.
	 */
	public int getValidationErrorsSize() {
		return validationErrors.size();
	}

	/**
	 * @return the value that was chosen in the LdapBrowser page 
	 */
	public String getChosenValue() {
		return chosenValue;
	}

	/**
	 * @param chosenValue the value that was chosen in the LdapBrowser page 
	 */
	public void setChosenValue(String chosenValue) {
		this.chosenValue = chosenValue;
	}

	/**
	 * @return the name of the parameter we want to set afterwards ("ldapUserLookupBase", "ldapGroupLookupBase" or "vSOAdmin")
	 */
	public String getParamNameToSet() {
		return paramNameToSet;
	}

	/**
	 * @param paramNameToSet the name of the parameter we want to set afterwards ("ldapUserLookupBase", "ldapGroupLookupBase" or "vSOAdmin")
	 */
	public void setParamNameToSet(String paramNameToSet) {
		this.paramNameToSet = paramNameToSet;
	}
}
