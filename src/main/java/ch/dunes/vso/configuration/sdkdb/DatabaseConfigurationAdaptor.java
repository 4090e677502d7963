/*
 * Checks whether the plugin's saved database settings can actually be used and reports problems as
 * ConfigurationError entries instead of throwing. It reads the plugin's configuration file. If the
 * file holds overwrite settings, it probes the target host and port, then builds a short-lived
 * Hibernate session factory from the file's connection properties and commits an empty
 * transaction. Built-in mode only yields a warning. The probe's host comes from fillProperties, so
 * it reflects the in-memory mode and database that loadConfiguration sets, while the Hibernate
 * connection uses the values stored in the file.
 */
package ch.dunes.vso.configuration.sdkdb;

import ch.dunes.net.InetAddressChecker;
import ch.dunes.util.db.HibernateConfigurationOverwrite;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.database.DBFactory;
import ch.dunes.vso.configuration.web.commons.database.DB_Generic;
import ch.dunes.vso.sdk.conf.ConfigurationError;
import ch.dunes.vso.sdk.helper.SDKHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.log4j.Logger;
import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

public class DatabaseConfigurationAdaptor extends GenericDatabaseConfig {

	private static Logger log = Logger.getLogger(DatabaseConfigurationAdaptor.class);

	@Override
	public ConfigurationError[] validateConfiguration() {
		// Errors are collected rather than thrown; an empty array means every check passed.
		Vector<ConfigurationError> errors = new Vector<ConfigurationError>();
		Configuration hibernateConfig = new Configuration();
		
		String configPath = SDKHelper.getConfigurationPathForPluginName(this.getPluginName());
		// Without a configuration file no connection is attempted, and a single error is returned
		// at once.
		if (!(new File(configPath).exists())) {
			errors.add(new ConfigurationError(ConfigurationError.Severity.Error, "No configuration defined", null));
			return errors.toArray(new ConfigurationError[errors.size()]);
		}
		
		HibernateConfigurationOverwrite hco = new HibernateConfigurationOverwrite();
		SessionFactory sessionFactory = null;
		Session session = null;
		
		try {
			// A failure to parse the file is caught by the generic handler below and reported as
			// an Error entry.
			hco.load(configPath);
			
			if (hco.isOverwrite()) {
				//if overwrite, test working / validity of given config
				Properties properties = hco.getOverwriteProperties();
				Properties allProperties = new Properties();
				// fillProperties builds the mode and connection values from the current in-memory
				// selection, not from the file just loaded.
				fillProperties(allProperties);
				if ("vso".equals(allProperties.getProperty("ch.dunes.hibernate.overwrite"))) {
					// In vso mode the host and port come from the shared database XML file, and
					// the stream is closed even if parsing fails.
					InputStream loadStream = new FileInputStream(ConfigurationUtils.getFichierDBXml());
					DB_Generic currentDB;
					try {
						DBFactory dbFactory = new DBFactory(true);
						currentDB = dbFactory.load(loadStream);
					} finally {
						loadStream.close();
					}
					InetAddressChecker.isReachable(InetAddress.getByName(currentDB.getHost()), Integer.parseInt(currentDB.getPort()));											
				} else {
					DBFactory dbFactory = new DBFactory(true);
					// In custom mode the database type is looked up by its stored name, and its
					// URL is set so that getHost and getPort can be read from it.
					DB_Generic currentDB = dbFactory.getForName(allProperties.getProperty("database.name"));
					currentDB.setConnectionUrl(allProperties.getProperty("hibernate.connection.url"));
					InetAddressChecker.isReachable(InetAddress.getByName(currentDB.getHost()), Integer.parseInt(currentDB.getPort()));
				}
				
				// The driver, URL, username and password are copied unconditionally from the
				// file's overwrite properties; the dialect is copied only when present.
				String key = "hibernate.connection.driver_class";
				hibernateConfig.setProperty(key,	properties.getProperty(key));
	
				key = "hibernate.connection.url";
				hibernateConfig.setProperty(key, 	properties.getProperty(key));
	
				key = "hibernate.connection.username";
				hibernateConfig.setProperty(	key,	properties.getProperty(key));
	
				key = "hibernate.connection.password";
				hibernateConfig.setProperty(key, 	properties.getProperty(key));
	
				key = "hibernate.dialect";
				if (properties.getProperty(key) != null)
					hibernateConfig.setProperty(key,	properties.getProperty(key));
	
				// Caching is switched off because this factory exists only for the one connection
				// test.
				hibernateConfig.setProperty("hibernate.cache.provider_class", "org.hibernate.cache.NoCacheProvider");
				
				sessionFactory = hibernateConfig.buildSessionFactory();
				session = sessionFactory.openSession();
				// Opening and committing an empty transaction forces a real JDBC connection, so a
				// bad URL, driver or credential surfaces here as a JDBCException.
				Transaction transaction = session.beginTransaction();
				transaction.commit();
			} else {
				//if buildin, just add warning
				errors.add(new ConfigurationError(ConfigurationError.Severity.Warning, "Unable to test 'built-in' connection", null));
			}
		} catch (JDBCException e) {
			JDBCException jdbcException = e;
			// The underlying cause's message is put into the error's second field, which carries
			// the driver-level detail.
			errors.add(new ConfigurationError(ConfigurationError.Severity.Error, jdbcException.getMessage(), jdbcException.getCause().getMessage()));
			log.warn("JDBCException --> ",e);
		} catch (Exception e) {
			errors.add(new ConfigurationError(ConfigurationError.Severity.Error, e.getMessage(), null));
			log.warn("Exception --> ",e);
		} finally {
			// The session is closed before its factory, and both are null-checked because a
			// failure can occur before either exists.
			if (session != null) {
				session.close();
			}
			if (sessionFactory != null) {
				sessionFactory.close();
			}
		}
		
		return errors.toArray(new ConfigurationError[errors.size()]);
	}

	
	/**
	 * main used for testing purpose by simulating the JBOSS server properties 
	 */
	public static void main(String[] args) {
		// Sets a server home directory property, then shows the configuration component in a
		// window for manual testing.
		JFrame frame = new JFrame("DatabaseConfigurationAdaptor Test");
		
		try {
			System.setProperty( "jboss.server.home.dir", "C:/VS-O.v3.0");
			DatabaseConfigurationAdaptor adaptor = new DatabaseConfigurationAdaptor();
			frame.getContentPane().add(adaptor.getConfigurationComponent());
			frame.setSize(640, 480);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setVisible(true);
		} catch(ClassNotFoundException e) {
			Logger.getLogger(DatabaseConfigurationAdaptor.class).error(e);
		}
	}

	
	
}
