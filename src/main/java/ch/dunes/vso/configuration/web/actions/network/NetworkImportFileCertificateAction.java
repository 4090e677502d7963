/*
 * Imports a certificate from an uploaded file into the "network" configuration element. The upload
 * reaches the action through certificateFile and its companion fields. execute checks that a file
 * arrived and that it is small enough, hands it to addCertificate and reports the outcome as a
 * notice or an error message. Every path returns "success", so the outcome shows only through the
 * message.
 */
package ch.dunes.vso.configuration.web.actions.network;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.network.Config_Network;

import com.opensymphony.xwork2.ModelDriven;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class NetworkImportFileCertificateAction extends BaseAction implements ModelDriven<Config_Network>
{
	private static Logger log = Logger.getLogger(NetworkImportFileCertificateAction.class);
	
	private Config_Network cn = null;
	private List<ValidationElement> validationErrors = null;
	
	/**
	 * Uploaded file; under the Struts 2 upload naming convention, certificateFileContentType and
	 * certificateFileFileName receive the type and original name for the same field.
	 */
	private File certificateFile;
	private String certificateFileContentType;
	private String importResult;
	private String certificateFileFileName;
	
	@Override
	public void prepare() throws Exception 
	{
		super.prepare();
		
		VSOConfiguration vc = getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("network");
		this.cn = (Config_Network) ce.getConfigElement();
		this.validationErrors = cn.validateConfiguration(ce);
	}
	
	@Override
	public String execute() throws Exception
	{
		log.debug("Executing NetworkImportFileCertificateAction");
		
		boolean certificateImported = false;
        
        // A request without an upload stops here with an error message.
        if(this.getCertificateFile()==null)
        {
        	addMessage(Message.ERROR, getText("network.import.certificate.file"));
        	return "success";
        }
        
        // File.length counts bytes, so the limit is 5,242,880 bytes; a file of exactly that size
        // passes and one byte more is refused.
        if(this.certificateFile.length() > 1024 * 1024 * 5)
        {
        	addMessage(Message.ERROR, getText("network.import.certificate.file.too.big"));
        	return "success";
        }
        
        if(this.certificateFile != null)
		{
        	// addCertificate returns whether the import worked; a false result leads to the
        	// failure message below.
        	certificateImported = this.cn.addCertificate(this.certificateFile);
		}
        
        if(certificateImported)
		{
            addMessage(Message.NOTICE, getText("network.import.certificate.save.success"));
		}
        else
        {
        	addMessage(Message.ERROR, getText("network.import.file.certificate.save.fail"));
        }
		
		return "success";
	}

	@Override
	public Config_Network getModel() 
	{
		return this.cn;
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

	public File getCertificateFile() {
		return certificateFile;
	}

	public void setCertificateFile(File certificate) {
		this.certificateFile = certificate;
	}

	public String getImportResult() {
		return importResult;
	}

	public void setImportResult(String importResult) {
		this.importResult = importResult;
	}

	public String getCertificateFileContentType() {
		return certificateFileContentType;
	}

	public void setCertificateFileContentType(String certificateFileContentType) {
		this.certificateFileContentType = certificateFileContentType;
	}

	public String getCertificateFileFileName() {
		return certificateFileFileName;
	}

	public void setCertificateFileFileName(String certificateFileFileName) {
		this.certificateFileFileName = certificateFileFileName;
	}

}
