/*
 * Saves the database connection choice for one plugin as an XML properties file at that plugin's
 * configuration path. It then reloads and validates that plugin's configuration and reports
 * success or failure as a page message. prepare picks up the DB_Generic kept in the session under
 * CURRENTDB, and getModel exposes it so request values bind onto it before execute runs. execute
 * writes nothing when the request only reports a change of the connection or database field, or
 * when theConnection holds no choice. Every path returns "success", and the outcome is carried in
 * the added message.
 */
package ch.dunes.vso.configuration.web.actions.plugins;

import ch.dunes.util.Localizator;
import ch.dunes.util.db.HibernateConfigurationOverwrite;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.database.DB_Generic;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement;
import ch.dunes.vso.sdk.conf.ConfigurationError;
import ch.dunes.vso.sdk.helper.SDKHelper;

import com.opensymphony.xwork2.ModelDriven;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Action for the dbPlugin configuration.
 * 
 */
public class DbPluginConfigSaveAction extends BaseAction implements ModelDriven<DB_Generic>{
	private static Logger log = Logger.getLogger(DbPluginConfigSaveAction.class);

	// Where we bind errors
	private List<ValidationElement> validationErrors = null;

	private String selectedDB = null;
	private String fieldChanged;
	private String host;
	private String pluginName;

	private ConfigurationEntry pluginEntry;
	
	private HashMap<Integer, String> connectionType;
	/**
	 * -99 means no connection has been chosen; execute saves only when the bound value is zero or
	 * more.
	 */
	private int theConnection = -99;
	private DB_Generic currentDB;
	
	static Localizator _local = new Localizator(DbPluginConfigSaveAction.class.getClassLoader(), "ch/dunes/vso/configuration/web/commons/resources/Configuration");

	@Override
	public void prepare() throws Exception {
		super.prepare();
		Map sessionAtts = getSession();
		if(sessionAtts != null)
			this.currentDB = (DB_Generic)sessionAtts.get("CURRENTDB");
		this.setHasTabs(false);
	}
	
	public String execute() throws Exception {
		log.debug("Executing DbPluginConfigSaveAction" );
		// Try to write the plugin conf file
		
		if(getFieldChanged().equals("theConnection") || getFieldChanged().equals("theDatabase"))
		{
			// A change of the connection or database selector only redraws the form, so no file is
			// written and no message is added.
			return "success";
		}
		
		if(theConnection >= 0)
		{
			VSOConfiguration vc = this.getConfig();
			List<PluginConfigurationElement> elements = vc.getAllConfigurationElement();
			// No file is written for a name that is absent from the loaded plugin configurations;
			// an error message is shown instead.
			boolean knownPlugin = false;
			for(PluginConfigurationElement plugin:elements){
				if(this.pluginName.equals(plugin.getConfigurationName())){
					knownPlugin = true;
					break;
				}
			}
			if(!knownPlugin){
				log.error("No plugin configuration found for the plugin name: " + this.pluginName);
				this.addMessage(Message.ERROR,getText("plugins.db.save.failure") );
				return "success";
			}

			Properties prop = new Properties();
			
			// get the file path for the plugin
			String path = SDKHelper.getConfigurationPathForPluginName(this.pluginName);
			
			// Maps the choice to the overwrite mode: 0 gives buildin, 1 gives vso, and any other
			// value from 2 up gives custom. For example, 3 also selects custom and copies the
			// session database's driver, URL, credentials and name.
			if(theConnection == 0){
				prop.setProperty("ch.dunes.hibernate.overwrite", "buildin");
			}
			else if(theConnection == 1){
				prop.setProperty("ch.dunes.hibernate.overwrite", "vso");
			}
			else{
				prop.setProperty("ch.dunes.hibernate.overwrite", "custom");
				if(currentDB != null){
					prop.setProperty("hibernate.connection.driver_class", currentDB.getJdbcDriverClassName());
					prop.setProperty("hibernate.connection.url", currentDB.getConnectionUrl());
					prop.setProperty("hibernate.connection.username", currentDB.getUsername());
					prop.setProperty("hibernate.connection.password", currentDB.getPassword());
					// The dialect is derived from the JDBC URL. When none is found the key is left
					// out, because Properties does not accept a null value.
					String dialect = HibernateConfigurationOverwrite.getHibernateDialectForURL(currentDB.getConnectionUrl());
					if(dialect != null)
						prop.setProperty("hibernate.dialect", dialect);
					prop.setProperty("database.name", currentDB.getDatabaseName());
				}
			}
			
			// Cleared before the write so this instance no longer holds a save request, even if
			// the write below throws.
			theConnection = -99;
			// Serialising into memory first means the target file is opened, and so truncated,
			// only after storeToXML has succeeded.
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			prop.storeToXML(buf, "Generated VMware VMO");
			OutputStream out = new FileOutputStream(path);
			try {
				out.write(buf.toByteArray());
			} finally {
				out.close();
			}

			//Check for configuration Error
			boolean configInError = false;
	
			// Reload and validate the configuration of the selected plugin
			for(PluginConfigurationElement plugin:elements){
	      if(this.pluginName.equals(plugin.getConfigurationName())){
	      	// Reloads the adaptor so that validation sees the file just written.
	      	plugin.getConfigurationAdaptor().loadConfiguration(null);
					ConfigurationError[] retErrors = plugin.getConfigurationAdaptor().validateConfiguration();
					Vector<ConfigurationError> configErrors = new Vector<ConfigurationError>();
					if (retErrors != null) {
						Collections.addAll(configErrors, retErrors);
					}
	      
					Iterator errorIterator = configErrors.iterator();
					while (errorIterator.hasNext()) {
						ConfigurationError configError = (ConfigurationError) errorIterator.next();
						// Entries without a severity are skipped, and only Error severity counts;
						// a single such entry is enough to report failure.
						if (configError.severity != null) {
							if (configError.severity == ConfigurationError.Severity.Error) {
								configInError = true;
								break;
							}
						}
					}
	    	// Only the first configuration with the matching name is reloaded and checked.
	    	break;
	    }
		}
			
			if(configInError){
				this.addMessage(Message.ERROR,getText("plugins.db.save.failure") );
			}
			else
				this.addMessage(Message.NOTICE,getText("plugins.db.save.success") );
			return "success";
		}
		return "success";
	}

	public DB_Generic getModel() {
		return currentDB;
	}

	public List<ValidationElement> getValidationErrors() {
		return validationErrors;
	}

	public void setValidationErrors(List<ValidationElement> validationErrors) {
		this.validationErrors = validationErrors;
	}

	public int getValidationErrorsSize(){
		return this.validationErrors.size();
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

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getFieldChanged() {
		return fieldChanged;
	}

	public void setFieldChanged(String fieldChanged) {
		this.fieldChanged = fieldChanged;
	}

	public String getSelectedDB() {
		return selectedDB;
	}

	public void setSelectedDB(String selectedDB) {
		this.selectedDB = selectedDB;
	}
}
