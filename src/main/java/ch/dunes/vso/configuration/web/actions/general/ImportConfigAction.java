/*
 * Loads a configuration file uploaded through the form. prepare caches the configuration object.
 * execute sets up the plugin entry from the SDK loader's elements, then checks the upload in
 * order: file present, name ends in ".vmoconfig", file readable. Each failed check adds an error
 * and returns "error". A valid file is read twice, first for the general settings and then for the
 * rest of the configuration, each time through a fresh stream and with the submitted password. An
 * exception during either import returns "input"; success adds a notice and returns "success".
 */
package ch.dunes.vso.configuration.web.actions.general;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.plugin.Config_Plugin;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;

/**
 * This class is the action that import the configured parameters from a file
 */
public class ImportConfigAction extends BaseAction {

    private static Logger log = Logger.getLogger(ImportConfigAction.class);

    public static final String FILE_EXTENSION = "vmoconfig";
    /**
     * Together with fileName and contentType, this is filled through the fileToImport,
     * fileToImportFileName and fileToImportContentType setters, the naming Struts uses for a file
     * upload and its metadata.
     */
    private File fileToImport;
    private String fileName;
    private String contentType;
    private String password;

    private VSOConfiguration vc;

    /**
     * Only used to tell two cases apart: text present but no file gives "file not found" rather
     * than the "choose a file" message.
     */
    private String inputText;

    public String getInputText() {
        return this.inputText;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    /**
     * This method gets the configuration settings when this action is called to display the DCF.
     */
    @Override
    public void prepare() throws Exception {
        super.prepare();
        this.vc = this.getConfig();
    }

    @Override
    public String execute() throws Exception {
        log.debug("Executing ImportConfigAction");

        // The same plugin setup as in the export runs before any check, so it happens even when
        // the upload is rejected.
        Config_Plugin cp = (Config_Plugin) vc.getConfigurationEntry("plugins").getConfigElement();
        cp.setupPlugins(vc.getSdkLoader().getAllConfigurationElements());

        String returnString = "success";
        // For example, an empty file field with text in inputText lands here; an empty field with
        // no text falls through to the next branch.
        if (this.getFileToImport() == null && (this.getInputText() != null && this.getInputText().length() > 0)) {
            addMessage(Message.ERROR, getText("general.file.notfound"));
            returnString = "error";
        } else if (this.getFileToImport() == null) {
            addMessage(Message.ERROR, getText("general.import.config.file"));
            returnString = "error";
        } else if (!this.getFileToImportFileName().endsWith("." + ImportConfigAction.FILE_EXTENSION)) {
            addMessage(Message.ERROR, getText("general.import.file.type"));
            returnString = "error";
        } else if (!this.getFileToImport().canRead()) {
            addMessage(Message.ERROR, getText("general.file.cannot.read"));
            returnString = "error";
        } else {
            try {
                // Each import opens its own stream, so the second one reads the file from its
                // start however far the first one read. try-with-resources closes each stream even
                // when the import throws.
                try (FileInputStream generalIn = new FileInputStream(fileToImport)) {
                    this.vc.importGeneralConfiguration(generalIn, this.password);
                }
                try (FileInputStream configIn = new FileInputStream(fileToImport)) {
                    this.vc.importConfiguration(configIn, this.password);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                log.error("Could not import configuration to file: " + ex.getMessage(), ex);
                addMessage(Message.ERROR, this.getText("general.import.config.failure") + ": " + ex.getLocalizedMessage());
                // If importConfiguration throws, importGeneralConfiguration has already run. The
                // early return skips the success notice.
                return "input";
            }
            addMessage(Message.NOTICE, getText("general.import.config.successfull"));
        }

        return returnString;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFileToImport(File fileToImport) {
        this.fileToImport = fileToImport;
    }

    public File getFileToImport() {
        return this.fileToImport;
    }

    public String getFileToImportFileName() {
        return this.fileName;
    }

    public void setFileToImportFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileToImportContentType() {
        return this.contentType;
    }

    public void setFileToImportContentType(String contentType) {
        this.contentType = contentType;
    }

}
