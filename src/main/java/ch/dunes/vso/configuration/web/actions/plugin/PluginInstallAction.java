/*
 * Installs an uploaded plugin package in one or two requests. accept takes the upload and rejects
 * files that are missing, unreadable or wrongly named. It then either installs at once or, when an
 * app package carries a EULA, copies the file to a temp file and returns "accept" so the license
 * can be shown. execute finishes that second step: it takes the temp path and original name back
 * from the form, honours a refusal, checks the path and installs. Both routes end in install,
 * which turns the installer's result lines into page messages and reloads the plugin
 * configuration.
 */
package ch.dunes.vso.configuration.web.actions.plugin;

import ch.dunes.io.FileHelper;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.general.InstallApp;
import ch.dunes.vso.configuration.web.commons.general.VSOAPPInstalller;
import ch.dunes.vso.sdk.conf.ConfigurationError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class PluginInstallAction extends BaseAction {
	private static Logger log = Logger.getLogger(PluginInstallAction.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Together with the ...FileName and ...ContentType accessors, this follows the Struts 2 upload
	 * naming, so the uploaded file, its client name and its type arrive under those three
	 * properties.
	 */
	private File fileToInstall;
	private String fileName;
	private String contentType;
	private String inputText;
	private String eulaText;
	/**
	 * tempFile and tempFileName hold the path of the copy made in accept and the original upload
	 * name; both travel through the EULA page back into execute.
	 */
	private String tempFile;
	private String tempFileName;
	private String cancel;
	
	public String getCancel() {
		return cancel;
	}

	public void setCancel(String cancel) {
		this.cancel = cancel;
	}

	public String getTempFileName() {
		return tempFileName;
	}

	public void setTempFileName(String tempFileName) {
		this.tempFileName = tempFileName;
	}

	public String getTempFile() {
		return tempFile;
	}

	public void setTempFile(String tempFile) {
		this.tempFile = tempFile;
	}

	public String getEulaText() {
		return eulaText;
	}

	public void setEulaText(String eulaText) {
		this.eulaText = eulaText;
	}

	public String getInputText() {
		return inputText;
	}

	public void setInputText(String inputText) {
		this.inputText = inputText;
	}

	public void prepare() throws Exception {
		super.prepare();
		setHasTabs(false);
	}

	public void setFileToInstall(File fileToInstall) {
		this.fileToInstall = fileToInstall;
	}

	public File getFileToInstall() {
		return fileToInstall;
	}
	public String getFileToInstallFileName() {
		return fileName;
	}

	public void setFileToInstallFileName(String file) {
		this.fileName = file;
	}

	public String getFileToInstallContentType() {
		return contentType;
	}

	public void setFileToInstallContentType(String content) {
		this.contentType = content;
	}
	
    public String execute() throws Exception {
    	log.debug("Executing PluginInstallAction");
    	
    	File installFile = new File(tempFile);
    	
    	String returnString = SUCCESS;
    	
    	// Only the exact string "true" counts as a refusal; nothing is installed and the outcome
    	// stays SUCCESS with a warning.
    	if (getCancel() != null && getCancel().equals("true")) {
        	addMessage(Message.WARNING, getText("general.install.save.license.refuse"));
    	} else if (!isAcceptedTempFile(installFile)) {
    		addMessage(Message.ERROR, getText("general.file.notfound"));
    		returnString = ERROR;
    	} else {
    		returnString = install(installFile, tempFileName);
    	}
		
		return returnString;
    }    

    public String accept() throws Exception {
    	setTemplatePath("pluginInstallAccept.jsp");
    	String returnString = SUCCESS;
    	
    	// With no upload, a non-empty inputText gives "file not found" and an empty one asks the
    	// user to pick a file. Every rejection branch keeps SUCCESS on pluginInstallAccept.jsp.
    	if (getFileToInstall() == null && getInputText() != null && getInputText().length() > 0) {
    		addMessage(Message.ERROR, getText("general.file.notfound"));
    	}
    	else if (getFileToInstall() == null) {
    		addMessage(Message.ERROR, getText("general.select.file"));
    	} else if (!getFileToInstallFileName().endsWith(".dar")  && !getFileToInstallFileName().endsWith(".vmoapp")) {
    		addMessage(Message.ERROR, getText("general.file.type"));
    	} else if (!getFileToInstall().canRead()) {
    		addMessage(Message.ERROR, getText("general.file.cannot.read"));
    	} else if (fileName.endsWith(ConfigurationUtils.APP_SUFFIX)) {
    		eulaText = VSOAPPInstalller.getEula(new FileInputStream(getFileToInstall()));

    		if (eulaText == null) {
    			log.warn("No EULA found for " + getFileToInstallFileName());
    			returnString = install(getFileToInstall(), getFileToInstallFileName());
    		} else {
    			// The upload is copied so it still exists on the next request, and the
    			// installTemp*.tmp name created here is exactly what isAcceptedTempFile demands.
    			File newFile = File.createTempFile("installTemp",".tmp");
    			FileHelper.copyFile(getFileToInstall(), newFile);
    			tempFile = newFile.getPath();
    			tempFileName = getFileToInstallFileName();
    			returnString = "accept";
    		}
    	} else {
    		returnString = install(getFileToInstall(), getFileToInstallFileName());
    	}
    	
    	return returnString;
    }

	/**
	 * Both paths are canonicalized before comparing. With java.io.tmpdir set to /tmp,
	 * /tmp/installTemp42.tmp and /tmp/x/../installTemp42.tmp pass, while
	 * /tmp/sub/installTemp42.tmp fails because its parent is not the temp directory itself.
	 */
	private static boolean isAcceptedTempFile(File file) throws IOException {
		File tempDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		File canonical = file.getCanonicalFile();
		String name = canonical.getName();
		return tempDir.equals(canonical.getParentFile())
				&& name.startsWith("installTemp") && name.endsWith(".tmp");
	}

	private String install(File installFile, String installFileName) throws FileNotFoundException, IOException {
		String returnString = SUCCESS;
		log.info("Installing file: " + installFileName);
		List<ConfigurationError> infoLines = InstallApp.InstallAppFile(installFile, installFileName);
		try {
			// A null or empty result both mean a clean install, reported by a single success
			// notice.
			if (infoLines == null || infoLines.size() == 0) {
				addMessage(Message.NOTICE, getText("general.install.save.success"));
			} else {
				for (ConfigurationError ce : infoLines) {
					// Each Error line makes the outcome ERROR, yet the later lines are still
					// reported. Warning lines become warnings and any other severity becomes a
					// notice.
					if (ce.severity == ConfigurationError.Severity.Error) {
						addMessage(Message.ERROR, ce.description);
						log.error("Error when installing file " + installFileName + " " + ce.description);
						returnString = ERROR;
					}
					else if (ce.severity == ConfigurationError.Severity.Warning) {
						addMessage(Message.WARNING, ce.description);
						log.info("Warning when installing file " + installFileName + " " + ce.description);
					}else {
						addMessage(Message.NOTICE, ce.description);
						log.info("Installing file " + installFileName + " " + ce.description);						
					}
				}
			}
			
			// The reload runs even after errors, and setConfig stores the rebuilt configuration
			// back.
			VSOConfiguration config = getConfig();
			config.getSdkLoader().loadConfigurationElements();
			config.initPluginsConfiguration();
			setConfig(config);
		} catch (IllegalStateException e) {
			return "logout";
		}
		
		installFile.delete();
		return returnString;
	}
}
