/*
 * Holds one plug-in datasource: it builds the plug-in adaptor from a class name and its module's
 * class loader, and keeps one invoker per SDK session id. With the module-and-name constructor,
 * initializeDatasource must run before sessions are created, because the session and forwarding
 * methods dereference the adaptor field. createSDKSession chooses credentials from the anonymous
 * login mode, asks the adaptor for a plug-in factory, and stores an invoker wrapping either that
 * factory or the failure. destroySDKSession uninstalls the factory and drops the entry. The
 * remaining members forward to the adaptor or hold settings such as invoker mode, concurrency flag
 * and timeouts.
 */
package ch.dunes.vso.sdk;

import ch.dunes.util.InternalUserToken;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.IPluginPublisher;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginLicenseException;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.vso.sdk.mbean.ScriptingSDKPluginPublisher;
import ch.dunes.vso.sdk.xml.AlreadyExistsException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.security.auth.login.LoginException;

import org.jboss.logging.Logger;
import org.jboss.mx.util.MBeanServerLocator;

/**
 * Datasource information and invoker.
 *
 */
public class SDKDatasource {
	
	protected static Logger log = Logger.getLogger(SDKDatasource.class); 

	private String name;
	private String adaptorClassName;
	private SDKModuleDescription m_module;
	private IPluginAdaptor adaptor;
	/**
	 * Invokers keyed by session id. Create and destroy both lock this table, so the duplicate
	 * check and the insert act as one step.
	 */
	private Hashtable<String, SDKDatasourceInvoker> sessions = new Hashtable<String, SDKDatasourceInvoker>();
	private boolean allowsConcurrentCall = true;
	
    /**
     * The invoker modes
     *
     */
    public static enum InvokerMode {
        /**
         * DIRECT makes createSDKSession pass true as the invoker's direct flag, and TIMEOUT passes
         * false. toString yields the lower-case value, which is what the log shows.
         */
        DIRECT("direct"), TIMEOUT("timeout");
        
        private String value;
        
        private InvokerMode(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public String toString() {
            return getValue();
        }
        
        public boolean isDirectInvoker() {
        	return (this == DIRECT);
        }
    }
    
	private InvokerMode invokerMode = InvokerMode.DIRECT;
	
    /**
     * Set the way this datasource is logging in the SDK
     * (one of the ANONYMOUS_MODE_* values).
     */
	private int anonymousLoginMode = 0;
	
	/**
	 * Never use anonymous login..
	 */
	public static final int ANONYMOUS_MODE_NEVER = 0;

	/**
	 * Use anonymous login to the plug-in for internal sessions.
	 */
	public static final int ANONYMOUS_MODE_INTERNAL = 1;

	/**
	 * Always use anonymous login to current SDK.
	 */
	public static final int ANONYMOUS_MODE_ALWAYS = 2;

	public SDKDatasource(SDKModuleDescription module, String name)
	{
		this.m_module = module;
		this.name = name;
	}

	/**
	 * Wraps an adaptor that already exists; name and module stay null, and initializeDatasource
	 * then does nothing.
	 */
	public SDKDatasource(IPluginAdaptor adaptor)
	{
		this.adaptor = adaptor;
	}

	public String getName()
	{
		return this.name;
	}
	
	public IPluginAdaptor getPluginAdaptor() {
		return adaptor;
	}

	public void installLicenses(PluginLicense[] licenses) throws PluginLicenseException 
	{
		adaptor.installLicenses(licenses);
	}
	

	public void unregisterEventPublisher(String type, String id, SDKModuleEventPublisher pluginEventPublisher) {
		adaptor.unregisterEventPublisher(type, id, pluginEventPublisher);
	}

	public void registerEventPublisher(String type, String id, SDKModuleEventPublisher pluginEventPublisher) {
		adaptor.registerEventPublisher(type, id, pluginEventPublisher);
	}
	
	public void setAdaptorClassName(String name)
	{
		this.adaptorClassName = name;
	}

	/**
	 * Once an adaptor is set, this does nothing. Otherwise it loads adaptorClassName through the
	 * module class loader, so setAdaptorClassName must be called first. It prefers a public
	 * constructor taking a ClassLoader and falls back to the no-argument one. Either way the
	 * module name becomes the plug-in name.
	 */
	public void initializeDatasource() throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException 
	{
		if (this.adaptor == null)
		{
			// class name loading..
			Class clazz = Class.forName(adaptorClassName, true, m_module.getClassLoader());
			Constructor constructor;
			
			try {
				constructor = clazz.getConstructor(ClassLoader.class);
			}
			catch(Exception ex)
			{
				constructor = null;
			}
			if (constructor != null)
			{
				adaptor = (IPluginAdaptor) constructor.newInstance(m_module.getClassLoader());
				adaptor.setPluginName(m_module.getModuleName());			
			}
			else
			{
				adaptor = (IPluginAdaptor) clazz.newInstance();
				adaptor.setPluginName(m_module.getModuleName());			
			}
			// The plug-in publisher is only set when running inside a JMX server;
			// a LinkageError means the adaptor was built against an incompatible API.
			try {
				
				boolean runInJMX = false;
				try {
					// Any failure while locating an MBean server is treated as running outside
					// JMX.
					runInJMX = (MBeanServerLocator.locate()!=null);
				}
				catch(Exception ex)
				{
					runInJMX = false;
				}
				
				if (runInJMX)
				{
					IPluginPublisher pluginPublisher = new ScriptingSDKPluginPublisher(m_module.getModuleName());
					adaptor.setPluginPublisher(pluginPublisher);
				}
				else
				{
					log.info("Plug-in running outside a JMX server, This should only occure during integration tests");
				}
			}
			catch(LinkageError e)
			{
				// The LinkageError is logged and not rethrown, so the adaptor stays set without a
				// publisher.
				log.error("Invalid IPluginAdaptor version for plug-in '"+m_module.getModuleName()+"'");
			}
		}
	}
	
	/**
	 * Each handled outcome stores an invoker, so a session whose login failed still holds its id.
	 * A second call with that id throws AlreadyExistsException until destroySDKSession removes it.
	 * SecurityException, LoginException and PluginLicenseException are captured in the invoker
	 * rather than thrown.
	 */
	public void createSDKSession(SDKSession session, UserToken token, IPluginNotificationHandler handler) throws AlreadyExistsException
	{
		synchronized(sessions)
		{
			if (sessions.get(session.getId())!=null)
			{
				throw new AlreadyExistsException("Session already exists");
			}
			SDKDatasourceInvoker invoker = null;
			try 
			{
				String uname = token.getUserName();
				String password = new String(token.getPassword());
				// Mode always clears name and password for every token. Mode internal clears them
				// only for an InternalUserToken. Mode never with an InternalUserToken builds an
				// error invoker and skips the adaptor. An ordinary token logs in with its own
				// credentials in every mode except always.
				if (anonymousLoginMode == ANONYMOUS_MODE_ALWAYS)
				{
					uname = null;
					password = null;
				}
				if (token instanceof InternalUserToken)
				{
					if (anonymousLoginMode == ANONYMOUS_MODE_INTERNAL)
					{
						uname = null;
						password = null;
					}
					else
					if (anonymousLoginMode != ANONYMOUS_MODE_ALWAYS)
					{
						log.debug("Internal session not allowed for this plug-in, anonymous-login-mode is set to 'never' [[NO SESSION CREATED]]");
						invoker = new SDKDatasourceInvoker(this, session, null, "Internal session not allowed");
					}
				}
				if (invoker==null)
				{
					IPluginFactory factory = adaptor.createPluginFactory(session.getId(), uname, password, handler);
					// A null factory becomes an invoker holding an IllegalStateException instead
					// of a thrown error.
					if (factory!=null)
					{
						invoker = new SDKDatasourceInvoker(this, session, factory, this.invokerMode.isDirectInvoker());
					}
					else
					{
						Exception e = new IllegalStateException("Unable to create factory");
						invoker = new SDKDatasourceInvoker(this, session, e, "Creation exception");
					}
				}
			} 
			catch(SecurityException e) {
				invoker = new SDKDatasourceInvoker(this, session, e, "Security Exception");
			}
			catch (LoginException e) {
				invoker = new SDKDatasourceInvoker(this, session, e, "Unable to login : "+token.getUserName());
			} 
			catch (PluginLicenseException e) {
				invoker = new SDKDatasourceInvoker(this, session, e, "Bad or missing module license !");
			}
			if (invoker!=null)
			{
				sessions.put(session.getId(), invoker);
			}
		}
	}
	
	public void destroySDKSession(SDKSession session)
	{
		synchronized(sessions)
		{
			SDKDatasourceInvoker invoker = sessions.get(session.getId());
			if (invoker!=null)
			{
				// Only an invoker that reports a factory has one to uninstall from the adaptor
				// before its entry is removed.
				if (invoker.getPluginFactory()!=null)
				{
					adaptor.uninstallPluginFactory(invoker.getPluginFactory());
				}
				sessions.remove(session.getId());
			}
			else
			{
				log.warn("Trying to remove an SDK session that does not exist");
			}
		}
	}


	public SDKDatasourceInvoker getDatasourceInvoker(SDKSession session)
	{
		// Hashtable methods synchronize on the table itself, the same monitor create and destroy
		// lock; null means no session has that id.
		return sessions.get(session.getId());
	}

	public boolean isAllowsConcurrentCall() {
		return allowsConcurrentCall;
	}

	public void setAllowsConcurrentCall(boolean allowsConcurrentCall) {
		this.allowsConcurrentCall = allowsConcurrentCall;
	}
	
	/* Plug-in method time out value */
	
	// fields
	
	private long fetchRelationTimeout = 30000; // 30 sec.
	/**
	 * Timeouts are in milliseconds, as the 30000 = 30 sec note shows; this class only stores and
	 * returns them.
	 */
	private long findAllTimeout = 60000; // 60 sec.
	private long findTimeout = 60000; // 60 sec.
	private long hasChildrenInRelationTimeout = 2000; // 2 sec
	private long executePluginCommandTimeout = 30000; // 30 sec.
	
	// getters and setters
	public long getFetchRelationTimeout() {
		return fetchRelationTimeout;
	}

	public void setFetchRelationTimeout(long fetchRelationTimeout) {
		this.fetchRelationTimeout = fetchRelationTimeout;
	}

	public long getFindAllTimeout() {
		return findAllTimeout;
	}

	public void setFindAllTimeout(long findAllTimeout) {
		this.findAllTimeout = findAllTimeout;
	}

	public long getFindTimeout() {
		return findTimeout;
	}

	public void setFindTimeout(long findTimeout) {
		this.findTimeout = findTimeout;
	}

	public long getHasChildrenInRelationTimeout() {
		return hasChildrenInRelationTimeout;
	}

	public void setHasChildrenInRelationTimeout(long hasChildrenInRelationTimeout) {
		this.hasChildrenInRelationTimeout = hasChildrenInRelationTimeout;
	}

	public long getExecutePluginCommandTimeout() {
		return executePluginCommandTimeout;
	}

	public void setExecutePluginCommandTimeout(long executePluginCommandTimeout) {
		this.executePluginCommandTimeout = executePluginCommandTimeout;
	}
	
	
    /**
     * Get the current invoker mode.
     * <br>
     * By default "direct" is used.
     * @return current invoker mode
     */
    public InvokerMode getInvokerMode() {
        return invokerMode;
    }
    
    /**
     * The new mode affects only sessions created afterwards, because createSDKSession reads it
     * when building each invoker.
     */
    public void setInvokerMode(InvokerMode invokerMode) {
    	this.invokerMode = invokerMode;
    	log.info("setInvokerMode() -> Datasource '"+name+"' in module '"+this.m_module.getModuleName()+"' set to '"+invokerMode+"'");
    }

    /**
     * Case-insensitive: "always" gives ANONYMOUS_MODE_ALWAYS and "internal" gives
     * ANONYMOUS_MODE_INTERNAL. Anything else, null included, gives ANONYMOUS_MODE_NEVER.
     */
    public void setAnonymousLoginMode(String anonymousLogin) {
    	if ("always".equalsIgnoreCase(anonymousLogin))
    	{
    		this.anonymousLoginMode = ANONYMOUS_MODE_ALWAYS;
    		log.debug("Plugin datasource '"+this.name+"' in module '"+this.m_module.getModuleName()+"' ALWAYS use anonymous login");
    	}
    	else
    	if ("internal".equalsIgnoreCase(anonymousLogin))
    	{
    		log.debug("Plugin datasource '"+this.name+"' in module '"+this.m_module.getModuleName()+"' use anonymous login for internal use");
    		this.anonymousLoginMode = ANONYMOUS_MODE_INTERNAL;
    	}
    	else
    	{
    		// all other values than already defined.
    		this.anonymousLoginMode = ANONYMOUS_MODE_NEVER;
    	}
	}

	public void addWatcher(PluginWatcher watcher) {
		adaptor.addWatcher(watcher);		
	}

	public void removeWatcher(String watcherId) {
		adaptor.removeWatcher(watcherId);		
	}

}
