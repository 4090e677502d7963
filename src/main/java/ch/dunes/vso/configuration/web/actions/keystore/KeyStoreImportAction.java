/*
 * Imports a key store file uploaded through the web form into the configured key store element.
 * The upload fields follow the Struts naming convention, in which the file upload interceptor
 * fills the ContentType and FileName properties beside the File property. execute checks, in
 * order, that a file came with the request, that it exists, that its name ends in .vmokeystore and
 * that it is readable, and then that a password is set. The first failed check adds an error
 * message and returns INPUT. Only after all checks pass is importKeyStore called.
 */
package ch.dunes.vso.configuration.web.actions.keystore;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.keystore.Config_KeyStore;

import com.opensymphony.xwork2.ModelDriven;

import java.io.File;

import org.apache.log4j.Logger;

public class KeyStoreImportAction extends BaseAction implements ModelDriven<Config_KeyStore>  {
	private static Logger log = Logger.getLogger(KeyStoreImportAction.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Set in prepare and used by execute; it is also the ModelDriven model.
	 */
	private Config_KeyStore ck = null;
	
	//holds the actuall uploaded file
	private File importFile;
	// holds the content mime type
	private String importFileContentType;
	// holds the file name
	private String importFileFileName;
	// The password for the cert
	private String importCertPassword;
	// result of the import
	private String importResult;
	// holds the typed configuration
	private String inputText;
	
	public void prepare() throws Exception {
		super.prepare();
		this.setHasTabs(false);
		VSOConfiguration vc = super.getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("certificate");
		this.ck= (Config_KeyStore) ce.getConfigElement();
	}

	public String execute() throws Exception {
		log.debug("Executing KeyStoreImportAction");
		// Check whether the input has content
		if( this.getImportFile() == null && this.getInputText() != null && this.getInputText().length()>0) {
			this.addMessage(Message.ERROR, this.getText("general.file.notfound"));
			return INPUT;
		// if no file provided exit
		} else if ( this.getImportFile() == null ) {
			this.addMessage(Message.ERROR, this.getText("keystore.import.error.file.required"));
			return INPUT;
		} else if ( !this.getImportFile().exists() ) {
			this.addMessage(Message.ERROR, this.getText("general.file.notfound"));
			return INPUT;
		} else if ( !this.getImportFileFileName().endsWith(".vmokeystore") ) {
			this.addMessage(Message.ERROR, this.getText("keystore.import.error.file.type"));
			return INPUT;
		} else if ( !this.getImportFile().canRead() ) {
			this.addMessage(Message.ERROR, this.getText("general.file.cannot.read"));
			return INPUT;
		}
		// a password is required, check if it is present or not
		if ( this.getImportCertPassword() == null || this.getImportCertPassword().length() == 0 ) {
			this.addMessage(Message.ERROR, this.getText("keystore.import.error.password.required"));
			return INPUT;
		}
		try {
			// Failures are logged by message only, and the user sees the same generic error
			// whatever the cause.
			ck.importKeyStore(this.importFile, this.importCertPassword);
			this.addMessage(Message.NOTICE, this.getText("keystore.import.save.success"));
			return SUCCESS;
		} catch (Exception e) {
			log.error(e.getMessage());
			this.addMessage(Message.ERROR, this.getText("keystore.import.save.error"));
			return INPUT;
		}
	}
	
	public Config_KeyStore getModel() {
		return this.ck;
	}

	public File getImportFile() {
		return importFile;
	}

	public void setImportFile(File importFile) {
		this.importFile = importFile;
	}

	public String getImportFileContentType() {
		return importFileContentType;
	}

	public void setImportFileContentType(String importFileContentType) {
		this.importFileContentType = importFileContentType;
	}

	public String getImportFileFileName() {
		return importFileFileName;
	}

	public void setImportFileFileName(String importFileFileName) {
		this.importFileFileName = importFileFileName;
	}

	public String getImportResult() {
		return importResult;
	}

	public void setImportResult(String importResult) {
		this.importResult = importResult;
	}

	public String getImportCertPassword() {
		return importCertPassword;
	}

	public void setImportCertPassword(String importCertPassword) {
		this.importCertPassword = importCertPassword;
	}
	
	public String getInputText() {
		return inputText;
	}

	public void setInputText(String inputText) {
		this.inputText = inputText;
	}
}
