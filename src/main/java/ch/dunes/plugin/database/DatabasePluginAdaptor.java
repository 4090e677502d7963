package ch.dunes.plugin.database;

import ch.dunes.stats.CallCollectorCenter;
import ch.dunes.stats.CallCollectorItem;
import ch.dunes.stats.CallTracer;
import ch.dunes.stats.ICallCollector;
import ch.dunes.util.db.HibernateConfigurationOverwrite;
import ch.dunes.vso.sdk.api.IDynamicFinder;
import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.IPluginEventPublisher;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.IPluginPublisher;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginLicenseException;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.vso.sdk.api.SDKFinderProperty;
import ch.dunes.vso.sdk.helper.SDKHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

/**
 * Implement a database plugin
 */
public class DatabasePluginAdaptor implements IPluginAdaptor, IDynamicFinder, ICallCollector {
	// for logging
	protected static Logger log = Logger.getLogger(DatabasePluginAdaptor.class);
	protected static Hashtable<ClassLoader, DatabasePluginAdaptor> databasePluginAdaptors = new Hashtable<ClassLoader, DatabasePluginAdaptor>();
	protected ClassLoader pluginClassLoader;
	protected Configuration hibernateConfig;
	protected SessionFactory sessionFactory;

	// one hibernate session for the complete plugin, shared with all script
	// instances
	protected Session session;
	protected String pluginName;
	protected int fetchLimit = 20;
	private CallTracer callTracer;
	private boolean statisticsEnabled = false;

	/**
	 * Register this adaptor for the given plugin class loader and load the
	 * Hibernate configuration with it.
	 * 
	 * @param pluginClassLoader
	 */
	public DatabasePluginAdaptor(ClassLoader pluginClassLoader) {
		this.pluginClassLoader = pluginClassLoader;

		// save for getAdaptorForClassLoader()
		databasePluginAdaptors.put(pluginClassLoader, this);

		// Hibernate is configured with the plugin class loader as the
		// context class loader
		ClassLoader originalClassLoader = Thread.currentThread()
				.getContextClassLoader();
		Thread.currentThread().setContextClassLoader(pluginClassLoader);
		try {
			log.info("DatabasePluginAdaptor() --> Thread.currentThread().getContextClassLoader() : "
					+ Thread.currentThread().getContextClassLoader());
			log
					.info("DatabasePluginAdaptor() --> (Hibernate3.jar) Environment.class.getClassLoader() : "
							+ Environment.class.getClassLoader());

			hibernateConfig = new Configuration().configure();
		} finally {
			// restore previous contextClassLoader
			Thread.currentThread().setContextClassLoader(originalClassLoader);
		}
	}

	/**
	 * Return the adaptor registered for the given class loader
	 * 
	 * @param classLoader
	 * @return the adaptor, or null if none is registered
	 */
	public static DatabasePluginAdaptor getAdaptorForClassLoader(
			ClassLoader classLoader) {
		return databasePluginAdaptors.get(classLoader);
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public String getPluginName() {
		return pluginName;
	}

	/**
	 * Make the plugin factory instance for the given plugin name
	 * 
	 * @param sessionID
	 * @param username
	 * @param password
	 * @param notificationHandler
	 * @return the plugin factory
	 * @throws SecurityException
	 * @throws LoginException
	 */
	public synchronized IPluginFactory createPluginFactory(String sessionID,
			String username, String password,
			IPluginNotificationHandler notificationHandler)
			throws SecurityException, LoginException {

		if (sessionFactory == null) {
			String configPath = SDKHelper.getConfigurationPathForPluginName(getPluginName());
			
			// use the configuration file as a overwritable database properties file 
			HibernateConfigurationOverwrite hco = new HibernateConfigurationOverwrite();
			try {
				hco.load(configPath);
			} catch (IOException e) {
				log.info("No config file found for plugin " + getPluginName()+". Using default values.");
			}
			if (hco.isOverwrite()) {
				Properties properties = hco.getOverwriteProperties();

				// Replace the Hibernate connection settings with the overwrite properties
				String key = "hibernate.connection.driver_class";
				hibernateConfig.setProperty(key, properties.getProperty(key));
				key = "hibernate.connection.url";
				hibernateConfig.setProperty(key, properties.getProperty(key));
				key = "hibernate.connection.username";
				hibernateConfig.setProperty(key, properties.getProperty(key));
				key = "hibernate.connection.password";
				hibernateConfig.setProperty(key, properties.getProperty(key));
				key = "hibernate.dialect";
				if (properties.getProperty(key) != null)
					hibernateConfig.setProperty(key, properties.getProperty(key));
				
				//activate call collection for statistics / profiling
				callTracer = new CallTracer(getPluginName());
				CallCollectorCenter.getSharedCenter().registerCallCollector(this);
			}
			if(hco.getFetchLimit() != -1){ // value -1 indicates that no default value was overwritten
				this.fetchLimit = hco.getFetchLimit();
			}
			
			ClassLoader originalClassLoader = Thread.currentThread()
					.getContextClassLoader();
			Thread.currentThread().setContextClassLoader(pluginClassLoader);
			try {
				sessionFactory = hibernateConfig.buildSessionFactory();
			} finally {
				// restore previous contextClassLoader
				Thread.currentThread().setContextClassLoader(originalClassLoader);
			}
		}
		if (session == null) {
			session = sessionFactory.openSession();
		}
		return new DatabasePluginFactory(this, getPluginName(),
				hibernateConfig, sessionFactory, session, notificationHandler,
				fetchLimit);
	}

	public synchronized void uninstallPluginFactory(IPluginFactory plugin) {
		((DatabasePluginFactory) plugin).uninstall();
	}

	public void installLicenses(PluginLicense[] licenseText)
			throws PluginLicenseException {
	}

	public void registerEventPublisher(String type, String id,
			IPluginEventPublisher publisher) {
	}

	public void unregisterEventPublisher(String type, String id,
			IPluginEventPublisher publisher) {
	}

	/**
	 * Get the primary key of this type (for dynamic finder)
	 */
	public String getIdAccessor(String type) {
		try {
			PersistentClass persistentClass = PersistentObjectHelper
					.getPersistentClassForName(hibernateConfig, type);
			if (!persistentClass.hasIdentifierProperty()) {
				return null;
			}
			Property id = persistentClass.getIdentifierProperty();
			return id.getName();
		} catch (Exception e) {
			log.error("getIdAccessor() --> '" + type + "'", e);
			return null;
		}
	}

	/**
	 * Return all properties of a type, that will be shown in the dynamic finder
	 * panel
	 */
	public List<SDKFinderProperty> getProperties(String type) {
		try {
			PersistentClass persistentClass = PersistentObjectHelper
					.getPersistentClassForName(hibernateConfig, type);
			Vector<SDKFinderProperty> sdkFinderProperties = new Vector<SDKFinderProperty>();
			if (persistentClass.hasIdentifierProperty()) {
				Property id = persistentClass.getIdentifierProperty();
				SDKFinderProperty sdkFinderProperty = new SDKFinderProperty(
						id.getName(), id.getName(), id
								.getPropertyAccessorName(), null);
				sdkFinderProperty.setShowInColumn(true);
				sdkFinderProperty.setShowInDescription(true);
				sdkFinderProperties.add(sdkFinderProperty);
			}
			Iterator iter = persistentClass.getPropertyIterator();
			while (iter.hasNext()) {
				Property property = (Property) iter.next();
				SDKFinderProperty sdkFinderProperty = new SDKFinderProperty(
						property.getName(), property.getName(), property
								.getPropertyAccessorName(), null);
				sdkFinderProperty.setShowInColumn(true);
				sdkFinderProperty.setShowInDescription(true);
				sdkFinderProperties.add(sdkFinderProperty);
			}
			return sdkFinderProperties;
		} catch (Exception e) {
			log.error("getProperties() --> '" + type + "'", e);
			return null;
		}
	}

	/**
	 * Outgoing events are not used by this plugin
	 */
	public void setPluginPublisher(IPluginPublisher pluginPublisher) {
	}

	public void addWatcher(PluginWatcher pluginWatcher) {
	}

	public void removeWatcher(String watcherID) {
	}

	// ////// Statistics for this plugin (the call tracer is only created
	// when the plugin configuration overwrites the database settings)

	/**
	 * Reset statistics and begin collecting.
	 */
	public void beginCollection() {
		callTracer.clear();
		setStatisticsEnabled(true);
	}

	/**
	 * End statistics collection. Statistics may be retrieved via
	 * {@link #getCollectedItems()} or {@link #dumpToLogger(Logger)}
	 */
	public void endCollection() {
		setStatisticsEnabled(false);
	}

	/**
	 * Get the name of this collector.
	 * 
	 * @return the name of this collector.
	 */
	public String getCollectorName() {
		return getPluginName();
	}

	/**
	 * Write statistics to the given logger
	 * 
	 * @param output
	 *            to write the statistics report to.
	 */
	public void dumpToLogger(Logger output) {
		callTracer.dumpStatistics(getCollectorName(), output);
	}

	/**
	 * @return Get a report about all statistics collected until now.
	 */
	public Collection<CallCollectorItem> getCollectedItems() {
		return callTracer.getCollectedItems(getCollectorName());
	}

	public boolean isStatisticsEnabled() {
		return statisticsEnabled;
	}

	public void setStatisticsEnabled(boolean statisticsEnabled) {
		this.statisticsEnabled = statisticsEnabled;
	}

	/**
	 * Start tracking a call made by the plugin itself.
	 * 
	 * @param callableName
	 *            Name associated to the call (for example a java method).
	 * @return the watcher to end when the call is done; a no-op watcher when
	 *         statistics are disabled.
	 */
	public CallTracer.CallWatcher markCallStart(String callableName) {
		if (isStatisticsEnabled()) {
			return callTracer.begin(callableName);
		} else {
			return CallTracer.NullWatcher;
		}
	}
}
