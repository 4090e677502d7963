package ch.dunes.vso.configuration.web.commons.database;

import ch.dunes.util.Localizator;
import ch.dunes.vso.configuration.web.commons.ConfigurationElement;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.ValidationElement;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Database configuration element. currentDB holds the loaded datasource settings; validateDB is
 * re-read from the datasource file on every validation, so validation reflects what was saved
 * rather than unsaved edits.
 */
public class Config_Database implements ConfigurationElement, IDatabaseConfig {

    private static Localizator _local = new Localizator(Config_Database.class
            .getClassLoader(),
            "ch/dunes/vso/configuration/web/commons/resources/Configuration");

    private static Logger log = Logger.getLogger(Config_Database.class);

    private DB_Generic currentDB;

    private DB_Generic validateDB;

    private ConfigurationEntry configEntry;

    /**
     * Both currentDB and validateDB come from this factory, whose load returns its own registered
     * instances, so the two fields can refer to the same object.
     */
    private DBFactory dbFactory = new DBFactory(true);

    /**
     * Guards loadFromStream(null) against reading the file again; it is set after every attempt,
     * successful or not.
     */
    private boolean loaded = false;

    /*
     * Constructor and initialize method
     */

    public Config_Database() {
        // We call loadConfig in the constructor
        loadFromStream(null);
    }

    /**
     * Method called just after object creation to set Config up
     * 
     * @see ConfigurationElement#initialize(ConfigurationEntry)
     * 
     * @param entry the configuration entry reading this configuration
     * 
     */
    public void initialize(ConfigurationEntry entry) {
        // Must be called before validateConfiguration or applyChanges, which both use configEntry.
        this.configEntry = entry;
    }

    /*
     * GUI methods
     */

    /**
     * Method that gets called to create the component that will be used to
     * manage the configuration (only called once, when creating the UI)
     * 
     * @see ConfigurationElement#getConfigurationComponent()
     * 
     * @return the component to be used as configuration UI
     */
    public Component getConfigurationComponent() {
        return null;
    }

    /**
     * Method that gets called to create the component that will be used to
     * manage the configuration (only called once, when creating the UI)
     * 
     * @see ConfigurationElement#getAccessoryComponent()
     * 
     * @return the component to be used as configuration UI accessory
     */
    public Component getAccessoryComponent() {
        return null;
    }

    /*
     * Config methods
     */

    /**
     * @see ConfigurationElement#saveToStream(OutputStream)
     * 
     * @param outStream the stream to save the configuration
     */
    public void saveToStream(OutputStream outStream) {
        try {
            // With no DB loaded nothing is written. A null outStream makes saveXml write the
            // datasource file itself. Failures are only logged, so callers cannot tell that the
            // save failed.
            if (currentDB != null) {
                // We delegate the saving of the config to the current DB object
                currentDB.saveXml(outStream);
            }
        } catch (Exception ex) {
            log.error("saveToStream() --> " + ex);
        }
    }

    /**
     * @see ConfigurationElement#loadFromStream(InputStream)
     * 
     * @param inStream the stream containing the config data
     */
    public void loadFromStream(InputStream inStream) {

        InputStream loadStream = null; // The stream that we should parse to get
                                        // the Database Configuration

        if (inStream != null) {
            // The whole input is buffered in memory, and the first read detects an empty stream
            // before any XML parsing.
            ByteArrayOutputStream readStream = new ByteArrayOutputStream();
            byte buffer[] = new byte[128];
            try {
                int len = inStream.read(buffer);
                // Zero bytes: the datasource file is deleted. loadStream stays null, so the code
                // below opens the now missing file, lands in the FileNotFoundException branch and
                // leaves currentDB null.
                if (len == -1) {
                    // Empty datasource file --> remove it
                    // We put it here, so that we don't fail if the xml is
                    // corrupted
                    new File(ConfigurationUtils.getFichierDBXml()).delete();
                    currentDB = null;
                    // Datase removed --> We'll have to reload the parameters !
                } else {
                    // It is different than null --> we should decode this
                    // buffer...
                    while (len != -1) {
                        readStream.write(buffer, 0, len);
                        len = inStream.read(buffer);
                    }
                    loadStream = new ByteArrayInputStream(readStream
                            .toByteArray());
                }
            } catch (Exception ex) {
                log.error("loadFromStream() --> " + ex);
            }
            // New datasource loaded, set loaded to false so we'll force to reload it
            loaded = false;
        }

        // A non-null inStream always cleared loaded above, so this early return only affects calls
        // with a null stream.
        if (loaded) {
            return; // Already loaded
        }

        boolean closeIt = false;
        try {
            // Fallback when no stream was given, or when it was empty or could not be read. Only
            // the FileInputStream opened here is closed by this method.
            if (loadStream == null) {
                // We should reload it from config folder...
                loadStream = new FileInputStream(ConfigurationUtils
                        .getFichierDBXml());
                closeIt = true;
            }
            // When no registered DB accepts the URL, load returns null and the setup call ends in
            // the generic handler below, leaving currentDB null.
            currentDB = dbFactory.load(loadStream);
            currentDB.setup(this);
        } catch (FileNotFoundException ex) {
            log.info("loadFromStream() --> No Database defined");
            currentDB = null;
        } catch (Exception ex) {
            log.error("loadFromStream() --> " + ex);
        } finally {
            if (closeIt) {
                try {
                    loadStream.close();
                } catch (IOException ex) {
                    log.error("loadFromStream() --> " + ex);
                }
            }
        }
        // Set even after a failure, so later null-stream calls do not retry; revertState clears it
        // to force a re-read.
        loaded = true;
    }

    /*
     * Validation methods
     */

    /**
     * @see ConfigurationElement#validateConfiguration(ConfigurationEntry)
     * 
     * @param entry the configuration entry to be validated
     * @return a list of ValidationElements containing the errors and/or
     *         warnings
     */
    public List<ValidationElement> validateConfiguration(
            ConfigurationEntry entry) {
        List<ValidationElement> errors = null;

        // We load a validation Config Database
        loadForValidation();

        // loadForValidation leaves validateDB unchanged when the file cannot be read, so a DB from
        // an earlier validation may be validated again.
        if (validateDB != null) {
            errors = validateDB.validateConfiguration(configEntry);
        } else {
            errors = new Vector<ValidationElement>();
            configEntry.createErrorValidationElement(errors,
                    _local.getResourceString("DATABASE_ERROR"), _local
                            .getResourceString("NO_DATABASE_SET"));
        }
        return errors;
    }

    /**
     * Load the DBXml from the Config folder in a specific validateDB object. If
     * the file is not found, the validateDB is left unchanged.
     */
    private void loadForValidation() {
        // Reads the same datasource file as loadFromStream but never touches currentDB.
        InputStream loadStream = null;
        try {
            loadStream = new FileInputStream(ConfigurationUtils
                    .getFichierDBXml());
            validateDB = dbFactory.load(loadStream);
            validateDB.setup(this);
        } catch (java.io.FileNotFoundException ex) {
            log.info("loadForValidation() --> Database not set");
        } catch (Exception ex) {
            log.error("loadForValidation() --> " + ex);
        } finally {
            if (loadStream != null) {
                try {
                    loadStream.close();
                } catch (IOException ex) {
                    log.error("loadForValidation() --> " + ex);
                }
            }
        }
    }

    /*
     * Miscellaneous methods
     */

    /**
     * @see ConfigurationElement#saveState()
     * 
     * @return true if state was saved and changes can be applied
     */
    public boolean saveState() {
        // We do not ask the user if he wants to save the config
        saveToStream(null);

        // Always true; save errors are only logged by saveToStream.
        return true;
    }

    public void revertState() {
        // Clearing loaded first makes the following call re-read the datasource file, replacing
        // currentDB and discarding in-memory changes.
        loaded = false;
        // Reload the settings --> force reload as loaded = false
        loadFromStream(null);
    }

    /**
     * @see ConfigurationElement#didSelectElement()
     * 
     *      Method called when the element is selected in the tree
     */
    public void didSelectElement() {
    }

    /**
     * @see ConfigurationElement#didDeselectElement()
     * 
     *      Method called when deselecting the element in the tree
     */
    public void didDeselectElement() {
    }

    /**
     * @see ConfigurationElement#willStartValidation()
     * 
     *      Method called just before starting the validation of the element,
     *      good place to put variable into a known state.
     */
    public void willStartValidation() {
    }

    /**
     * @see ConfigurationElement#didEndValidation()
     * 
     *      Method called just after the validation of the element is finished
     */
    public void didEndValidation() {
    }

    /**
     * @see ConfigurationElement#applyChanges()
     * 
     */
    public synchronized void applyChanges() {
        configEntry.applyChanges();
    }

    /*
     * Accessor methods
     */

    /**
     * @return Returns the currentDB.
     */
    public DB_Generic getCurrentDB() {
        return currentDB;
    }

    /**
     * @param currentDB The currentDB to set.
     */
    public void setCurrentDB(DB_Generic currentDB) {
        this.currentDB = currentDB;
    }

    /**
     * @return Returns the dbFactory.
     */
    public DBFactory getDBFactory() {
        return dbFactory;
    }

    /**
     * @return Returns the validateDB.
     */
    public DB_Generic getValidateDB() {
        return validateDB;
    }

    /**
     * @param validateDB The validateDB to set.
     */
    public void setValidateDB(DB_Generic validateDB) {
        this.validateDB = validateDB;
    }

    /**
     * @return Returns the loaded.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * @param loaded The loaded to set.
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

}
