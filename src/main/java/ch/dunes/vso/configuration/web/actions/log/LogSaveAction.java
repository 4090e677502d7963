/*
 * Persists the "log" configuration element: prepare fetches it, getModel exposes it so request
 * values can be applied to it, and execute calls its saveState and returns "success".
 */
package ch.dunes.vso.configuration.web.actions.log;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.log.Config_Log;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;

import org.apache.log4j.Logger;

public class LogSaveAction extends BaseAction implements ModelDriven<Config_Log>
{
	private static Logger log = Logger.getLogger(LogSaveAction.class);
	
	private Config_Log cl = null;
	private List<ValidationElement> validationErrors = null;
	
	@Override
	public void prepare() throws Exception 
	{
		super.prepare();
		
		this.setHasTabs(false);
		
		VSOConfiguration vc = getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("log");
		// Unlike the other log actions, no validation runs here, so validationErrors stays null
		// unless it is set through its setter.
		this.cl = (Config_Log) ce.getConfigElement();
	}
	
	@Override
	public String execute() throws Exception
	{
		log.debug("Executing LogSaveAction");
		
		cl.saveState();
		
		return "success";
	}

	@Override
	public Config_Log getModel() 
	{
		return cl;
	}

	public List<ValidationElement> getValidationErrors() {
		return validationErrors;
	}

	public void setValidationErrors(List<ValidationElement> validationErrors) {
		this.validationErrors = validationErrors;
	}
	
	public int getValidationErrorsSize()
	{
		// Needs validationErrors to be set first; prepare leaves it null.
		return validationErrors.size();
	}
}
