/*
 * Builds a zip from the "log" configuration element and hands it out as a stream for download.
 * prepare loads and validates that entry. execute copies the bytes that createZipFile writes into
 * a ByteArrayInputStream, which getInputStream exposes for the "export" result.
 */
package ch.dunes.vso.configuration.web.actions.log;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.log.Config_Log;

import com.opensymphony.xwork2.ModelDriven;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.log4j.Logger;

public class LogReportAction extends BaseAction implements ModelDriven<Config_Log>
{
	private static Logger log = Logger.getLogger(LogReportAction.class);
	
	private Config_Log cl = null;
	private List<ValidationElement> validationErrors = null;
	private InputStream inputStream;
	
	@Override
	public void prepare() throws Exception 
	{
		super.prepare();
		
		this.setHasTabs(false);
		
		VSOConfiguration vc = getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("log");
		this.cl = (Config_Log) ce.getConfigElement();
		this.validationErrors =  this.cl.validateConfiguration(ce); 
	}
	
	@Override
	public String execute() throws Exception
	{
		log.debug("Executing LogReportAction");
		
		try {
			// createZipFile must return a ByteArrayOutputStream; any other type throws
			// ClassCastException, which the catch below handles like any other failure.
			ByteArrayOutputStream os = (ByteArrayOutputStream) this.cl.createZipFile();
			ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
			this.inputStream = is;
			return "export";
		} catch(Exception ex) {
			// On failure the stack trace goes to standard error, inputStream stays null and the
			// action falls through to "success" instead of "export".
			ex.printStackTrace();
		}	
		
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
		return validationErrors.size();
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
}
