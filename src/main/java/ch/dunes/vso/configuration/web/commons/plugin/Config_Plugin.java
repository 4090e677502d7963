/*
 * Manages the plugin section of the configuration. It labels each plugin with a localized
 * install-status text and records which plugins are disabled. It also holds an install username
 * and password, which are read back decrypted and written encrypted through EncryptHelper.
 * initialize stores the entry and loads the credentials from the local state file. setupPlugins
 * supplies the plugin list that saveToStream iterates, so it must run before any save.
 * validateConfiguration checks the credentials against the LDAP element.
 */
package ch.dunes.vso.configuration.web.commons.plugin;

import ch.dunes.plugin.PluginVersionHelper;
import ch.dunes.util.EncryptHelper;
import ch.dunes.util.Localizator;
import ch.dunes.vso.configuration.web.commons.ConfigurationElement;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.ldap.Config_Ldap;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Config_Plugin implements ConfigurationElement {
	
	// A logger
	private static Logger log = Logger.getLogger(Config_Plugin.class);
	
	// The plugins handled by this config element
	private List<PluginConfigurationElement> pluginList;
	/**
	 * Set by initialize and used to create validation errors and to apply changes, so initialize
	 * must run before either.
	 */
	private ConfigurationEntry configEntry;
	
	private String installUsername;
	private String installPassword;

	static Localizator _local =  new Localizator (Config_Plugin.class.getClassLoader(), "ch/dunes/vso/configuration/web/commons/resources/Configuration");
	
	public Config_Plugin() {
		
	}
	
	/**
	 * Synchronized so that concurrent calls do not interleave their reads of the version file with
	 * their updates to each plugin's text and to the stored list.
	 */
	public synchronized void setupPlugins(List<PluginConfigurationElement> elements) {
		
		Properties installedVersionProperties = new Properties();
		try {
			String path = ConfigurationUtils.getPluginInstalledVersionFile();
			if( (new File(path)).exists() ) {
				FileInputStream in = new FileInputStream(path);
				try {
					installedVersionProperties.loadFromXML(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception ex ) {
			// Ignored: the installed versions stay empty
		}

		for(PluginConfigurationElement plugin : elements) {
			// 1) find the version of the plugin installed on the server
			String installedVersion = installedVersionProperties.getProperty(plugin.getConfigurationName());
			if(plugin.hasInstallActions()==false) {
				plugin.setInfoText(_local.getResourceString("NOTHING_TO_INSTALL"));
			} else {
				// The installed version comes from the file, keyed by the plugin's configuration
				// name; the current version is built from the plugin's own version and build
				// number.
				PluginVersionHelper.Version installed = PluginVersionHelper.decodeInstalledVersion(installedVersion);
				PluginVersionHelper.Version current =   new PluginVersionHelper.Version(plugin.getVersion(), plugin.getBuildNumber());

				long diff = PluginVersionHelper.compareInstalledVersion(current, installed);
				// The dev-mode build number is checked before the comparison result, so such a
				// plugin gets DEV_INSTALLATION whatever the diff is; otherwise a positive diff
				// gives NEED_INSTALL, a negative one BAD_INSTALLATION and zero
				// INSTALLATION_ALREADY_DONE.
				if(current.buildNumber==-9999L) { // If this plugin is compiled in dev mode
					plugin.setInfoText(_local.getResourceString("DEV_INSTALLATION"));
				} else if(diff>0) {
					plugin.setInfoText(_local.getResourceString("NEED_INSTALL"));
				} else if(diff<0) {
					plugin.setInfoText(_local.getResourceString("BAD_INSTALLATION"));
				} else {
					plugin.setInfoText(_local.getResourceString("INSTALLATION_ALREADY_DONE"));
				}
			}			
			
			// Runs for every plugin, including those with nothing to install, copying the state
			// into the enabled flag that saveToStream later reads.
			plugin.setEnabled( plugin.getState() );
		}
		
		this.setPluginList(elements);

	}

	/**
	 * Load the plugin states with the given stream. If no stream is
	 * supplied, the local configuration defined in the local file 
	 * is used. 
	 * 
	 * @param stream : The stream to read the configuration from
	 */
	public void loadFromStream(InputStream stream) {
		try{
			Properties prop = new Properties();

			if(stream != null) {
				prop.loadFromXML(stream);
			} else {			
				String path = ConfigurationUtils.getPluginStateConfigurationFile();
				if( (new File(path)).exists() ) {
					FileInputStream in = new FileInputStream(path);
					try {
						prop.loadFromXML(in);
					} finally {
						in.close();
					}
				}
			} 
			
			// Only the install credentials are taken from the properties. A missing key yields
			// null, and a null password skips decryption.
			String uname = prop.getProperty("ch.dunes.vso.plugin.install-username");
			this.setInstallUsername(uname);
			
			String pwd = prop.getProperty("ch.dunes.vso.plugin.install-password");
			if(pwd!=null) {
				pwd = EncryptHelper.decrypt(pwd);
			}
			this.setInstallPassword(pwd);
			
		} catch(Exception e){
			log.error(e);
		}
	}

	/**
	 * Save the plugin states to the given stream. If no stream is
	 * supplied, the local configuration in the local file is overwritten.
	 * 
	 * @param stream : The stream to save the configuration to
	 */
	public void saveToStream(OutputStream stream) {
		Properties prop = new Properties();
		
		// pluginList must have been set through setupPlugins or setPluginList before this runs.
		for (PluginConfigurationElement plugin : pluginList) {
			String pluginName = plugin.getConfigurationName();
			boolean enabled = plugin.getEnabled();
			
			// For a plugin named "Mail" that is disabled, this stores mail.state=disabled; enabled
			// plugins produce no entry at all.
			String key = pluginName.toLowerCase()+".state";
			if(!enabled) {
				// only disabled plugins are stored
				prop.setProperty(key, "disabled");
			} 
		}		

		// The password is written only together with a non-null username, so a username without a
		// password is never saved on its own.
		if(installUsername!=null) {
			prop.setProperty("ch.dunes.vso.plugin.install-username", installUsername);
			String pwd = EncryptHelper.encrypt(new String(installPassword));
			prop.setProperty("ch.dunes.vso.plugin.install-password", pwd);
		}		
		
		try {
			// Only a stream opened here is closed; a caller-supplied stream is left open for the
			// caller.
			boolean closeIt = false;
			//if no stream specified use the local file stream
			if(stream == null) {
				String path = ConfigurationUtils.getPluginStateConfigurationFile();
				stream = new FileOutputStream(path);
				closeIt = true;
			}
			// If we have a stream finally store properties
			if(stream != null) {
				try {
					prop.storeToXML(stream, null); // store 
				} finally {
					if(closeIt) {
						stream.close();
					}
				}
			}
		} catch(Exception e){
			log.error(e);
			// Rethrown so that saveState can catch it and report false.
			throw new RuntimeException(e);
		}
	}
	
	public void initialize(ConfigurationEntry entry) {
		this.configEntry = entry;
		loadFromStream(null);
	}

	public List<ValidationElement> validateConfiguration(ConfigurationEntry entry){
		
		Vector<ValidationElement> errors = new Vector<ValidationElement>();		
		// A null or empty username produces a single error and skips the LDAP check entirely.
		if(this.installUsername==null || this.installUsername.length()==0) {
			String title = _local.getResourceString("INSTALL_USERNAME_NOT_SET");
			String desc = _local.getResourceString("INSTALL_USERNAME_NOT_SET_TEXT");
			configEntry.createErrorValidationElement(errors, title,desc);
			return errors;
		}			
		
		try
		{	
			// reload the LDAP configuration before validating the install credentials
			Config_Ldap ldap = (Config_Ldap)entry.getConfigurationPanel().getConfigurationEntry("ldap").getConfigElement();
			ldap.loadFromStream(null);
 			ldap.validateUser(installUsername, installPassword.toCharArray());
		}
		catch (Exception e ) {
			String title = _local.getResourceString("INSTALL_CREDENTIAL_ERROR");
			configEntry.createErrorValidationElement(errors, title, e.getMessage());
			log.error( e );
		}
		return errors;
	}
	
	public boolean saveState() {
		try {
			saveToStream(null);
			return true;
		}
		catch (Exception e) 
		{
			log.error(e);
			return false;
		}
				
	}
	
	public void revertState () {
		try {
			loadFromStream(null);
		}
		catch (Exception e) 
		{
			log.error(e);
		}
	}
	
	public void didSelectElement() {
		
	}
	
	public void didDeselectElement() {
		
	}
	public void willStartValidation() {
		
	}
	public void didEndValidation() {
		
	}
	protected void applyChanges() {
		this.configEntry.applyChanges();
	}
	
	
	public List<PluginConfigurationElement> getPluginList() {
		return pluginList;
	}

	public void setPluginList(List<PluginConfigurationElement> plugins) {
		this.pluginList = plugins;
	}

	public String getInstallPassword() {
		return installPassword;
	}

	public void setInstallPassword(String installPassword) {
		this.installPassword = installPassword;
	}

	public String getInstallUsername() {
		return installUsername;
	}

	public void setInstallUsername(String installUsername) {
		this.installUsername = installUsername;
	}

}
