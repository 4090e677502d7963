/*
 * Installs an uploaded plugin or application file in two steps. accept checks that a file is
 * present, that its name ends in the plugin or application suffix, and that it is readable. A
 * plugin is installed at once. For an application, accept reads its licence text: with none, it
 * installs at once; otherwise it copies the upload to a temporary file, records that path and the
 * original name, and returns "accept" so the licence can be shown. execute is the second step:
 * tempFile, tempFileName and cancel arrive again through their setters, and execute installs only
 * when the path names an installTemp*.tmp file directly in the JVM temp directory. install runs
 * the installer, turns each reported entry into a message, reloads the configuration elements and
 * plugin settings, and deletes the installed file.
 */
package ch.dunes.vso.configuration.web.actions.general;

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

/**
 * This class is the action that install a loaded plugin or application file
 */
public class InstallAction extends BaseAction {

    private static Logger log = Logger.getLogger(InstallAction.class);

    private static final long serialVersionUID = 1L;

    private File fileToInstall;
    private String fileName;
    private String contentType;
    private String inputText;
    private String eulaText;
    /**
     * Holds the path of the copy made by accept. In the second request it is set again through the
     * setter, which is why execute checks it with isInstallTempFile before using it.
     */
    private String tempFile;
    private String tempFileName;
    /**
     * Only the exact string "true" counts as refusing the licence.
     */
    private String cancel;

    public String getCancel() {
        return this.cancel;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public String getTempFileName() {
        return this.tempFileName;
    }

    public void setTempFileName(String tempFileName) {
        this.tempFileName = tempFileName;
    }

    public String getTempFile() {
        return this.tempFile;
    }

    public void setTempFile(String tempFile) {
        this.tempFile = tempFile;
    }

    public String getEulaText() {
        return this.eulaText;
    }

    public void setEulaText(String eulaText) {
        this.eulaText = eulaText;
    }

    public String getInputText() {
        return this.inputText;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    /**
     * Sets the file to install
     * 
     * @param fileToInstall The file to install
     */
    public void setFileToInstall(File fileToInstall) {
        this.fileToInstall = fileToInstall;
    }

    /**
     * Retrieves the file to install
     * 
     * @return The file to install
     */
    public File getFileToInstall() {
        return this.fileToInstall;
    }

    /**
     * Retrieves the name of the file to install
     * 
     * @return The name of the file to install
     */
    public String getFileToInstallFileName() {
        return this.fileName;
    }

    /**
     * Sets the name of the file to install
     * 
     * @param fileName The name of the file to install
     */
    public void setFileToInstallFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Retrieves the type of the file to install
     * 
     * @return The content type of the file
     */
    public String getFileToInstallContentType() {
        return this.contentType;
    }

    /**
     * Sets the type of the file to install
     * 
     * @param contentType The content type of the file
     */
    public void setFileToInstallContentType(String contentType) {
        this.contentType = contentType;
    }

    public String accept() throws Exception {
        // The template is set before any check, so it applies to every outcome of this method.
        setTemplatePath("installAccept.jsp");
        String returnString = "success";
        // Text present but no file gives "file not found"; no text and no file falls to the next
        // branch with "select a file".
        if (getFileToInstall() == null && (getInputText() != null && getInputText().length() > 0)) {
            addMessage(Message.ERROR, getText("general.file.notfound"));
            returnString = "error";

            // Normal use case. No file to install provided
        } else if (getFileToInstall() == null) {
            addMessage(Message.ERROR, getText("general.select.file"));
            returnString = "error";

            // Check the file has the correct extension
        } else if (!getFileToInstallFileName().endsWith(ConfigurationUtils.PLUGIN_SUFFIX)
                && !getFileToInstallFileName().endsWith(ConfigurationUtils.APP_SUFFIX)) {
            // Reached when the name ends in neither suffix, for example "tool.zip".
            addMessage(Message.ERROR, getText("general.file.type"));
            returnString = "error";

            // Check we can read the file
        } else if (!getFileToInstall().canRead()) {
            addMessage(Message.ERROR, getText("general.file.cannot.read"));
            returnString = "error";

        } else if (fileName.endsWith(ConfigurationUtils.APP_SUFFIX)) {
            // A null result means the archive has no licence text, and the file is installed
            // without the accept step.
            this.eulaText = VSOAPPInstalller.getEula(new FileInputStream(this.getFileToInstall()));
            if (this.eulaText == null) {
                log.warn("No EULA found for " + this.getFileToInstallFileName());
                returnString = install(this.getFileToInstall(), this.getFileToInstallFileName());
            } else {
                // The "installTemp" prefix and ".tmp" suffix are exactly what isInstallTempFile
                // accepts; changing one requires changing the other. With no directory given,
                // createTempFile uses the directory in java.io.tmpdir, which is also where that
                // check looks.
                File newFile = File.createTempFile("installTemp", ".tmp"); // file name
                // needs to be at least 3 chars long
                FileHelper.copyFile(getFileToInstall(), newFile);
                this.tempFile = newFile.getPath();
                // install receives this original name along with the copy, because the copy's own
                // name ends in ".tmp" and not in the plugin or application suffix.
                tempFileName = this.getFileToInstallFileName();
                // Returns before installing; the install happens only when execute is called after
                // the licence is accepted.
                return "accept";
            }
        } else {
            // Plugin files have no licence step and are installed straight from the upload.
            returnString = install(this.getFileToInstall(), this.getFileToInstallFileName());
        }

        return returnString;
    }

    @Override
    public String execute() throws Exception {
        log.debug("Executing InstallAction");

        File installFile = new File(tempFile);
        String returnString = "success";
        // Cancelling only adds a warning and returns "success"; nothing is installed.
        if (getCancel() != null && getCancel().equals("true")) {
            addMessage(Message.WARNING, getText("general.install.save.license.refuse"));
        } else if (!isInstallTempFile(installFile)) {
            addMessage(Message.ERROR, getText("general.file.notfound"));
            returnString = "error";
        } else {
            returnString = install(installFile, tempFileName);
        }

        return returnString;
    }

    private static boolean isInstallTempFile(File file) throws IOException {
        // Both sides are made canonical, which resolves ".." and links. For example, with a temp
        // directory of /tmp, /tmp/installTemp42.tmp passes, while /tmp/sub/installTemp42.tmp fails
        // because its parent is /tmp/sub, and /tmp/other.tmp fails the prefix test.
        File tempDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        File canonical = file.getCanonicalFile();
        String name = canonical.getName();
        return tempDir.equals(canonical.getParentFile()) && name.startsWith("installTemp") && name.endsWith(".tmp");
    }

    private String install(File installFile, String installFileName) throws FileNotFoundException, IOException {

        String returnString = "success";
        log.info("Installing file: " + installFileName);
        // A null or empty list means success with nothing to report; otherwise each entry is shown
        // with its own severity.
        List<ConfigurationError> infoLines = InstallApp.InstallAppFile(installFile, installFileName);
        try {
            if (infoLines == null || infoLines.size() == 0) {
                addMessage(Message.NOTICE, getText("general.install.save.success"));
            } else {
                for (ConfigurationError ce : infoLines) {
                    // Any Error entry sets the result to "error", but the loop goes on, so every
                    // message is still shown. Warnings and other entries never change the result.
                    if (ce.severity == ConfigurationError.Severity.Error) {
                        addMessage(Message.ERROR, ce.description);
                        log.error("Error when installing file " + installFileName + " " + ce.description);
                        returnString = "error";
                    } else if (ce.severity == ConfigurationError.Severity.Warning) {
                        addMessage(Message.WARNING, ce.description);
                        log.info("Warning when installing file " + installFileName + " " + ce.description);
                    } else {
                        addMessage(Message.NOTICE, ce.description);
                        log.info("Installing file " + installFileName + " " + ce.description);
                    }
                }
            }

            // reload components that were installed
            VSOConfiguration config = this.getConfig();
            // The reload runs even when errors were reported. Configuration elements are loaded
            // first because initPluginsConfiguration works from them; the object is then stored
            // back through setConfig.
            config.getSdkLoader().loadConfigurationElements();
            config.initPluginsConfiguration();
            this.setConfig(config);

        } catch (IllegalStateException e) {
            // An IllegalStateException from the messages or the reload sends the user to log out;
            // this return skips the delete below. Other exceptions propagate to the caller.
            return "logout";
        }
        // Removes the temporary copy or the uploaded file once it has been installed; the boolean
        // result of delete is not checked.
        installFile.delete();

        return returnString;

    }
}
