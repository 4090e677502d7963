/*
 * Holds the configuration entries of one process-wide instance, along with the server properties
 * file behind them. getConfiguration builds the instance on first use. The constructor prepares
 * the plugin loader and configuration folder. startup then loads plugin elements, registers the
 * entries listed in the bundled Configuration.xml and adds one entry per configurable plugin, all
 * kept in one ConfigurationPanel. The properties file is read lazily under one lock and written
 * back by storeDunesProperty. Export writes every entry plus the SSL certificates into a zip,
 * which a password can encrypt, and the import methods read such a zip back into the entries with
 * matching names.
 */
package ch.dunes.vso.configuration.web.commons;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.vso.configuration.web.commons.plugin.config.ConfigurationElement_Plugin;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationLoader;
import ch.dunes.vso.configuration.web.commons.xml.XmlConfigurationReader;
import ch.dunes.vso.sdk.conf.IConfigurationAdaptor;
import ch.dunes.vso.sdk.conf.WebConfigurationAdaptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;

public class VSOConfiguration
{		
	private static Logger log = Logger.getLogger(VSOConfiguration.class); 
	/**
	 * Set in setupDefaults from the plugin install path; startup and the plugin-related methods
	 * reach plugin elements through it.
	 */
	private PluginConfigurationLoader sdkLoader;
	/**
	 * Shared instance returned by getConfiguration; null until the first call, set back to null by
	 * resetConfiguration and replaced by set_configuration.
	 */
	private static VSOConfiguration _configuration;
	
	private ConfigurationPanel configurationPanel; 
	/**
	 * Loaded once by getDunesConfigFile and then kept in memory; changes reach disk only through
	 * storeDunesProperty.
	 */
	private Properties dunesProperties;
	
	/**
	 * Guards dunesProperties and dunesPropertiesReadError. Java monitors are reentrant, so the
	 * accessors can hold this lock while getDunesConfigFile takes it again.
	 */
	private Object dunesPropertiesLocker = new Object();
	
	/**
	 * Failure of the first file read; once set it stays set, and storeDunesProperty throws instead
	 * of writing.
	 */
	private Exception dunesPropertiesReadError;
	
	
	private boolean resetConfig = false;
	
	
	/**
	 * Loader and folder are prepared before the panel exists; entries are added only later by
	 * startup.
	 */
	public VSOConfiguration()
	{
		setupDefaults();
		configurationPanel = new ConfigurationPanel();
	}
			
	public PluginConfigurationLoader getSdkLoader()
	{
		return sdkLoader;
	}

	/**
	 * Creates the plugin configuration folder, with any missing parents, when it does not exist
	 * yet.
	 */
	private void setupDefaults()
	{
		 sdkLoader = new PluginConfigurationLoader(ConfigurationUtils.getPluginInstallPath());
		 String path =  ConfigurationUtils.getPluginConfigurationPath();
		 
		if(!new File(path).exists())
		{
			log.info("Creating Plugin default configuration path : " + path );
			new File(path).mkdirs();
		}
	}
	
	/**
	 * Synchronized so that concurrent first callers build and start a single instance; startup
	 * runs before the instance is handed out.
	 */
	public static synchronized VSOConfiguration getConfiguration()
	{
		if(_configuration == null)
		{
			_configuration = new VSOConfiguration();
			_configuration.startup();			 
		}
		return _configuration;
	}
	
	/**
	 * Clears the shared instance so the next getConfiguration builds and starts a fresh one; the
	 * object this is called on keeps its state.
	 */
	public void resetConfiguration()
	{
		_configuration = null;
	}
	
	/**
	 * Order matters. Plugin elements are loaded first, the XML entries are registered next, and
	 * initPluginsConfiguration runs last because it attaches plugin entries to the "server" entry
	 * that the XML provides.
	 */
	protected void startup()
	{		
		sdkLoader.loadConfigurationElements();
		XmlConfigurationReader reader = new XmlConfigurationReader(configurationPanel); 
		int result = reader.parseWithResource("/ch/dunes/vso/configuration/web/commons/resources/Configuration.xml"); 
		
		// A parse failure is only logged; startup goes on with the entries the reader returns.
		if(result == -1)
		{
			log.fatal("Cannot parse xml file. File not found or invalid.");
		}
		
		List<ConfigurationEntry> entries = reader.getEnries();
		for(ConfigurationEntry entry : entries)
		{
			String className = entry.getElementClassName();
			// Each entry's class is created through its no-argument constructor; a class that is
			// missing or fails is logged and only that entry is skipped.
			try 
			{				
				Class<?> clazz = Class.forName(className); 
				entry.setConfigElement((ConfigurationElement)clazz.newInstance());
				addConfigurationEntry(entry);
			}
			catch (Exception e) 
			{
				log.error(e);
			} 
		}
		
		initPluginsConfiguration();
		
	}
	
	public void initPluginsConfiguration()
	{
		
		
		// The server home property is filled from the server base directory only when absent, and
		// before plugin adaptors are fetched, so an existing value is kept.
		String jbossBase = System.getProperty("jboss.server.home.dir");
		
		if (jbossBase == null) {
			String base = ConfigurationUtils.getServerBaseDir();
			System.setProperty("jboss.server.home.dir", base);
		}
		
		ConfigurationEntry pluginEntry = configurationPanel.getConfigurationEntry("server");
		List<PluginConfigurationElement> elements = sdkLoader.getConfigurableConfigurationElements(); 
		for(PluginConfigurationElement element : elements)
		{
			
			IConfigurationAdaptor configAdaptor;

			// An adaptor that throws is treated as none, so the plugin still gets an entry, just
			// without the web flag.
			try {
				configAdaptor = element.getConfigurationAdaptor();
			} catch (Exception e) {
				configAdaptor = null;
			}
			
			if(configAdaptor != null && configAdaptor instanceof WebConfigurationAdaptor){
				try{
					((WebConfigurationAdaptor) element.getConfigurationAdaptor()).setWebConfiguration(true);
				}catch(Exception e){
					log.debug("initPluginsConfiguration() --> Unable to set the flag 'Web Configuration' to true for plug-in '" + element.getPluginName() + "'");
				}
			}
			
			ConfigurationElement_Plugin cep = new ConfigurationElement_Plugin(element);
			ConfigurationEntry entry = new ConfigurationEntry(configurationPanel,element.getDisplayName(), cep);
			entry.setName(element.getConfigurationName());
			
			// Validation mode is 1 when the element enables validation, otherwise 0.
			if(element.getValidationEnabled())
				entry.setValidationMode(1);
			else
				entry.setValidationMode(0);
			
			
			
			// Each plugin entry is added as a dependency of "server" and itself depends on
			// "plugins"; the element's version serves as its description.
			entry.setplugin(true);
			pluginEntry.addDependency(entry.getName());
			entry.addDependency("plugins");
			entry.setDescription(element.getVersion());
			entry.setScrollable(true);
			addConfigurationEntry(entry);
		}
	}
	
	public void addConfigurationEntry(ConfigurationEntry entry)
	{
		configurationPanel.addConfigurationEntry(entry);
	}
	
	public ConfigurationEntry getConfigurationEntry(String name)
	{
		return configurationPanel.getConfigurationEntry(name);
	}
	
	
	
	/**
	 * Lazily builds the properties. When the file is missing, defaults are written to it and then
	 * read back like any existing file, so memory and disk start out equal. A failed write is only
	 * logged; the read that follows then fails and is recorded in dunesPropertiesReadError, and
	 * the defaults stay in memory.
	 */
	private Properties getDunesConfigFile()
	{
		synchronized (dunesPropertiesLocker) {
			if(dunesProperties == null)
			{
				dunesProperties = new Properties();
				if(!new File(ConfigurationUtils.getDunesPropertiesFile()).exists())
				{
					dunesProperties.put("ch.dunes.net.rmi-container.port", "8244");
					dunesProperties.put("ch.dunes.net.jboss-server.port", "8230");  
					dunesProperties.put("ch.dunes.net.rmi-server.port", "8240");     
					dunesProperties.put("ch.dunes.net.jms-uil-server.port", "8250");   
					dunesProperties.put("ch.dunes.http-server.port", "8280");   
					dunesProperties.put("ch.dunes.https-server.port", "8281");    
					dunesProperties.put("ch.dunes.task.max-workflow-tokens", "100");   
					dunesProperties.put("ch.dunes.max-log-events", "5000");
					dunesProperties.put("ch.dunes.vso.library.path", ConfigurationUtils.getServerRelativePath("Library"));  
					dunesProperties.put("ch.dunes.vso.client-keep-alive-disable", "true");  
					
					
					OutputStream out = null;
					try
					{
						out =  new FileOutputStream(ConfigurationUtils.getDunesPropertiesFile());
						dunesProperties.store(out, null);
						out.close();
					}
					catch(Exception ex)
					{
						log.error(ex);
					}
					finally
					{
						ConfigurationUtils.closeQuietly(out);
					}
				}
				
				InputStream in = null;
				try
				{
					in = new FileInputStream(ConfigurationUtils.getDunesPropertiesFile());
					dunesProperties.load(in);
					in.close();
				}catch(Exception ex)
				{
					log.error(ex);
					dunesPropertiesReadError = ex;
				}
				finally
				{
					ConfigurationUtils.closeQuietly(in);
				}
			}
			return dunesProperties;
		}
	}	
	
	public List<PluginConfigurationElement> getAllConfigurationElement()
	{
		return sdkLoader.getAllConfigurationElements();
	}
	
	public void loadConfigurationElements()
	{
		sdkLoader.loadConfigurationElements();
	}
	
	/**
	 * Changes only the in-memory copy; storeDunesProperty persists it.
	 */
	public void setDunesProperty(String key, String value )
	{
		synchronized (dunesPropertiesLocker) {
			getDunesConfigFile().setProperty(key, value);
		}
	}
	
	
	public String getDunesProperty(String key)
	{
		synchronized (dunesPropertiesLocker) {
			return getDunesConfigFile().getProperty(key);
		}
	}
	
	/**
	 * Writes the whole in-memory set over the file's content; errors opening or storing reach the
	 * caller.
	 */
	public void storeDunesProperty()throws FileNotFoundException, IOException
	{
		synchronized (dunesPropertiesLocker) {
			// properties the file could not give are not written over it
			getDunesConfigFile();
			if(dunesPropertiesReadError != null)
				throw new IOException("Unable to read " + ConfigurationUtils.getDunesPropertiesFile(), dunesPropertiesReadError);
			OutputStream out = new FileOutputStream(ConfigurationUtils.getDunesPropertiesFile());
			try {
				getDunesConfigFile().store(out, null);
			} finally {
				out.close();
			}
		}
	}
	
	/**
	 * Copies every server property into prop, overwriting keys it already has; a null prop is
	 * ignored.
	 */
	public void fillFromDunesProperties(Properties prop)
	{
		if(prop != null)
			prop.putAll(getDunesConfigFile());
	}

	public boolean isResetConfig() {
		return resetConfig;
	}

	public void setResetConfig(boolean resetConfig) {
		this.resetConfig = resetConfig;
	}

	public Hashtable<String, PluginConfigurationElement> getPluginConfigElements()
	{
		return sdkLoader.getPluginConfigElements();
	}

	/**
	 * Builds the export in memory and returns the ByteArrayOutputStream holding it. A non-empty
	 * password wraps the zip in a password-derived cipher, while null or empty gives a plain zip.
	 */
	public OutputStream exportConfiguration(String pwd) 
			throws InvalidKeyException, 
					InvalidKeySpecException, 
					NoSuchAlgorithmException, 
					NoSuchPaddingException, 
					InvalidAlgorithmParameterException, 
					IOException, 
					KeyStoreException, 
					CertificateException {
		
		OutputStream dest = new ByteArrayOutputStream();
		ZipOutputStream zos = null;
		if( pwd != null && pwd.length() > 0 ){
			Cipher cipher = KeyStoreManager.createPasswordSymetricCipher( 
					pwd, Cipher.ENCRYPT_MODE );
			CipherOutputStream cipherIn = new CipherOutputStream( dest, cipher );
			zos = new ZipOutputStream( cipherIn );
		}else{
			zos= new ZipOutputStream(dest);
		}
		if( zos!= null ){
			// One zip entry per registered entry, named by its export name and filled by the entry
			// itself. The SSL certificates follow under "jssecacerts", which importConfiguration
			// recognizes.
			Iterator<ConfigurationEntry> it = configurationPanel.entriesIterator();
			while( it.hasNext() ){
				ConfigurationEntry entry = it.next();
				zos.putNextEntry( new ZipEntry( entry.getConfigurationExportName() ) );
				entry.saveConfiguration( zos );			
			}
			
			zos.putNextEntry( new ZipEntry( "jssecacerts" ) );
			XmlCertificateExporter.exportJSSECACERTS(zos);
			

			zos.flush();
			// Closing the zip also closes the cipher stream, which writes the final encrypted
			// block into dest, so dest is complete only after this.
			zos.close();	
		}
		return dest; 
		
		
	}
	
	/**
	 * Reads the same zip format as importConfiguration but applies only the entry named "general"
	 * and stops there; every other entry, the certificates included, is skipped.
	 */
	public void importGeneralConfiguration(InputStream importConfigFile, 
			String pwd) throws Exception {
		
		ZipInputStream zis = null;
		if( pwd != null && pwd.length() > 0 ){
			Cipher cipher = KeyStoreManager.createPasswordSymetricCipher(
					pwd, Cipher.DECRYPT_MODE );
			CipherInputStream cipherIn = new CipherInputStream( 
					importConfigFile, cipher );
			zis = new ZipInputStream( cipherIn );
		}else{
			zis = new ZipInputStream( importConfigFile );
		}
		// No first entry means an empty stream or, when encrypted, data that did not decrypt into
		// a zip, hence the combined message.
		ZipEntry ze = zis.getNextEntry();
		if( ze == null )
			throw new Exception( "Invalid file or password" );

		while( ze != null ){
			String name = ze.getName();
			// Everything after the first '/' is the entry name. "plugins/foo" gives "foo", and a
			// name without '/' gives indexOf -1, so substring(0) keeps the whole name.
			int index = name.indexOf( '/' );
			String configName = name.substring( index+1 );
			ConfigurationEntry ce = configurationPanel.getConfigurationEntry( configName );
			
			if( ce != null && configName.equals("general") ) {
				log.debug( "Importing : " + configName );
				ce.loadConfiguration(zis);
				ce.applyChanges();
				break;
			}
			
			ze = zis.getNextEntry();
		}
		zis.close();
		
	}
	
	/**
	 * Applies each zip entry, in file order, to the registered entry of the same name by loading
	 * and then applying it. "jssecacerts" goes into the keystore, and names with no match are
	 * logged and skipped.
	 */
	public void importConfiguration( 
			InputStream importConfigFile, 
			String pwd		) throws Exception
	{
		ZipInputStream zis = null;
		if( pwd != null && pwd.length() > 0 ){
			Cipher cipher = KeyStoreManager.createPasswordSymetricCipher(
					pwd, Cipher.DECRYPT_MODE );
			CipherInputStream cipherIn = new CipherInputStream( 
					importConfigFile, cipher );
			zis = new ZipInputStream( cipherIn );
		}else{
			zis = new ZipInputStream( importConfigFile );
		}
		ZipEntry ze = zis.getNextEntry();
		if( ze == null )
			throw new Exception( "Invalid file or password" );

		while( ze != null ){
			String name = ze.getName();
			int index = name.indexOf( '/' );
			String configName = name.substring( index+1 );
			ConfigurationEntry ce = configurationPanel.getConfigurationEntry( configName );
			if( ce!= null ) {
				log.debug( "Importing : " + configName );
				ce.loadConfiguration(zis);
				ce.applyChanges();
			}else if( configName.equalsIgnoreCase("jssecacerts") ){
				XmlCertificateImporter.importJSSECACERTS(zis);
			}else{ 
				log.debug( "Nothing found for configuration : " + configName );
			}
			
			ze = zis.getNextEntry();
		}
		zis.close();
	}
	
	public void setNoValidation() {
		configurationPanel.setNoValidation();	
	}

	/**
	 * Replaces the shared instance without running startup, so the instance passed in must be
	 * ready for use.
	 */
	public static void set_configuration(VSOConfiguration configuration) {
		_configuration = configuration;
	}
	
}
