/*
 * Builds the database-connection page for the plugin named by pluginName. execute first turns that
 * plugin's validation results into ValidationElements. It then settles the connection mode in
 * theConnection: on a first visit it reads the plugin's saved XML properties, and on later submits
 * it uses the mode the form sent. In custom mode it takes a DB_Generic from the factory, exposes
 * it as the model and stores it in the session under "CURRENTDB".
 */
package ch.dunes.vso.configuration.web.actions.plugins;

import ch.dunes.util.Localizator;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.database.DBFactory;
import ch.dunes.vso.configuration.web.commons.database.DB_Generic;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement;
import ch.dunes.vso.sdk.conf.ConfigurationError;
import ch.dunes.vso.sdk.helper.SDKHelper;

import com.opensymphony.xwork2.ModelDriven;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class DbPluginConfigAction extends BaseAction implements ModelDriven<DB_Generic> {
	private static Logger log = Logger.getLogger(DbPluginConfigAction.class);

    private List<ValidationElement> validationErrors = null;
    private String selectedDB = null;
    private String[] dbTypes;
    private String pluginName;
    private ConfigurationEntry pluginEntry;
    private HashMap<Integer,String> connectionType;
    /**
     * -99 means no mode has been chosen yet, and any negative value makes execute read the saved
     * file. Afterwards 1 is the "vso" mode, 2 the custom mode, and 0 a file that names neither.
     */
    private int theConnection = -99;
    
    private DB_Generic currentDB = null;
    private DBFactory dbFactory = new DBFactory(false);
	static Localizator _local = new Localizator(DbPluginConfigAction.class.getClassLoader(), "ch/dunes/vso/configuration/web/resources/Configuration");
    
	public void prepare() throws Exception {
		super.prepare();
		setHasTabs(false);
	}
	
    public String execute() throws Exception {
    	log.debug("Executing DBPluginConfigAction");
    	
		// Only elements whose configuration name equals pluginName contribute.
		validationErrors = new Vector<ValidationElement>();
		VSOConfiguration vc = getConfig();
		List<PluginConfigurationElement> elements = vc.getAllConfigurationElement();
		for (PluginConfigurationElement plugin : elements) {
			if (plugin.getConfigurationName().equals(pluginName)) {
				ConfigurationError[] retErrors = plugin.getConfigurationAdaptor().validateConfiguration();
				Vector<ConfigurationError> configErrors = new Vector<ConfigurationError>();
				// A null result from the adaptor counts as no errors.
				if (retErrors != null ) {
					Collections.addAll(configErrors, retErrors);
				}
				
				// Info maps to TYPE_INFO, Warning to STATE_TESTING_WARNING and Error to
				// STATE_TESTING_ERROR. A null severity is also reported as an error, and any other
				// severity is dropped.
				for (ConfigurationError configError : configErrors) {
					ConfigurationError.Severity severity = configError.severity;
					if (severity != null) {
						ValidationElement ve;
						if (severity == ConfigurationError.Severity.Info) {
							ve = new ValidationElement(ValidationElement.TYPE_INFO);
							ve.setTitle(configError.title);
							ve.setDescription(configError.description);
							validationErrors.add(ve);
						} else if (severity == ConfigurationError.Severity.Warning) {
							ve = new ValidationElement(ConfigurationEntry.STATE_TESTING_WARNING);
							ve.setTitle(configError.title);
							ve.setDescription(configError.description);
							validationErrors.add(ve);
						} else if (severity == ConfigurationError.Severity.Error) {
							ve = new ValidationElement(ConfigurationEntry.STATE_TESTING_ERROR);
							ve.setTitle(configError.title);
							ve.setDescription(configError.description);
							validationErrors.add(ve);
						}
					} else {
						ValidationElement ve = new ValidationElement(ConfigurationEntry.STATE_TESTING_ERROR);
						ve.setTitle(configError.title);
						ve.setDescription(configError.description);
						validationErrors.add(ve);
					}
				}
			}
		}
		
		// Rebuilt on every request; keys 1 and 2 match the theConnection codes, each with a
		// localized label.
		connectionType     = new HashMap<Integer,String>();
		connectionType.put(1, _local.getResourceString("SDKDB_USE_VSO"));
		connectionType.put(2, _local.getResourceString("SDKDB_CUSTOM"));
		
		if (getTheConnection() < 0) {
			Properties prop = new Properties();
			String path = SDKHelper.getConfigurationPathForPluginName(pluginName);
			// If the file does not exist, theConnection stays negative and the page shows no mode.
			if (new File(path).exists()){
				InputStream in = new FileInputStream(path);
				try {
					prop.loadFromXML(in);
				} finally {
					in.close();
				}
				// For example, "VSO" (case ignored) sets mode 1 and returns at once, and "custom"
				// sets mode 2. Any other value or a missing property falls through to mode 0.
				String mode = prop.getProperty("ch.dunes.hibernate.overwrite");
				if (mode != null){
					if (mode.equalsIgnoreCase("vso")) {
						setTheConnection(1);
						return SUCCESS;
					} else if (mode.equalsIgnoreCase("custom")) {
						dbTypes = dbFactory.getAvailableDatabases();
						String result = prop.getProperty("database.name");
						// Without database.name, currentDB stays null, yet mode 2 is still set and
						// null is stored under "CURRENTDB".
						if (result != null)
						{
							currentDB = dbFactory.getForName(result);
							currentDB.didSelect();
							// The saved URL, user name and password are applied after didSelect.
							currentDB.setConnectionUrl(prop.getProperty("hibernate.connection.url"));
							currentDB.setUsername(prop.getProperty("hibernate.connection.username"));
							currentDB.setPassword(prop.getProperty("hibernate.connection.password"));
						}
						setTheConnection(2);
						// The session map is fetched, updated and written back so later requests
						// find the database under "CURRENTDB".
						Map sessionAtts = getSession();
						sessionAtts.put("CURRENTDB", currentDB);
						setSession(sessionAtts);
						return SUCCESS;
					}
				}
				setTheConnection(0);						
			}
		} else {
			// On later requests only mode 2 needs work; modes 0 and 1 return with just the
			// validation list.
			if (getTheConnection() == 2) {
				dbTypes = dbFactory.getAvailableDatabases();
				// A missing or empty choice falls back to the first available type, which assumes
				// the factory lists at least one.
				if (getSelectedDB() == null || getSelectedDB().length() == 0) {
					setSelectedDB(dbTypes[0]);
				}
				currentDB = dbFactory.getForName(selectedDB);
				log.debug("currentDB.getDatabaseName " + currentDB.getDatabaseName());
				// The factory's DB_Generic for the selected type replaces the session's
				// "CURRENTDB" entry on each such submit.
				Map sessionAtts = getSession();
				sessionAtts.put("CURRENTDB", currentDB);
				setSession(sessionAtts);
			}
		}
		return SUCCESS;
    }
    
	/**
	 * Returns currentDB, which stays null unless mode 2 produced a database.
	 */
	public DB_Generic getModel() {
		return currentDB;
	}

	public List<ValidationElement> getValidationErrors() {
		return validationErrors;
	}

	public void setValidationErrors(List<ValidationElement> validationErrors) {
		this.validationErrors = validationErrors;
	}

	public int getValidationErrorsSize() {
		return validationErrors.size();
	}
	
	public String getPluginName() {
		return pluginName;
	}


	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}


	public ConfigurationEntry getPluginEntry() {
		return pluginEntry;
	}


	public void setPluginEntry(ConfigurationEntry pluginEntry) {
		this.pluginEntry = pluginEntry;
	}


	public HashMap<Integer, String> getConnectionType() {
		return connectionType;
	}


	public void setConnectionType(HashMap<Integer, String> connectionType) {
		this.connectionType = connectionType;
	}


	public int getTheConnection() {
		return theConnection;
	}


	public void setTheConnection(int theConnection) {
		this.theConnection = theConnection;
	}


	public DB_Generic getCurrentDB() {
		return currentDB;
	}


	public void setCurrentDB(DB_Generic currentDB) {
		this.currentDB = currentDB;
	}


	public String[] getDbTypes() {
		return dbTypes;
	}


	public void setDbTypes(String[] dbTypes) {
		this.dbTypes = dbTypes;
	}


	public String getSelectedDB() {
		return selectedDB;
	}


	public void setSelectedDB(String selectedDB) {
		this.selectedDB = selectedDB;
	}

}
