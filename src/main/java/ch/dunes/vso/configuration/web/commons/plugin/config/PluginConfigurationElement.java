package ch.dunes.vso.configuration.web.commons.plugin.config;

import ch.dunes.net.URLHelper;
import ch.dunes.plugin.database.DatabasePluginAdaptor;
import ch.dunes.vso.configuration.sdkdb.GenericDatabaseConfig;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginLicenseException;
import ch.dunes.vso.sdk.conf.ConfigurationError;
import ch.dunes.vso.sdk.conf.IConfigurationAdaptor;

import com.vmware.licensecheck.DLFException;
import com.vmware.licensecheck.DLFFileFactory;
import com.vmware.licensecheck.DormantLicense;
import com.vmware.licensecheck.IDLFFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Represents an installable SDK module.
 */
public class PluginConfigurationElement
{
    private static Logger log = Logger.getLogger(PluginConfigurationElement.class);

    /** Location of the plug-in descriptor inside a module */
    public static final String BASE_XML_FILE  = "/VSO-INF/vso.xml";

    // The base URL of the module
    private URL               m_moduleUrl;

    // Indicates that the plug-in has been loaded, and its classpath.
    private boolean           m_loaded;

    private Vector<String> m_moduleClassPaths = new Vector<String>();

    /** the name of the plug-in */
    private String            m_moduleName;

    /** the configuration adaptor class name */
    private String            m_moduleConfigurationAdaptorClassName;

    /** the plugin config object */
    private IConfigurationAdaptor m_moduleConfigurationAdaptor;

    /** the reported set of plugin adapters */
    private Hashtable<String,PluginDatasource> datasources = new Hashtable<String,PluginDatasource>();

    /** The version of the plug-in */
    private String            version;

    /** The installed build number */
    private long              buildNumber;

    /** the Displayname of the plug-in */
    private String            displayName;

    /** the configuration jarwar name of the plug-in */
    private String            configurationWar;

    /** the plug-in classLoader */
    private ClassLoader       pluginClassLoader;

    /** Indicates if the plug-in provides validation for its configuration */
    private boolean           hasValidation;

    /** Indicates if the plug-in provides operation configuration */
    private boolean           isConfigurable;

    /** Indicates if the plugin provides installation actions */
    private boolean           hasInstallActions;

    /** The defined installation actions */
    protected Vector<InstallationAction> installationActions = new Vector<InstallationAction>();

    /** Indicates if the plug-in is enabled or disabled (disabled by default) */
    protected boolean         enabled;

    /** Info text (ie "Reason by which the plugin is disabled...") */
    protected String          infoText;

    /** the valid dormant licenses found for the plug-in */
    private Vector<DormantLicense> validDLFs    = new Vector<DormantLicense>();

	private boolean hasConfig;

    /**
     * Builds a PluginConfigurationElement and loads it from an Url.
     *
     * @param baseUrl
     *            the url from which to load the plug-in module configuration
     * @return the PluginConfigurationElement
     * @throws FileNotFoundException
     * @throws SAXException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static PluginConfigurationElement createFromUrl(URL baseUrl) throws FileNotFoundException,
    SAXException, IOException, ClassNotFoundException, DLFException
    {
        // Order matters: the descriptor is read first, then initialize() builds the class loader,
        // and licenses are read last. A DLFException from loadDLFs aborts creation even though the
        // class loader already exists.
        PluginConfigurationElement element = new PluginConfigurationElement(baseUrl);
        XmlConfigurationLoader loader = new XmlConfigurationLoader(element);
        loader.loadByUrl(baseUrl);

        if(!element.hasConfiguration()){

        }

        element.initialize();

        // isConfigurable is set only from the flag that setHasConfiguration stores while the
        // descriptor is read. Otherwise it stays false.
        if(element.hasConfiguration())
            element.isConfigurable = true;

        element.loadDLFs();

        return element;
    }

    private boolean hasConfiguration() {
		return this.hasConfig;
	}

    public void setHasConfiguration(boolean value)
    {
    	this.hasConfig = value;
    }

    public void setHasInstallActions(boolean flag)
    {
        hasInstallActions = flag;
    }

    public boolean hasInstallActions()
    {
        return hasInstallActions;
    }


    /**
     * Creates an element for the module located at the given base URL.
     */
    private PluginConfigurationElement(URL baseUrl)
    {
        m_moduleUrl = baseUrl;
    }

    /**
     * Leaves the module URL null, so createFromUrl, initialize(), loadDLFs and getModuleUrl cannot
     * be used with this instance.
     */
    protected PluginConfigurationElement()
    {
        m_moduleUrl = null;
    }

    /**
     * Initializes the plug-in configuration element, creating the class loader
     */
    public synchronized void initialize()
    {
        // The class loader is built only once per element, and a second call does nothing.
        // setLoaded(false) lets a later call build a new one. The method is synchronized so that
        // concurrent callers cannot each create a loader.
        if (!m_loaded)
        {
            // loop through all the classpath and add them to the classloader
            int i = 0;
            Vector<URL> allCp = new Vector<URL>(m_moduleClassPaths.size());
            Iterator<String>  iter = m_moduleClassPaths.iterator();
            while (iter.hasNext()){
                String path = iter.next();
                // findUrl returns null when the path is neither an absolute URL nor resolvable
                // against the module URL.
                URL url = findUrl(path);
                allCp.add(url);
                log.debug("Adding to classpath : " + url.toString());
                i++;
            }

            // append to all the libs
            try
            {
                // Each URL that subUrl returns under /lib is added. A null result adds nothing.
                URL libUrl = URLHelper.appendPath(m_moduleUrl, "/lib");
                URL[] libs = URLHelper.subUrl(libUrl);
                if (libs != null) {
                    for (int j=0; j<libs.length; j++) {
                        URL url = libs[j];
                        allCp.add(url);
                    }
                } else {
                    log.debug("No lib directory in module : " + m_moduleName);
                }
            }
            catch (MalformedURLException e) {
                log.error(e);
            } catch (FileNotFoundException e) {
                log.error("No lib directory in module : " + m_moduleName);
            } catch (IOException e) {
                log.error("Error reading lib directory in module : " + m_moduleName + " - " + e);
            }

            // include the dar file classes
            try
            {
                // The trailing slash makes URLClassLoader treat this URL as a directory. Without
                // it, the URL would be opened as a JAR.
                URL classesUrl = URLHelper.appendPath(m_moduleUrl, "/classes/");
                allCp.add(classesUrl);
            }
            catch (MalformedURLException e) {
                log.error(e);
            }

            // include the resources classes
            // which makes introspection of resources possible
            // from the defined plugin classLoader
            try
            {
                // The trailing slash is needed here for the same reason as for /classes/.
                URL classesUrl = URLHelper.appendPath(m_moduleUrl, "/commons/resources/");
                allCp.add(classesUrl);
            }
            catch (MalformedURLException e) {
                log.error(e);
            }

            URL[] urls = new URL[allCp.size()];
            allCp.toArray(urls);

            for (int j=0; j<urls.length; j++)
            {
                URL url = urls[j];
                log.debug("Library added for module " + m_moduleName + " -> " + url);
            }

            // create a classloader with the given URL
            pluginClassLoader = new URLClassLoader(urls, this.getClass().getClassLoader());

            m_loaded = true;
        }
    }


    /** loads the DLF's */
    private void loadDLFs() throws DLFException
    {
        // Only the path part of the module URL is used. For example, file:/x/mod gives
        // "/x/mod/resources/licenses".
        String path = m_moduleUrl.getPath() + "/resources/licenses";
        IDLFFactory dlfFactory = new DLFFileFactory(path);

        try
        {
            validDLFs = dlfFactory.getDLFList();
        }
        catch(DLFException e)
        {
            // On codes 1 and 3, validDLFs keeps its previous value, which for a new element is the
            // empty vector set at construction. Any other code is rethrown wrapped.
            if((e.getErrorCode() == 1L) || (e.getErrorCode() == 3L))
                // There is no license for the product
                log.debug("No Valid License available in " + path);
            else
                throw new DLFException(e);

        }

    }

    /**
     * Resolves a classpath entry in two steps. An absolute URL is used as is; otherwise the name
     * is appended to the module URL. Returns null if both steps fail.
     */
    private URL findUrl(String name)
    {
        URL result = null;
        try
        {
            result = new URL(name);
        }
        catch (MalformedURLException e)
        {
        }
        if (result == null)
        {
            try
            {
                result = URLHelper.appendPath(m_moduleUrl, name);
            }
            catch (MalformedURLException e)
            {
            }
        }

        return result;
    }

    public String getConfigurationName()
    {
        return m_moduleName;
    }

    public boolean getState() {
        // Asks ConfigurationUtils by module name. It does not read the enabled field.
        return ConfigurationUtils.isPluginEnabled(m_moduleName);
    }

    /**
     * Instantiates (if needed) and returns an instance of the plug-in
     * configuration adaptor.
     *
     * @throws IllegalArgumentException -
     *             with unknown configuration adaptor class or not being correctly
     *             accessible.
     */
    public IConfigurationAdaptor getConfigurationAdaptor() throws InstantiationException,
    IllegalAccessException
    {
        // The adaptor is created once and cached, so later calls return the same instance.
        // initialize() must have run, because with a null loader Class.forName searches only the
        // bootstrap loader.
        if (m_moduleConfigurationAdaptor == null)
        {
            if (m_moduleConfigurationAdaptorClassName == null)
            {
                throw new IllegalArgumentException("getConfigurationAdaptor() --> "
                        + "Configuration adaptor class is null");
            }

            Class<?> clazz = null;
            try
            {
                // With true, static initializers run here. Any Throwable, including linkage
                // errors, is turned into IllegalArgumentException.
                clazz = Class.forName(m_moduleConfigurationAdaptorClassName, true, this
                        .getPluginClassLoader());
            }
            catch (Throwable e)
            {
                String error = "getConfigurationAdaptor() --> Unable to load configuration adaptor class '"
                    + m_moduleConfigurationAdaptorClassName
                    + "' from the plug-in class loader";
                log.error(error,e);
                throw new IllegalArgumentException(error);
            }

            // The adaptor class needs an accessible no-argument constructor. A class that does not
            // implement IConfigurationAdaptor fails the cast with ClassCastException.
            m_moduleConfigurationAdaptor = (IConfigurationAdaptor) clazz.newInstance();
            m_moduleConfigurationAdaptor.setPluginName(m_moduleName);
        }

        return m_moduleConfigurationAdaptor;
    }

    /**
     * Creates an instance of IPluginAdaptor for each of the declared datasources.
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     *
     */
    public IPluginAdaptor[] getPluginAdaptors() throws ClassNotFoundException,
    InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
        // The array follows Hashtable iteration order, not the order in which datasources were
        // declared. Each datasource instantiates its adaptor at most once.
        int cnt = datasources.size();
        IPluginAdaptor[] result = new IPluginAdaptor[cnt];
        Collection<PluginDatasource> all = datasources.values();
        int i = 0;
        for (PluginDatasource datasource : all) {
            result[i] = datasource.load();
            i++;
        }
        return result;
    }

    /**
     * Sets the name property for the plug-in configuration element.
     *
     * @param name the plug-in name for the element
     */
    public void setName(String name)
    {
        m_moduleName = name;
    }

    /**
     * Sets the version property for the plug-in configuration element.
     *
     * @param version the plug-in version for the element
     */
    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * Sets the displayname property for the plug-in configuration element.
     *
     * @param displayname the plug-in displayname for the element
     */
    public void setDisplayName(String displayname)
    {
        this.displayName = displayname;
    }

    /**
     * Sets the plug-configuration adaptor to use from the plugin classLoader.
     *
     * @param adaptorClass
     *            the plug-in adaptor class name set in the configuration
     */
    public void setConfigurationAdaptorClassName(String adaptorClass)
    {
        // The short name "GenericDatabaseConfig" maps to the bundled class. Any other value must
        // be a fully qualified name for Class.forName.
        if ("GenericDatabaseConfig".equals(adaptorClass)) {
            this.m_moduleConfigurationAdaptorClassName = GenericDatabaseConfig.class.getName();
        } else {
            this.m_moduleConfigurationAdaptorClassName = adaptorClass;
        }
    }

    /**
     * Returns the plugin classLoader.
     */
    public ClassLoader getPluginClassLoader()
    {
        return this.pluginClassLoader;
    }

    /**
     * @return The Display name of the module.
     */
    public String getDisplayName()
    {
        // Falls back to the module name when no display name was set.
        if (this.displayName != null){
            return this.displayName;
        }
        return this.m_moduleName;
    }

    /**
     * Returns the plug-in name.
     */
    public String getPluginName()
    {
        return this.m_moduleName;
    }

    /**
     * Sets if the plug-in provides validation for its configuration
     * @param b
     */
    public void setValidationEnabled(boolean b)
    {
        hasValidation = b;
    }

    /**
     * @return true if the plugin provides validation for its configuration.
     */
    public boolean getValidationEnabled()
    {
        return hasValidation;
    }

    /**
     * Indicates if there is operation configuration informtion for this plugin.
     */
    public boolean isConfigurable() {
        return isConfigurable;
    }

    public void addDatasource(String name, String className) {
        // A null className throws NullPointerException here.
        if (className.equals(DatabasePluginAdaptor.class.getName())) {
            log.debug("DATABASE");
        }

        // A second datasource with the same name replaces the first. A null name throws
        // NullPointerException from Hashtable.
        this.datasources.put(name, new PluginDatasource(className));
    }

    /**
     * Lazily instantiates one adaptor class, using the enclosing element's plug-in class loader
     * and module name.
     */
    private class PluginDatasource {
        String className;
        IPluginAdaptor adaptor;
        boolean loaded = false;

        public PluginDatasource(String name) {
            this.className = name;
        }

        /**Loads the plugin adapter, using the name class name and the plugin class loader */
        IPluginAdaptor load() throws ClassNotFoundException, InstantiationException,
        IllegalAccessException, IllegalArgumentException, InvocationTargetException {
            if (!loaded) {
                loaded = true;
                if (this.className == null) {
                    throw new IllegalAccessException("Adapter class not set");
                }
                Class<?> clazz = Class.forName(className, true, pluginClassLoader);

                // Use a constructor taking the class loader if present, else the default one
                Constructor<?> constructor;
                try {
                    // getConstructor sees only public constructors. Without a public (ClassLoader)
                    // constructor, the no-argument constructor is used.
                    constructor = clazz.getConstructor(new Class[] { ClassLoader.class });
                } catch (Exception e) {
                    constructor = null;
                }
                if (constructor != null) {
                    adaptor = (IPluginAdaptor) constructor.newInstance(new Object[] { pluginClassLoader });
                } else {
                    adaptor = (IPluginAdaptor) clazz.newInstance();
                }
                adaptor.setPluginName(m_moduleName);
            }
            return adaptor;
        }

    }

    /**
     * Calls the {@link IPluginAdaptor#installLicenses(PluginLicense[])} with
     * the specified licenses on each plug-in adaptor.
     *
     * @param entry the configuraiton element
     * @param licenses the plug-in lincenses
     * @return an array of configuration errors, possibly empty
     * @throws PluginLicenseException if the requested class cannot be found or instantiated
     */
    public ConfigurationError[] validateLicenses(ConfigurationEntry entry, PluginLicense[] licenses) throws PluginLicenseException
    {
        Vector<ConfigurationError> errors = new Vector<ConfigurationError>();
        try{
            // Licenses are installed adaptor by adaptor in getPluginAdaptors order. An exception
            // from one adaptor skips the rest.
            IPluginAdaptor[] adapters = this.getPluginAdaptors();
            for (IPluginAdaptor adaptor : adapters) {
                adaptor.installLicenses(licenses);
            }
        }
        catch(ClassNotFoundException e){
            throw new PluginLicenseException("Missing class : " + e.getMessage());
        }
        catch(InstantiationException e){
            throw new PluginLicenseException("Wrong class : " + e.getMessage());
        }
        catch(IllegalAccessException e){
            throw new PluginLicenseException("InstantiationException : " + e.getMessage());
        }
        catch(IllegalArgumentException e){
            throw new PluginLicenseException("IllegalArgumentException : " + e.getMessage());
        }
        catch(InvocationTargetException e) {
            log.error(e);
        }

        ConfigurationError[] ret = new ConfigurationError[errors.size()];
        return errors.toArray(ret);
    }

    /**
     * @return the installationActions
     */
    public Vector<InstallationAction> getInstallationActions() {
        return installationActions;
    }

    /**
     * @return the enabled
     */
    public boolean getEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the infoText
     */
    public String getInfoText() {
        return infoText;
    }

    /**
     * @param infoText the infoText to set
     */
    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    /**
     * get/set the buildNumber
     */
    public long getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(long buildNumber)
    {
        this.buildNumber = buildNumber;
    }

    /**
     * @return the moduleUrl
     */
    public String getModuleUrl() {
        // Returns the file part of the module URL, which is the extraction directory or the module
        // directory.
        return m_moduleUrl.getFile();
    }


    public Vector<DormantLicense> getValidDLFs() {
        return this.validDLFs;
    }

    public void setValidDLFs(Vector<DormantLicense> validDLFs) {
        this.validDLFs = validDLFs;
    }

    public boolean isLoaded() {
        return m_loaded;
    }

    public void setLoaded(boolean loaded) {
        this.m_loaded = loaded;
    }

    public String getConfigurationWar() {
        return configurationWar;
    }

    public void setConfigurationWar(String configurationWar) {
        this.configurationWar = configurationWar;
    }



}
