/*
 * Describes one SDK plug-in module and loads it. It collects classpath entries, scripting object
 * descriptions, finders, datasources and installation actions, which must be added before
 * initialize runs. Initialize then builds a URLClassLoader from those entries, the lib jars and
 * the classes and resources folders. It also loads vso.properties, sets up finders, datasources
 * and the inventory root, and caches a ModuleInfo snapshot. Once it has run, defineInScope binds
 * each description to a Rhino DynamicWrapper and builds optional singletons through a plug-in
 * factory found via the scope chain. Session, watcher, licence and event calls are passed on to
 * every registered datasource.
 */
package ch.dunes.vso.sdk;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKInitializationException;
import ch.dunes.model.sdk.SDKInventoryTab;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.users.VSOInternalUser;
import ch.dunes.model.webview.WebviewComponentsLibrary;
import ch.dunes.net.URLHelper;
import ch.dunes.scripting.jsmodel.IScriptingRoot;
import ch.dunes.scripting.jsmodel.JSObject;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginLicenseException;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.vso.sdk.install.AbstractInstallationAction;
import ch.dunes.vso.sdk.install.InstallationException;
import ch.dunes.vso.sdk.scripting.SDKObjectDescription;
import ch.dunes.vso.sdk.xml.APIXmlWriter;
import ch.dunes.vso.sdk.xml.APIXmlWriter4Doc;
import ch.dunes.vso.sdk.xml.AlreadyExistsException;
import ch.dunes.vso.sdk.xml.SDKInventoryChildren;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * Wraper to find the java classes, corresponding to the ScriptingObjects, inside a SDK plug-in 
 */
public class SDKModuleDescription implements IWrapperFactory {

    /** Base XML to get objects infos */
    public static final String BASE_XML_FILE          = "/VSO-INF/vso.xml";
    /** Base CONFIG to get configurations */
    public static final String BASE_CONFIG_FILE       = "/VSO-INF/vso.properties";

    private Logger log = Logger.getLogger(SDKModuleDescription.class);

    private String m_moduleName;
    private Properties properties  = new Properties();
    private URL m_moduleUrl;           // URL of the module
    /**
     * Entries are kept as given, either full URLs or paths that findUrl resolves under the module
     * URL during initialize.
     */
    private Vector<String> m_moduleClassPaths   = new Vector<String>(); // Root ClassPaths
    /**
     * Descriptions are kept in insertion order, and every lookup scans them in that order, so the
     * earliest matching entry wins.
     */
    private Vector<SDKObjectDescription> m_objectDefinitions = new Vector<SDKObjectDescription>();
    /**
     * Finder types are unique, ignoring letter case, because addFinder checks each new type
     * through getFinderWithType.
     */
    private Vector<SDKFinder> m_finders = new Vector<SDKFinder>();


    /**
     * Set by setInventoryType and resolved into inventoryFinder by
     * initializeInventoryPluginAdapter while initialize runs.
     */
    private String                inventoryFinderType;
    /**
     * Inventory root finder, always one of m_finders. getFinderWithType returns it for a null or
     * empty type, and executePluginCommand and invalidateAll send their calls to it.
     */
    private SDKFinder             inventoryFinder;

    /**
     * Null until initialize builds it, so any class or resource lookup through it depends on
     * initialize having run first.
     */
    private ClassLoader           m_classLoader;
    /**
     * Set only when every step of initialize succeeds. An early return after a finder, datasource,
     * inventory or installation failure leaves it false, so a later initialize call runs all steps
     * again.
     */
    private boolean               m_loaded;
    private String                m_description;
    private String                m_version;
    private long                  m_buildNumber;
    private String                m_imageResourceName;
    private String                m_displayName;
    private ModulesFactory        m_factory;
    /**
     * Null until isFinderInInventory first needs it. computeInInventoryList then fills it once and
     * it is never rebuilt.
     */
    private Vector<String>        inInventoryTypes;
    private int                   serverInstallationMode = 0;
    private Vector<AbstractInstallationAction> installationActions = new Vector<AbstractInstallationAction>();
    /**
     * Keyed by datasource name. Hashtable iteration order is unspecified, so loops over the values
     * reach the datasources in no fixed order.
     */
    private Hashtable<String, SDKDatasource> datasources = new Hashtable<String, SDKDatasource>();
    private SDKModuleEventPublisher eventPublisher;
    /**
     * When true, getObjectDefinitionWithJavaClass also searches implemented interfaces, and
     * testModule logs interface wrappers at debug level instead of warn.
     */
    private boolean useInterfaceLookup;
    private WebviewComponentsLibrary webviewComponentLibrary;
    /**
     * Stores only hits: a class with no matching finder is scanned again on every call, and
     * nothing in this class removes entries.
     */
    private Hashtable<Class, SDKFinder> finderForMatchingJavaClassCache = new Hashtable<Class, SDKFinder>();

    /**
     * Built at the end of a successful initialize, or on demand by getModuleInfo, and then reused.
     */
    private ModuleInfo            moduleInfo;

      
    /**
     * Only records the name and base URL; nothing is loaded or resolved until initialize.
     */
    public SDKModuleDescription (String name, URL url) {
        m_moduleName = name;
        m_moduleUrl    = url;
    }
    
    /**
     * Add a new classpath
     * @param path
     */
    public void addClassPath(String path) {
        // Entries are compared with String.equals, so the same location written in two different
        // ways is stored twice.
        if (!m_moduleClassPaths.contains(path)) 
        	m_moduleClassPaths.add(path);
        	
            
    }
      
    /**
     * Add a new object defintion
     * @param od
     * @throws AlreadyExistsException
     */
    public void addObjectDefinition(SDKObjectDescription od) throws AlreadyExistsException {
   		// Appends without checking for an existing entry. When two descriptions share a Java
   		// class, the class lookups return the one added first.
   		m_objectDefinitions.add(od);
    }

    /**
     * Search for all descriptions linked with a given ScriptingName (multiple desc can link to the same script)
     * @param sName
     * @return all objects definitions with given scriptingName
     */
    public Collection<SDKObjectDescription> getObjectDefinitionsWithScriptName(String sName) {
        // Linear scan that returns an empty Vector, never null, when no description has this
        // scripting name.
        Collection<SDKObjectDescription> result = new Vector<SDKObjectDescription>();
        Iterator iter = m_objectDefinitions.iterator();
        SDKObjectDescription od;
        
        // Search this module first
        while (iter.hasNext()) {
            od = (SDKObjectDescription)iter.next();
            // If needed add this one
            if (od.getScriptingName().equals(sName))
                result.add(od);                
        }
            
        
        return result;
    }


    /** Cache for optimisation purpose */
    private Hashtable<Class, SDKObjectDescription> objectDefinitionWithJavaClassCache = new Hashtable<Class, SDKObjectDescription>();
    
    /**
     * Search for a description linked with a java class name (a java class can only be linked to one description)
     * @param classReceived
     * @return The object descrion corresponding to the class name
     */
    public SDKObjectDescription getObjectDefinitionWithJavaClass(Class classReceived) {
        // return objection definition from the cache to gain time !

        /** search in cache  optimization **/
        //////////////////
        SDKObjectDescription cachedValue = objectDefinitionWithJavaClassCache.get(classReceived);
        // Only exact-class hits are cached under classReceived. A match found through a superclass
        // or an interface is cached under that ancestor, so the next call for the subclass walks
        // the hierarchy again until it reaches the cached ancestor.
        if (cachedValue != null) {
            // Try in cache to optimize
            return cachedValue;
        }
        /////////////////

        if (classReceived != null) {
            
            Iterator iter = m_objectDefinitions.iterator();
            SDKObjectDescription od;
            
            // Search this module first
            while (iter.hasNext()) {
                // Matching compares fully qualified class name strings, not Class objects, so a
                // same-named class from another loader also matches.
                od = (SDKObjectDescription)iter.next();
                // If needed add this one
                if (od.getJavaClassName().equals(classReceived.getName())) {
                	objectDefinitionWithJavaClassCache.put(classReceived,od);
                    return od;
                }
            }
            
            // Try to lookup in superclass
            Class lookingClass = classReceived.getSuperclass();
            // getSuperclass is null for Object and for interfaces, which ends the upward
            // recursion. Example: for C extends B extends Object with a description only for B,
            // the scan of C fails, the call recurses to B, matches and returns B's description.
            if (lookingClass != null) {
                od = getObjectDefinitionWithJavaClass(lookingClass);
                if (od != null)
                    return od;
                    
            }            
            
        }
        
        
        /** Try to lookup to the super interfaces */
        /////////////////////////////////
        if (useInterfaceLookup  ) {
            // Reached only when the superclass chain found nothing. Because every recursive call
            // runs this block too, the interfaces of superclasses are searched before the
            // interfaces of classReceived itself.
            Class[] superInterfaces = classReceived.getInterfaces();
            for (Class interf : superInterfaces) {
                SDKObjectDescription od = getObjectDefinitionWithJavaClass(interf);
                if (od != null)
                    return od;
            }
        }
        
        
        return null;
        
    }
    
      
    /**
     * The type must not be null, and a type already present under any letter case fails with
     * AlreadyExistsException. Example: adding 'Host' after 'host' is rejected.
     */
    public void addFinder(SDKFinder finder) throws SDKFinderException, AlreadyExistsException {
        
        if (finder.getType() == null)
            throw new SDKFinderException("Finder without Type defined !");
        
        SDKFinder already = getFinderWithType(finder.getType());
        if (already == null) {
            m_finders.add(finder);
        }
        else
            throw new AlreadyExistsException(finder.getType());
    }
    
    public SDKFinder getFinderWithType(String type) {
        
        // A null or empty type means the inventory root. That root exists only once
        // initializeInventoryPluginAdapter has run, so before that this case returns null.
        if (type == null || type.length()==0) {
            if (inventoryFinder != null) {
                return inventoryFinder;
            }
            else {
                return null;
            }
        }
        
        Iterator iter = m_finders.iterator();
        SDKFinder finder;
        
        while (iter.hasNext()) {
            finder = (SDKFinder)iter.next();
            // Comparison ignores case and the first finder in insertion order wins. addFinder
            // rejects a null type, so getType is not null here for finders added through it.
            if (finder.getType().equalsIgnoreCase(type))
                return finder;
        }
        
        return null;
    }
    
    /**
     * Runs its steps only while m_loaded is false, so a call after a successful run does nothing.
     * The fixed order is classpath, class loader, properties, finders, datasources, inventory
     * root, installation actions, module info, and later steps use the loader built earlier. Being
     * synchronized, two initialize calls cannot interleave.
     */
    public synchronized void initialize(ModulesFactory factory) {
    	
    	if (!m_loaded) {
	        
	    	m_factory = factory;
	        
	        // URLs are collected in this order: resolved classpath entries, then jars under lib,
	        // then the classes and resources folders. URLClassLoader searches them in that order
	        // after delegating to its parent.
	        Vector allCp = new Vector(m_moduleClassPaths.size());
	        String path;
	        URL     url;
	        int     i = 0;
	
	        Iterator iter = m_moduleClassPaths.iterator();
	        while (iter.hasNext()) {
	            path = (String)iter.next();
	            url = findUrl(path);
	            // An entry that resolves to no URL is logged and skipped; it does not stop the
	            // module from loading.
	            if (url == null) {
	                log.error("Unable to resolve class path '"+path+"' in module : "+m_moduleName);
	                continue;
	            }
	            allCp.add(url);
	            log.debug("Adding to classpath : "+url.toString());
	            i++;
	        }
	        
	        // Try to load jar files in ./lib/
            URL libUrl;
            URL[] libs;
            try {
                // Every URL that URLHelper.subUrl returns for the lib location is added. A null
                // result, a missing folder or a read error is only logged, so a module without lib
                // still loads.
                libUrl = URLHelper.appendPath(m_moduleUrl, "/lib");
                libs = URLHelper.subUrl(libUrl);
                if (libs != null ) {
    
                    for (int j = 0; j < libs.length; j++) {
	                    url = libs[j];
	                    allCp.add(url);
                    }
                } else {
                    log.debug("No lib directory in module : "+ m_moduleName);
                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (FileNotFoundException e1) {
                log.error("No lib directory in module : "+ m_moduleName);
            } catch (IOException e1) {
                log.error("Error reading lib directory in module : "+ m_moduleName + " - " +e1);
            } 
	        
	
	        // Classes and resources directories
            try {
                // The trailing slash matters: URLClassLoader treats a URL ending in '/' as a
                // directory and any other URL as a jar file.
                libUrl = URLHelper.appendPath(m_moduleUrl, "/classes/");
                allCp.add(libUrl);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
            try {
                libUrl = URLHelper.appendPath(m_moduleUrl, "/resources/");
                allCp.add(libUrl);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
	        
	        
	        URL[] urls = new URL[allCp.size()];
	        allCp.toArray(urls);
	        // Loop exists only to log each final classpath URL for this module at debug level.
	        for (int j = 0; j < urls.length; j++) {
	            url = urls[j];
	            log.debug("Library added for module "+m_moduleName+" -> "+url);
	        }
	            
	        // On the first run the field is null and this check fails. On a re-run after a failed
	        // initialize, closing the old loader releases the jar files it holds open, and a close
	        // error is only logged.
	        if (m_classLoader instanceof URLClassLoader) {
	            try {
	                ((URLClassLoader) m_classLoader).close();
	            } catch (IOException e) {
	                log.debug("Unable to close previous class loader for module : "+m_moduleName, e);
	            }
	        }
	        // The factory's shared plug-in loader is the parent, so a class it can load takes
	        // precedence over the same class in the module's own jars.
	        m_classLoader = new URLClassLoader(urls, factory.getCommonPluginClassLoader() );            
	        
	        // load the config properties for the module
	        if (m_moduleUrl != null) {
	            
	            try {
	                // vso.properties is optional, and a missing file is logged at debug level
	                // only. The Properties object is not cleared, so a re-run adds to or
	                // overwrites earlier values.
	                URL configUrl = URLHelper.appendPath(m_moduleUrl, BASE_CONFIG_FILE);
	                InputStream configIn = configUrl.openStream();
	                try {
	                    properties.load(configIn);
	                } finally {
	                    configIn.close();
	                }
	            } catch (FileNotFoundException e) {
	                log.debug("Config file not found for module : "+m_moduleUrl);
	            } catch (IOException e) {
	                log.error("Unable to load config file for module : "+m_moduleName, e);
	            }
	        }

            // initialize all finders at first
            if (m_finders.size() > 0) {                
                // Finders are initialized in insertion order. The first one that throws ends
                // initialize, leaving m_loaded false and skipping datasources, the inventory root
                // and module info; finders initialized before it stay initialized.
                Iterator<SDKFinder> iter1 = m_finders.iterator();
                while (iter1.hasNext()) {
                    SDKFinder finder = iter1.next();
                    try {
                        log.debug("Initialize finder : "+finder.getFullType());
                        finder.initialize();
                    } catch (Exception e) {
                        log.error("Finder " + finder.getType() + " initialization failed with error : " + e.getMessage() + ". This plug-in finder is removed.");
                        log.debug("SDKFinder failed to initialize.", e);
                        return;
                    }

                    // Check Finder Relations
                    for (SDKFinderRelation finderRelation: finder.getFinderRelations()) {
                    	// An unknown relation target is only logged, and computeRealSDKType still
                    	// publishes that relation. A null or empty relation type resolves to the
                    	// inventory root, which is not yet set on a first run at this point.
                    	String relationType = finderRelation.getType();
                        if (this.getFinderWithType(relationType) == null ) {
                         	log.error("Finder " + finder.getType() + " bad relation description, cannot found related finder of type '"+relationType+"' for relation name '"+finderRelation.getName()+"'");
                        }
                    }
                }
            }
	            
	        // Any datasource failure ends initialize. For an InvocationTargetException, the log
	        // shows the message of the exception thrown inside the reflected call when there is
	        // one.
	        try {
    	        // Datasource
    	        initializeDatasources();
	        } catch (InvocationTargetException e) {
                log.error("Finder (datasources) initialization failed with error : " + (e.getTargetException() != null ? e.getTargetException().getMessage():e.getMessage()) + ". This plug-in finder will be removed.");
                log.debug("SDKFinder failed to initialize.", e);
                return;
            } catch (Exception e) {
                log.error("Finder (datasources) initialization failed with error : " + e.getMessage() + ". This plug-in finder will be removed.");
                log.debug("SDKFinder failed to initialize.", e);
                return;
            }
	        
	        // Runs after finder setup because it resolves inventoryFinderType against m_finders.
	        // An unknown root type throws and ends initialize.
	        try {

	            // Inventory plug-in adapter if needed
                initializeInventoryPluginAdapter();
            } catch (Exception e) {
                log.error("Finder (inventory) initialization failed with error : " + e.getMessage() + ". This plug-in finder will be removed.");
                log.debug("SDKFinder failed to initialize.", e);
                return;
            }


    	    // Each installation action gets the loader just built; on a re-run they receive the
    	    // replacement loader.
    	    try {
                // Give the installation actions the plug-in class loader
                for (AbstractInstallationAction action: installationActions) {
                    action.setPluginClassLoader(m_classLoader);
                }

    	    } catch (Exception e) {
                log.error("Installationinitialization failed with error : " + e.getMessage() + ". This plug-in finder will be removed.");
                log.debug("SDKFinder failed to initialize.", e);
                return;
            }
	        
	        // Finder is loaded now
	        createModuleInfo();
	        // createModuleInfo runs just before this, after the finders and the inventory root are
	        // known, so the cached ModuleInfo carries the right hasInventory and in-inventory
	        // flags.
	        m_loaded = true;
    	}	        

        
    }
    
    /**
     * Visits datasources in Hashtable order. The first exception stops the loop and reaches
     * initialize, which then returns early.
     */
    protected void initializeDatasources() throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        
        for (SDKDatasource ds: datasources.values()) {
            ds.initializeDatasource();
        }
    }
    
    
    /**
     * inventoryFinder is one of m_finders, so its uninitailize runs twice. The class loader,
     * caches and m_loaded are left as they are, so a later initialize returns at once, and
     * clearing the map means later session, watcher and licence calls reach no datasource.
     */
    public void uninitialize(){
        
        Iterator<SDKFinder> iter = m_finders.iterator();
        while (iter.hasNext()) {
            SDKFinder finder = iter.next();
            finder.uninitailize();
        }
        
        // Uninitialize inventory if needed
        if (inventoryFinder != null) {
            inventoryFinder.uninitailize();
        }
        datasources.clear();
        
    }
    
    /**
     * Test some features to check if the module is compatible
     * @throws ClassNotFoundException
     */
    public void testModule() throws ClassNotFoundException {
        // Test objects
        
        Iterator iter = m_objectDefinitions.iterator();
        // Class.forName with initialize=false loads each class without running its static
        // initializers. A missing class throws ClassNotFoundException, which ends the check at
        // that description.
        while (iter.hasNext()) {
            SDKObjectDescription od = (SDKObjectDescription)iter.next();
            String className = od.getJavaClassName();
            Class cls = Class.forName(className, false, m_classLoader);
            if (cls != null) {
                // An interface used as a wrapping class is logged at debug level when interface
                // lookup is on and at warn otherwise; neither case stops the check.
                if (cls.isInterface()) {
                    if (isUseInterfaceLookup()) {
                        log.debug("In module '"+getModuleName()+"' the Scripting Object '"+od.getScriptingName()+"' has an INTERFACE as wrapping ("+od.getJavaClassName()+"). This is not allowed. Specify a abstract or concrete class in the vso.xml file.");
                    }

                    else {
                        log.warn("In module '"+getModuleName()+"' the Scripting Object '"+od.getScriptingName()+"' has an INTERFACE as wrapping ("+od.getJavaClassName()+"). This is not allowed. Specify a abstract or concrete class in the vso.xml file.");
                    }
                }
            }
        }
    }
    
    /**
     * First tries the string as an absolute URL. A MalformedURLException, for example for
     * 'lib/x.jar', which has no protocol, falls back to resolving it under the module URL. Returns
     * null only if both attempts fail.
     */
    private URL findUrl(String name) {
        URL result = null;
        
        try {
            result = new URL(name);
        } catch (MalformedURLException e) {
            // Ignore the problem
        }
        
        if (result == null) {
            try {
                result = URLHelper.appendPath(m_moduleUrl, name);
            } catch (MalformedURLException e) {
                // Ignore the problem
            }
        }
        
        return result;
    }
    
    /**
     * Find the associate plug-infactory corresponding to a given scope
     * This methods walk up in the scope context to find the IScriptingRoot object
     * It is very important to get the factory corresponding to the associated
     * scope (using the correct session ID)
     * @param datasourceName The name of the datasource
     * @param scope the scope to search on
     * @return
     * @throws SDKFinderException
     */
    private IPluginFactory findPluginFactoryForScope(String datasourceName, Scriptable scope) throws SDKFinderException {
        // Walks parent scopes up to the first IScriptingRoot, and only that root is examined. A
        // root without a factory gives null without searching further up, and a chain with no root
        // also gives null.
        Scriptable currentScope = scope;
        while (currentScope != null) {
            if (currentScope instanceof IScriptingRoot) {
                IVSOFactoryClient vsoFactory = ((IScriptingRoot)currentScope).getVSOFactoryClient();
                if (vsoFactory != null) {
                    try {
                        // The session is keyed on the factory's session ID, so the datasource
                        // invoker and its plug-in factory belong to the caller's client session.
                        SDKSession session = new SDKSession(vsoFactory.getSessionID());
                        SDKDatasource ds = getDatasourceNamed(datasourceName);
                        if (ds == null)
                            throw new SDKFinderException("No datasource named '"+datasourceName+"' found !");
                        
                        // A missing invoker gives null only when the factory's user is an internal
                        // user; for any other user it is reported as an SDKFinderException.
                        SDKDatasourceInvoker dsInvoker = ds.getDatasourceInvoker(session);
                        if (dsInvoker == null) {
                            // The session doesnt exists : this shouldnt happen, except if factory is INTERNAL
                            if ((Object) vsoFactory.getVSOUser() instanceof VSOInternalUser) {
                                // ok this is internal
                                log.debug("Unable to create singleton, factory using internal user... Plug-in are not accessible.");
                                return null;
                            }
                             // This shouldnt happen !!
                            throw new SDKFinderException("Session not initialized '"+session+"' for singleton init !");
                            
                        }
                        return dsInvoker.getPluginFactory();
                    } catch (RemoteException e) {
                         throw new SDKFinderException("Server error : "+e.getMessage());
                    } catch (DunesServerException e) {
                        throw new SDKFinderException("Server error : "+e.getMessage());
                   }
                    
                    
                } else {
                    log.error("The root scripting object is inconsistent, the main factory is null, this prevent the singelton of datasource '"+datasourceName+"' to be created !");
                    return null;                    
                }
            }
            currentScope = currentScope.getParentScope(); 
        }
        
        return null;
    }
    
    /**
     * Removes the wrapper registered under each description's scripting name. Singleton properties
     * that defineInScope put into the scope under singleton names are not touched here.
     */
    public void undefineInScope(Scriptable scope) {
        Iterator iter = m_objectDefinitions.iterator();
        
        while (iter.hasNext()) {
            SDKObjectDescription od = (SDKObjectDescription)iter.next();
            String sName = od.getScriptingName();

            DynamicWrapper.undefineWrapper(scope, sName);
        }
        
    }
    
    
    /**
     * For each description, this loads its class with static initializers run and registers a
     * DynamicWrapper under the scripting name, with this module as wrapper factory. It then lets
     * the description map members onto that wrapper. A ClassNotFoundException skips only that
     * description.
     */
    public void defineInScope(Scriptable scope) {
                
        Iterator iter = m_objectDefinitions.iterator();
        
        while (iter.hasNext()) {
            SDKObjectDescription od = (SDKObjectDescription)iter.next();
            String sName = od.getScriptingName();
            String cName = od.getJavaClassName();
            Class javaClass;
            try {
                javaClass = Class.forName(cName, true, m_classLoader);
                DynamicWrapper wrapper = DynamicWrapper.defineWrapper(scope, sName, javaClass, this);
                
                // Map all methods etc...
                // find all getters, setters
                od.applyMapping(wrapper);
                
                /** Create singleton if needed */
                ///////////////////
                if (od.getSingletonName() != null) {
                    log.debug("Found a singleton for script-class : '"+sName+"' named : '"+od.getSingletonName()+"'");
                    // Saved so that the finally block restores the thread's context loader after
                    // success, after any caught failure and after a continue out of this try.
                    ClassLoader contextCL = Thread.currentThread().getContextClassLoader();
                    try {
                        // We need to initialize the IPluginFactory using
                        // the good session and finder..
                        
                        String datasourceName = od.getSingletonDatasource();
                        // Continuing here skips only this singleton; descriptions after this
                        // one are still defined in the scope.
                        if (datasourceName == null) {
                            log.error("No 'datasource' attribute set for singleton !!");
                            continue;
                        }
                        
                        // A null factory covers three cases: no scripting root on the scope chain,
                        // a root without a factory, and an internal user with no session invoker.
                        IPluginFactory factory = findPluginFactoryForScope(datasourceName, scope);
                        
                        // The same applies here: only this singleton is skipped, descriptions
                        // after this one are still defined in the scope.
                        if (factory == null) {
                            log.debug("Singleton initialization error for scripting class '"+sName+"' , the IPluginFactory for datasource '"+datasourceName+"' cannot be found or created !");
                            continue;
                        }

                        
                        
                        try {
                            // Try to create the singleton from the factory !
                            Class[] params = new Class[]{IPluginFactory.class};
                            // First looks for public createScriptingSingleton(IPluginFactory). It
                            // is invoked with a null target, so the method has to be static.
                            Method m = javaClass.getMethod("createScriptingSingleton", params);
                        
                            // Making the plug-in loader the context loader lets code inside
                            // createScriptingSingleton that resolves classes through the thread
                            // context find the module's own classes.
                            Thread.currentThread().setContextClassLoader(getClassLoader());
                            Object singleton = m.invoke(null, new Object[]{factory});
                        
                        
                            // We publish the wrapped object as the singleton
                            DynamicWrapper singletonWrapper = DynamicWrapper.createInstance(scope, sName);
                            singletonWrapper.setJavaObject(singleton);
                            // The singleton is published as a scope property under the singleton
                            // name, separate from the class wrapper registered under the scripting
                            // name.
                            ScriptableObject.putProperty(scope, od.getSingletonName(), singletonWrapper);
                            
                        } catch (NoSuchMethodException ex) {

                            // Try with a PluginAdapter
                            IPluginAdaptor adaptor = getDatasourceNamed(datasourceName).getPluginAdaptor();
                            // Fallback signature taking an IPluginAdaptor from the same named
                            // datasource plus the factory. If this one is missing too, its
                            // NoSuchMethodException reaches the outer catch that names both
                            // signatures.
                            Class[] params = new Class[]{IPluginAdaptor.class, IPluginFactory.class};
                            Method m = javaClass.getMethod("createScriptingSingleton", params);
                        
                            Thread.currentThread().setContextClassLoader(getClassLoader());
                            Object singleton = m.invoke(null, new Object[]{adaptor, factory});
                        
                        
                            // We publish the wrapped object as the singleton
                            DynamicWrapper singletonWrapper = DynamicWrapper.createInstance(scope, sName);
                            singletonWrapper.setJavaObject(singleton);
                            ScriptableObject.putProperty(scope, od.getSingletonName(), singletonWrapper);
                        }
                        
                        log.debug("Singleton initialized !");
                    } catch (SecurityException e) {
                        // Every singleton failure below is only logged. The class wrapper defined
                        // above stays in the scope and the loop continues with the next
                        // description.
                        log.error("Scripting object '"+sName+"' defines a singleton object but its method 'createScriptingSingleton(IPluginFactory)' is not readable !");
                    } catch (NoSuchMethodException e) {
                        log.error("Scripting object '"+sName+"' defines a singleton object but don't has a static method 'createScriptingSingleton(IPluginFactory)' nor 'createScriptingSingleton(IPluginAdaptor,IPluginFactory)' to create it !");
                    } catch (IllegalAccessException e) {
                        log.error("Scripting object '"+sName+"' defines a singleton object but its method 'createScriptingSingleton(IPluginFactory)' is not accessible !");
                    } catch (InvocationTargetException e) {
                        log.error("Scripting object '"+sName+"' defines a singleton object but its method 'createScriptingSingleton(IPluginFactory)' returns an error : "+ e.getTargetException());
                    } catch (SDKFinderException e) {
                        log.error("Scripting object '"+sName+"' defines a singleton object but cannot create a plug-in factory for it , reason : "+e.getMessage());
                    } finally {
                        // Runs on every path out of the singleton block, including the two
                        // continue statements, so the caller's context loader is always restored.
                        Thread.currentThread().setContextClassLoader(contextCL);
                    }
                }
                ///////////////////////////
                
            } catch (ClassNotFoundException e) {
                // Only this description is skipped; descriptions after it are still defined in the
                // scope.
                log.error("Unable to define SDK module Object : "+od.getScriptingName(), e);
            }
        }
    }
    
    

    public void setDescription(String desc) {
        m_description = desc;
    }
    
    public String getDescription() {
        return m_description;
    }
    
    public String getModuleName() {
        return m_moduleName;
    };

    public void setClassPath(Collection pathCollection) {
        // Replaces all entries at once and, unlike addClassPath, keeps any duplicates in the
        // collection. The new list takes effect only on an initialize call made while m_loaded is
        // still false.
        synchronized (m_moduleClassPaths) {
            m_moduleClassPaths.removeAllElements();
            m_moduleClassPaths.addAll(pathCollection);
        }
    }
    
    
/*******************************************************************
 * IWrapperFactory implementation
 *******************************************************************/
    
    @Override
    public Scriptable wrapObject(Object obj, Scriptable scope, String preferedResultType) {
        // Every call fails with a RuntimeException, so no wrapping goes through this module's
        // factory method.
        throw new RuntimeException("Wraping is done in superclass");
    }

    @Override
    public Object unwrapObject(Object obj) {
        
        // A Rhino Wrapper yields its Java object, a JSObject yields its database object, and any
        // other value, including null, gives null.
        if (obj instanceof Wrapper) {
            return ((Wrapper)obj).unwrap();
        }
            
        if (obj instanceof JSObject) {
            return ((JSObject)obj).getDatabaseObject();
        }
            
        return null;
    }

    public ClassLoader getClassLoader() {
        return m_classLoader;
    }

    @Override
    public ClassLoader getWrapperClassLoader() {
        // Wrappers for this module resolve classes through the same plug-in loader that initialize
        // built.
        return getClassLoader();
    }

    public SDKTypeDescription[] getAvailableSDKTypes() {
        // Gives one SDKTypeDescription per finder, in insertion order, each built by
        // computeRealSDKType.
        Vector<SDKTypeDescription> result = new Vector<SDKTypeDescription>();
        
        SDKFinder finder;
        
        int i = 0;
        
        // Now we process all finders
        Iterator iter = m_finders.iterator();
        while (iter.hasNext()) {
            boolean valid = true;
            finder = (SDKFinder)iter.next();
            if (finder.getLinkedScriptClass() != null) {
                this.getObjectDefinitionsWithScriptName(finder.getLinkedScriptClass());
            }
            
            if (valid) {
                    result.add(computeRealSDKType(finder));
            }
            
            i++;
        }
        
        SDKTypeDescription[] ret = new SDKTypeDescription[result.size()];
        return result.toArray(ret);
    }
    
    /**
     * compute the real SDK type description for this finder
     * The type in a SDKFinder is different from the one used in scripting
     * So the compute is done here. 
     * @param finder
     * @return
     */
    public SDKTypeDescription computeRealSDKType(SDKFinder finder) {
        SDKTypeDescription result = new SDKTypeDescription();
        
        // Qualifies the finder type with the module name: in module 'M' the finder type 'Host'
        // becomes 'M:Host'. Relation targets get the same prefix.
        String type = getModuleName()+":"+finder.getType();
        
        result.setType(type);
        result.setHidden(finder.isHidden());
        result.setDescription(finder.getDescription());
        result.setDisplayName(finder.getDisplayName());
        result.setKind(finder.getKind());
        
        if (finder.getIdAccessor()!= null) {
            result.setIdPropertyName(finder.getIdAccessor());
        }
            
        
        
        // Compute type relations
        Collection<SDKFinderRelation> relations = finder.getFinderRelations();
        Vector<SDKTypeRelation> list = new Vector<SDKTypeRelation>();
        String name, relType, display;
        for (SDKFinderRelation relation:relations) {
            name = relation.getName();
            relType = getModuleName()+":"+relation.getType();
            display = relation.getDisplayName();
            // A relation without a display name is shown under its relation name.
            if (display == null)
                display = name;
            
            SDKTypeRelation tr = new SDKTypeRelation(name, relType, display);
            // A cardinality of 0 prefixes the qualified type with '['. Example: a relation to 'VM'
            // in module 'M' is published as '[M:VM'.
            if (relation.getCardinality() ==  0)
                tr.setType('['+relType);
            
            list.add(tr);
        }            
        // The relation array is set only when at least one relation exists; otherwise
        // SDKTypeDescription keeps its own default for that property.
        if (list.size() > 0) {
            SDKTypeRelation[] trs = new SDKTypeRelation[list.size()];
            list.toArray(trs);
            result.setTypeRelation(trs);
        }
        
        boolean isInInventory = false;
        
        // Is this type reachable from the inventory root
        isInInventory = isFinderInInventory(finder);

        
        result.setInInventory(isInInventory);
        
        // Add inventory tabs
        Collection<SDKInventoryTab> inventoryTabs = finder.getInventoryTabs();
        SDKInventoryTab[] tabs = new SDKInventoryTab[inventoryTabs.size()];
        int i = 0;
        for (SDKInventoryTab tab : inventoryTabs) {
            // The rewritten sdk-type goes onto the clone, not onto the finder's own tab. Example:
            // a tab with sdk-type 'VM' in module 'M' is published as 'M:VM'.
            SDKInventoryTab other = (SDKInventoryTab)tab.clone();
            String sdkType = other.getProperty("sdk-type");
            if (sdkType != null) {
                sdkType = getModuleName()+":"+sdkType;
                other.setProperty("sdk-type",sdkType);
            }
            tabs[i] = other;
            i++;
        }
        result.setInventoryTabs(tabs);
        
        return result;
    }
    
    private boolean isFinderInInventory(SDKFinder finder) {
        // look into the inventoryTypes !
        if (inInventoryTypes == null) {
            // The list is built once and never rebuilt, so it reflects the inventory root as it
            // stood at the first call. initialize makes that call through createModuleInfo after
            // setting the root.
            computeInInventoryList();
        }
        for (String t :inInventoryTypes) {
            // Comparison ignores case, matching the rule getFinderWithType uses for finder types.
            if (t.equalsIgnoreCase(finder.getType())) {
                return true;
            }
        }
        return false;
    }
    
    private void computeInInventoryList() {
        inInventoryTypes = new Vector<String>();
        
        // build the allowed types
        appendFinderInInventory(inventoryFinder);
        
    }
    
    /**
     * Depth-first walk from the inventory root over the relations named in its inventory children.
     * Each visited type is recorded once, which also ends cycles such as A to B to A.
     */
    private void appendFinderInInventory(SDKFinder rootFinder) {
        if (rootFinder == null)
            return;
        
        // check to prevent recursivity
        for (String t :inInventoryTypes) {
            if (t.equalsIgnoreCase(rootFinder.getType())) {
                return;
            }
        }
        inInventoryTypes.add(rootFinder.getType());
        // Add childs into inventory
        SDKInventoryChildren children = rootFinder.getInventoryChildren();
        if (children != null) {
            Vector<String> relations = children.getRlinkedRelations();
            for (String relName: relations) {
                
                // The relation is used without a null check, so every name listed in the inventory
                // children has to match a relation of that finder.
                SDKFinderRelation relation = rootFinder.getRelationWithName(relName);
                String type = relation.getType();
                SDKFinder f = getFinderWithType(type);
                if (f != null) {
                    appendFinderInInventory(f);
                }
            }
        }
        
    }

    public String getVersion() {
        return m_version;
    }
    
    public void setVersion(String version) {
        m_version = version;
    }
    
    public void setImageResourceName(String value) {
        m_imageResourceName = value;
    }
    
    public byte[] getModuleImageData() {
        // Without an image resource name the module has no image, and this returns null without
        // touching the class loader.
        if (m_imageResourceName != null) {
            return getResourceData(m_imageResourceName);
        }
        return null;
    }
    
    public String getImageResourceName() {
        return m_imageResourceName;
    }
    
    /**
     * Reads through the module loader, parent first, one byte at a time. It returns null when the
     * resource is absent or any exception occurs outside the read loop. An IOException during
     * reading is logged, and the bytes read up to that point are returned.
     */
    public byte[] getResourceData(String name) {
        
        try {
            InputStream in = m_classLoader.getResourceAsStream(name);
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    for (int c = in.read(); c != -1; c = in.read()) {
                        out.write(c);
                    }
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    log.warn("Unable to find resource : "+name+ " in module named : "+m_moduleName + " IOERROR : " +e);
                } finally {
                    if (in != null)
                        try {
                            in.close();
                        } catch (IOException e1) {
                        }
                }
                return out.toByteArray();
            } else {
            log.warn("Unable to find resource : "+name+ " in module named : "+m_moduleName);                
            }
        } catch (Exception ex) {
            log.warn("Unable to find resource : "+name+ " in module named : "+m_moduleName + ", reason : "+ex);
        }
        
        return null;
        
        
    }

    public byte[] getResourceData_old(String name) {
        // Same contract as getResourceData, except the stream is opened from the URL that
        // getResource finds.
        URL url = getResource(name);
        if (url != null) {
            InputStream in = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                in = url.openStream();
                for (int c = in.read(); c != -1; c = in.read()) {
                    out.write(c);
                }
                out.flush();
                out.close();
            } catch (IOException e) {
                log.warn("Unable to find resource : "+name+ " in module named : "+m_moduleName + " IOERROR : " +e);
            } finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException e1) {
                    }
            }
            return out.toByteArray();
        } else {
            log.warn("Unable to find resource : "+name+ " in module named : "+m_moduleName);
        }
        
        return null;
    }
    
    public URL getResource(String name) {
        // Resolves through the module loader, so the parent plug-in loader is searched before the
        // module's own URLs.
        return m_classLoader.getResource(name);
    }

    public String createXmlDocumentation() {
        
        // Returns null when the module declares neither object descriptions nor finders; otherwise
        // returns the XML that APIXmlWriter builds from this module.
        if (getObjectDescrptions().size() == 0 && getFindersDescrptions().size() == 0) 
            return null;
        
        APIXmlWriter writer = new APIXmlWriter(this);
        return writer.generateXml();
    }

    public String createXmlWebDocumentation() {
        
        // Same empty-module rule as createXmlDocumentation, but the XML is built by
        // APIXmlWriter4Doc.
        if (getObjectDescrptions().size() == 0 && getFindersDescrptions().size() == 0) 
            return null;
        
        APIXmlWriter4Doc writer = new APIXmlWriter4Doc(this);
        return writer.generateXml();

    }

    public String createXmlWorkflowPalette() {
        try {
            // workflow-palette.xml sits at the module root and is read as UTF-8. A missing file or
            // any other read error gives null.
            URL url = URLHelper.appendPath(m_moduleUrl, "/workflow-palette.xml");
            if (url == null)
                return null;
            
            Reader in = new InputStreamReader(url.openStream(), "UTF-8");
            StringBuffer buffer = new StringBuffer("");
            for (int c = in.read(); c != -1; c = in.read()) 
                buffer.append((char)c);
            
            in.close();
            
            // We now have to process the file : 
            // Then we have to replace all type= with their full types
            replaceWorkflowPaletteType(buffer, '"');
            replaceWorkflowPaletteType(buffer, '\'');
            return buffer.toString();
        } catch (FileNotFoundException e) {
            return null;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Scans for type= followed by the delimiter and rewrites each value that is a finder type of
     * this module. Example: in module 'M' with a finder 'Host', type="Host" becomes type="M:Host".
     */
    private void replaceWorkflowPaletteType(StringBuffer buffer, char delimiter) {
        boolean ended = false;
        int startIndex = 0;
        while(!ended) {
            int index = buffer.indexOf("type="+delimiter, startIndex);
            if (index == -1) {
                ended = true;
                break;
            }
            index += ("type="+delimiter).length();
            int endIndex = buffer.indexOf(""+delimiter, index);
            if (endIndex == -1) {
                ended = true;
                break;
            }
            
            String type = buffer.substring(index, endIndex);
            // Values that already contain ':' are left alone, as are types that no finder of this
            // module has. Finder lookup ignores case, but the value keeps its original spelling
            // after the prefix.
            if (type.indexOf(':') == -1) {
                SDKFinder f = this.getFinderWithType(type);
                if (f != null) {
                    String newType = getModuleName()+":"+type;
                    buffer.replace(index, endIndex, newType);    
                }
                
            }
            // Resumes from the old end index. After a replacement this points inside the new,
            // longer value, which holds no delimiter-quoted type=, so the next match found is the
            // following attribute.
            startIndex = endIndex;
        }

    }


    public Collection getObjectDescrptions() {
        // Returns the live Vector, not a copy; changing it changes this module's descriptions.
        return m_objectDefinitions;
    }
    
    public Collection getFindersDescrptions() {
        return m_finders;
    }

    @Override
    public String getWrapperName() {
        return m_moduleName;
    }

    /**
     * Get all the module info
     * @return
     */
    public ModuleInfo getModuleInfo() {
        // If initialize has not built it yet, it is built here and then reused. Later changes to
        // the module do not update this snapshot.
        if (moduleInfo == null)
            createModuleInfo();
        return moduleInfo;
    }

    
    private void createModuleInfo() {
        // Builds the snapshot sent to clients. Each finder image is stored under
        // 'icon:type:<module>:<type>', for example 'icon:type:M:Host'.
        ModuleInfo mi = new ModuleInfo();
        mi.setModuleName(getModuleName());
        mi.setModuleVersion(getVersion());
        mi.setModuleDescription(getDescription());
        // add header xml doc of this module
        mi.setXmlDocumentation(createXmlDocumentation());

        // Workflow palette
        mi.setXmlWorkflowPalette(createXmlWorkflowPalette());

        
        mi.setModuleImageData(getModuleImageData());
        
        mi.setDeclaredSDKTypes(getAvailableSDKTypes());
        
        mi.setHasInventory(hasInventory());
        
        mi.setModuleDisplayName(getDisplayName());
        
        // Add images for finders
        // Get all images
        SDKFinder finder;
        Iterator iter = m_finders.iterator();
        while (iter.hasNext()) {
            finder = (SDKFinder)iter.next();
            byte[] imageData = finder.getImageData();
            if (imageData != null) {
                String key = "icon:type:"+getModuleName()+":"+finder.getType();
                mi.setData(key, imageData);
            }
        }
        
        moduleInfo = mi;
    }
    
    
    public void createSDKSession(String sessionID, UserToken user) {
        // Each datasource gets its own SDKSession object for the same ID and its own notification
        // handler. A duplicate session on one datasource is logged, and the remaining datasources
        // still get theirs.
        for (SDKDatasource ds: datasources.values()) {
            try {
                SDKSession session = new SDKSession(sessionID);

                ds.createSDKSession(session, user, createPluginNotificationHandler(session));
            } catch (AlreadyExistsException e) {
                // Should not happen
                log.error("Try to create SDK session twice : "+sessionID);
            }
        }
    }

    public void destroySDKSession(String sessionID) {
        // Passed on to every datasource with a fresh SDKSession built from the same ID.
        for (SDKDatasource ds: datasources.values()) {
            ds.destroySDKSession(new SDKSession(sessionID));
        }
    }
    
    public void initializeInventoryPluginAdapter() throws SDKInitializationException {
        // Without an inventory type nothing is set and hasInventory stays false; with one, a type
        // no finder matches throws SDKInitializationException.
        if (inventoryFinderType != null) {
            inventoryFinder = getFinderWithType(inventoryFinderType);
                
            if (inventoryFinder == null)
                throw new SDKInitializationException("Unable to find inventory root type : "+inventoryFinderType);
        }
    }
    
    public boolean hasInventory() {
        return (inventoryFinder != null);  
    }
    
    public void setInventoryType(String type) {
        this.inventoryFinderType = type;
    }

    public IPluginNotificationHandler createPluginNotificationHandler(SDKSession session) {
        // Uses m_factory, which only initialize sets. The handler publishes through the factory's
        // JMS publisher.
        return new SDKModuleNotificationHandler(this, session, m_factory.getJMSPublisher());
    }
    
    public SDKModuleEventPublisher getPluginEventPublisher() {
        // Created once and reused, so unregisterIdWatching hands each datasource the same
        // publisher instance that registerIdWatching registered.
        if (eventPublisher == null) 
            eventPublisher = new SDKModuleEventPublisher(this, m_factory.getPluginEventPublisher());
        
        return eventPublisher;
    }
    
    /**
     * Search the first compatible object description for a given java class
     * @param clazz
     * @return
     */
    public SDKObjectDescription getObjectDescriptionForJavaClass(Class clazz) {
        // Unlike getObjectDefinitionWithJavaClass, this matches by assignability and is not
        // cached. The first description whose class is clazz or a supertype wins, so a base-class
        // description listed before an exact-class one is returned.
        SDKObjectDescription result;
        
        
        // Search this module first
        Iterator iter2 = m_objectDefinitions.iterator();
        while(iter2.hasNext()) {
            result = (SDKObjectDescription)iter2.next();
            String className = result.getJavaClassName();
            try {
                Class sdkClass = Class.forName(className, false, m_classLoader);
                if (sdkClass.isAssignableFrom(clazz))
                    return result;

            } catch (ClassNotFoundException e) {
                // skip this one
            }
        }
        return null;
    }
    
    public SDKObjectDescription getObjectDescriptionForType(String type) {
        SDKObjectDescription result;
        // Chain: finder type, then the finder's linked scripting class name, then the first
        // description with that scripting name. A missing link at any step gives null.
        SDKFinder finder = getFinderWithType(type);
        if (finder != null) {
            if (finder.getLinkedScriptClass() != null) {
                // Search this module first
                Iterator iter2 = m_objectDefinitions.iterator();
                while(iter2.hasNext()) {
                    result = (SDKObjectDescription)iter2.next();
                    String className = result.getScriptingName();
                    if (className != null && className.equals(finder.getLinkedScriptClass())) {
                        return result;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Search a type 
     * @param scriptingClass
     * @return
     */
    public SDKFinder getFinderForScriptingClass(String scriptingClass) {
        // Exact, case-sensitive match on the linked scripting class; the first finder in insertion
        // order wins.
        Iterator iter = m_finders.iterator();
        
        while(iter.hasNext()) {
            SDKFinder finder = (SDKFinder)iter.next();
            if (finder.getLinkedScriptClass() != null) {
                if (finder.getLinkedScriptClass().equals(scriptingClass))
                    return finder;
            }
            
        }
        return null;
    }
    
    public void setDisplayName(String displayName) {
        m_displayName = displayName;
    }

    public String getDisplayName() {
        return m_displayName;
    }
    
    
    
    /**
     * Returns the first finder, in insertion order, whose associated class is javaClass or a
     * supertype. Class names that do not load are skipped. A hit is cached under the concrete
     * class and later served from the cache without rescanning.
     */
    public SDKFinder getFinderForMatchingJavaClass(Class javaClass) {
        // return finder from the cache to gain time !

        // search in cache
        //////////////////
        SDKFinder cachedValue = finderForMatchingJavaClassCache.get(javaClass);
        if (cachedValue != null) {
            // Chack in cache first for optimization
            return cachedValue;
        }
        //////////////////


        Iterator iter = m_finders.iterator();
        
            
        while(iter.hasNext()) {
            SDKFinder finder = (SDKFinder)iter.next();
            if (finder.getAssociatedJavaClassName()!= null) {
                try {
                    Class finderClass = Class.forName(finder.getAssociatedJavaClassName(), false, m_classLoader);
                    if (finderClass.isAssignableFrom(javaClass)) {
                    	finderForMatchingJavaClassCache.put(javaClass,finder);
                        return finder;
                    }
                } catch (ClassNotFoundException e) {
                    // skip this one
                }
            }
        }

        return null;
    }

    public void registerIdWatching(String type, String id) {
        // Registered with every datasource; a failure on one is logged and does not stop the
        // others.
        log.debug("-registerIdWatching : type='"+type+"', ID='"+id+"'");
        for (SDKDatasource ds: datasources.values()) {
            try {
                ds.registerEventPublisher(type, id, getPluginEventPublisher());
            } catch (Exception ex) {
                log.warn("Unable to register monitor on SDK module '"+getModuleName()+ " type='"+type+"', id='"+id+"' reason : "+ex.getMessage());
            }
        }
    }
    
    public void unregisterIdWatching(String type, String id) {
        log.debug("-unregisterIdWatching : type='"+type+"', ID='"+id+"'");
        for (SDKDatasource ds: datasources.values()) {
            try {
                ds.unregisterEventPublisher(type, id, getPluginEventPublisher());
            } catch (Exception ex) {
                log.warn("Unable to unregister monitor on SDK module '"+getModuleName()+ " type='"+type+"', id='"+id+"' reason : "+ex.getMessage());
            }
        }
    }

    public void executePluginCommand(String sessionID, String cmd) throws PluginExecutionException {
        // Only the inventory root receives the command, and without one nothing happens.
        // PluginExecutionException reaches the caller unchanged, while any other exception is only
        // logged.
        log.debug("-executePluginCommand : cmd='"+cmd+"'");
        
        
        Vector<String> results = new Vector<String>();
        
        // send the command to the inventory finder
        if (inventoryFinder != null) {
            try {
                inventoryFinder.executePluginCommand(new SDKSession(sessionID), cmd);
            } catch (PluginExecutionException ex) {
                throw ex;
            } catch (Exception ex) {
                log.warn("Unable to execute Plug-in command '"+cmd+" on module '"+getModuleName()+"', reason : "+ex.getMessage());                
            }
        }
    }
    
    public void registerPluginLicenses(PluginLicense[] licenses) throws PluginLicenseException {
        // A null array is treated as empty. The first PluginLicenseException stops the loop, so
        // datasources not yet reached get no licences.
        if (licenses == null)
            licenses = new PluginLicense[0];
        log.debug("-registerPluginLicenses : count='"+licenses.length +"'");
    
        for (SDKDatasource ds: datasources.values()) {
            try {
                ds.installLicenses(licenses);
            } catch (PluginLicenseException ex) {
                throw ex;
            } catch (Exception ex) {
                log.error("Unable to install Plug-in license on module '"+getModuleName()+"', reason : "+ex.getMessage());
            }
        }
    }

    public void addDatasource(SDKDatasource datasource) throws AlreadyExistsException {
        // Names are unique and compared case-sensitively. A null name fails inside Hashtable with
        // a NullPointerException.
        if (datasources.get(datasource.getName()) != null)
            throw new AlreadyExistsException("datasource.name="+datasource.getName());

        datasources.put(datasource.getName(), datasource);
    }
    
    public SDKDatasource getDatasourceNamed(String name) {
        return datasources.get(name);
    }
    
    public SDKDatasource getUniqueDatasource() {
        // Returns the datasource only when exactly one is registered; with none or several it
        // returns null.
        if (datasources != null && datasources.size() ==1)
            return (SDKDatasource)datasources.values().toArray()[0];
        return null;
    }

    /**
     * Asks the inventory finder to invalidate all its objects
     * @param sessionID
     */
    public void invalidateAll(String sessionID) {
        log.debug("-invalidateAll");
        
        // Only the inventory root is asked. Without one nothing happens, and any failure is logged
        // rather than thrown.
        if (inventoryFinder != null) {
            try {
                inventoryFinder.invalidateAll(new SDKSession(sessionID));
            } catch (Exception ex) {
                log.warn("Unable to execute Plug-in 'invalidateAll' on module '"+getModuleName()+"', reason : "+ex.getMessage());                
            }
        }
        
    }
    
    public boolean isLoaded() {
    	return m_loaded;
    }

    public int getServerInstallationMode() {
        return serverInstallationMode;
    }

    public void setServerInstallationMode(int serverInstallationMode) {
        this.serverInstallationMode = serverInstallationMode;
    }
    
    public Vector<AbstractInstallationAction> getInstallationActions() {
        return installationActions;
    }
    
    public void addInstallationActions(AbstractInstallationAction installationAction) {
        this.installationActions.add(installationAction);
    }
    
    
    /**
     * Performs some action server side at installation
     * @return
     * @throws InstallationException
     */
    protected boolean performPluginServerInstallation(IVSOFactoryClient factory) throws InstallationException {
        // Actions run in insertion order, and the first one returning false stops the rest and
        // yields false. An empty list gives true, and an InstallationException reaches the caller.
        if (installationActions != null) {
            log.info("Performing server side installation for plug-in '"+getModuleName()+"'");
            for (AbstractInstallationAction action: installationActions) {
                log.debug("Performing server side installation action '"+getModuleName()+"' -> '"+action.getDisplayName()+"'");
                if (!action.performInstallation(getModuleName(),factory)) {
                    return false;
                }
            }
        }
        return true;
        
    }


    public boolean isUseInterfaceLookup() {
        return useInterfaceLookup;
    }

    public void setUseInterfaceLookup(boolean useInterfaceLookup) {
        this.useInterfaceLookup = useInterfaceLookup;
    }

    public String getFinderResultAttributeValue(Object scriptingJavaObject, String attributeName) throws SDKFinderException {
        // This method allows the use of java object for a FinderResult
        // A finder result can either be return as java object
        
        if (scriptingJavaObject == null)
            throw new SDKFinderException("null object");
        
        // Converts the object to a FinderResult with the finder matched by its runtime class, then
        // reads the attribute. It throws when the object is null or no finder matches.
        SDKFinder finder = getFinderForMatchingJavaClass(scriptingJavaObject.getClass());
        if (finder != null) {
            FinderResult result = finder.convertToResult(scriptingJavaObject);
            return result.get(attributeName);
        }
        throw new SDKFinderException("Unable to get attribute named '"+attributeName+"' in FinderResult perspective for object : "+scriptingJavaObject);
    }

    public WebviewComponentsLibrary getWebviewComponentLibrary() {
        return webviewComponentLibrary;
    }

    public void setWebviewComponentLibrary(WebviewComponentsLibrary webviewComponentLibrary) {
        // resolve the libraries name with module path
        try {
            // The library jar is resolved under the module's lib folder: jar name 'w.jar' becomes
            // the module URL plus '/lib/w.jar'. On a bad URL the error is logged and the library
            // is stored without its URL set.
            URL url = URLHelper.appendPath(m_moduleUrl, "/lib/"+webviewComponentLibrary.getJarName());
            webviewComponentLibrary.setJarUrl(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            this.log.error(e.getMessage(), e);
        }
        this.webviewComponentLibrary = webviewComponentLibrary;
    }

    public long getBuildNumber() {
        return m_buildNumber;
    }    
    
    public void setBuildNumber(long number) {
        m_buildNumber = number;
    }
    
    protected void registerCachedFinderForClass(Class clazz, SDKFinder finder) {
        // Seeds the lookup cache, so getFinderForMatchingJavaClass returns this finder for clazz
        // without scanning the finders.
        this.finderForMatchingJavaClassCache.put(clazz,finder);
    }

    public void addWatcher(PluginWatcher watcher) {
        log.debug("-addWatcher : watcher='"+watcher+"'");
        // Added to every datasource; a failure on one is logged and the others still receive the
        // watcher.
        for (SDKDatasource ds: datasources.values()) {
            try {
                ds.addWatcher(watcher);
            } catch (Exception ex) {
                log.warn("Unable to add watcher on SDK module '"+getModuleName()+ "' - reason : "+ex.getMessage());
            }
        }
    }

    public void removeWatcher(String watcherId) {
        log.debug("-removeWatcher : watcherId='"+watcherId+"'");
        // Removed from every datasource by ID; a failure on one is logged and the others are still
        // processed.
        for (SDKDatasource ds: datasources.values()) {
            try {
                ds.removeWatcher(watcherId);
            } catch (Exception ex) {
                log.warn("Unable to remove watcher '"+watcherId+"' on SDK module '"+getModuleName()+ "' - reason : "+ex.getMessage());
            }
        }
    }
}
