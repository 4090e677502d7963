/*
 * Holds a plugin's database choice and moves it to and from an XML properties file. The choice is
 * one of three modes, plus a DB_Generic with connection details in custom mode. saveConfiguration
 * turns this state into properties through fillProperties and writes them to a given stream or to
 * the plugin's configuration path. loadConfiguration reads from a stream or that path and restores
 * the state through displayFromProperties. When no file exists, loading first selects vso mode and
 * writes it out. The plugin name must be set before either path-based call, and the UI-related
 * methods here do nothing or return null.
 */
package ch.dunes.vso.configuration.sdkdb;

import ch.dunes.util.Localizator;
import ch.dunes.util.db.HibernateConfigurationOverwrite;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.database.DBFactory;
import ch.dunes.vso.configuration.web.commons.database.DB_Generic;
import ch.dunes.vso.configuration.web.commons.database.IDatabaseConfig;
import ch.dunes.vso.sdk.conf.ConfigurationError;
import ch.dunes.vso.sdk.conf.IConfigurationAdaptor;
import ch.dunes.vso.sdk.helper.SDKHelper;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class GenericDatabaseConfig implements IConfigurationAdaptor, ActionListener, IDatabaseConfig {
	
	/**
	 * One shared Localizator reads strings from the Configuration resource bundle in the commons
	 * resources package.
	 */
	static Localizator _local = new Localizator(GenericDatabaseConfig.class.getClassLoader(), "ch/dunes/vso/configuration/web/commons/resources/Configuration");

	private String pluginName;

	/**
	 * Stays null until a custom configuration that names a database is loaded; while it is null,
	 * fillProperties writes no connection details in custom mode.
	 */
	private DB_Generic currentDB = null;
	/**
	 * Turns a stored database name back into a DB_Generic when a custom configuration is loaded.
	 */
	private DBFactory dbFactory = new DBFactory(false);

	// 0 = built-in, 1 = vso, 2 = custom
	private int selectedMode;

	public GenericDatabaseConfig() {
		super();
	}
	
	public String getPluginName() {
		return pluginName;
	}
	
	@Override
	public void setPluginName(String name) {
		this.pluginName = name;
	}
	
	public Component getConfigurationComponent() throws ClassNotFoundException {
		return null;
	}

	public void applyChanges() {
	}

	@Override
	public void saveConfiguration(OutputStream stream) throws IOException {
		Properties prop = new Properties();
		fillProperties(prop);
		// A null stream means writing to the plugin's own file path; a stream passed by the caller
		// is written to and left open.
		if (stream == null) {
			String path = SDKHelper.getConfigurationPathForPluginName(this.pluginName);
			OutputStream out = new FileOutputStream(path);
			try {
				prop.storeToXML(out, "Generated VMware VMO");
			} finally {
				out.close();
			}
		} else {
			prop.storeToXML(stream, "Generated VMware VMO");
		}
	}

	protected void fillProperties(Properties prop) {
		// Mode 0 maps to buildin and 1 to vso; any other value, for example 2 or 5, is saved as
		// custom.
		int index = this.getSelectedMode();
		if (index == 0)
		{
			prop.setProperty("ch.dunes.hibernate.overwrite", "buildin");
		} else if (index == 1)
		{
			prop.setProperty("ch.dunes.hibernate.overwrite", "vso");
		} else {
			prop.setProperty("ch.dunes.hibernate.overwrite", "custom");
			if (currentDB != null) {
				prop.setProperty("hibernate.connection.driver_class", currentDB.getJdbcDriverClassName());
				prop.setProperty("hibernate.connection.url", currentDB.getConnectionUrl());
				prop.setProperty("hibernate.connection.username", currentDB.getUsername());
				prop.setProperty("hibernate.connection.password", currentDB.getPassword());
				// The dialect is derived from the connection URL and left out when none is known
				// for it, so readers must treat it as optional.
				String dialect = HibernateConfigurationOverwrite.getHibernateDialectForURL(currentDB.getConnectionUrl());
				if (dialect != null) {
					prop.setProperty("hibernate.dialect", dialect);
				}
				// Storing the name lets displayFromProperties rebuild the same DB_Generic through
				// getForName.
				prop.setProperty("database.name", currentDB.getDatabaseName());
			}
		}
	}

	@Override
	public void loadConfiguration(InputStream stream) throws IOException {
		Properties prop = new Properties();
		if (stream == null) {
			String path = SDKHelper.getConfigurationPathForPluginName(this.pluginName);
			if (new File(path).exists()) {
				InputStream in = new FileInputStream(path);
				try {
					prop.loadFromXML(in);
				} finally {
					in.close();
				}
			} else {
				// With no file, vso mode is saved so that later loads find one; prop stays empty
				// here, and displayFromProperties then also selects vso.
				setSelectedMode(1);
				this.saveConfiguration(null);
			}
		} else {
			prop.loadFromXML(stream);
		}
		
		displayFromProperties(prop);
	}

	protected void displayFromProperties(Properties prop) {
		// Values are matched case-insensitively, and a missing or unrecognised value falls through
		// to vso mode.
		String mode = prop.getProperty("ch.dunes.hibernate.overwrite");
		
		if (mode != null) {
			if (mode.equalsIgnoreCase("buildin")) {
				setSelectedMode(0);
				return;
			} else if (mode.equalsIgnoreCase("vso")) {
				setSelectedMode(1);
				return;
			} else if (mode.equalsIgnoreCase("custom")) {
				String result = prop.getProperty("database.name");
				if (result != null) {
					// setup and didSelect run before the stored URL and credentials are applied.
					// If database.name is absent, custom mode is still selected and currentDB
					// keeps its previous value.
					currentDB = dbFactory.getForName(result);
					currentDB.setup(this);
					currentDB.didSelect();
					currentDB.setConnectionUrl(prop.getProperty("hibernate.connection.url"));
					currentDB.setUsername(prop.getProperty("hibernate.connection.username"));
					currentDB.setPassword(prop.getProperty("hibernate.connection.password"));
				}
			
				setSelectedMode(2);
				return;
			}
		}
		setSelectedMode(1);
	}

	@Override
	public ConfigurationError[] validateConfiguration() {
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Outils pour la locatisation
	 * 
	 * @param val
	 *            value to be retreaved
	 * @return the localized string
	 */
	protected String getResourceString(String val) {
		return _local.getResourceString(val);
	}


	//main to test this class only
	public static void main(String[] args) {
		try {
			// The server home directory is filled from ConfigurationUtils only when that property
			// is not already set.
			System.setProperty( "ch.dunes.install-path", "C:/Program files/Dunes-VS-O3");
			
			String jbossBase = System.getProperty("jboss.server.home.dir");
			if (jbossBase == null) {
				String base = ConfigurationUtils.getServerBaseDir();
				System.setProperty("jboss.server.home.dir", base);
			}
		} catch (Exception e) {
			Logger.getLogger(GenericDatabaseConfig.class).error(e);
		}
	}

	public int getSelectedMode()
	{
		return selectedMode;
	}

	public void setSelectedMode(int selectedMode)
	{
		this.selectedMode = selectedMode;
	}
	
	
}
