package ch.dunes.scripting.handler.mbean;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.client.VSOFactoryWebClient;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.scripting.server.util.DunesActionCall_ognlServer;
import ch.dunes.stats.CallCollectorCenter;
import ch.dunes.stats.CallCollectorItem;
import ch.dunes.stats.CallTracer;
import ch.dunes.stats.ICallCollector;
import ch.dunes.util.UserToken;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.naming.NamingException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.management.ManagementService;

import org.apache.log4j.Logger;
import org.jboss.system.ServiceMBeanSupport;

/**
 * Handles the ScriptLauncher mbean and executes any unit of script as an ScriptUnit.
 */

public class ScriptLauncher
extends ServiceMBeanSupport 
implements ScriptLauncherMBean
{		
	public static final String SCRIPTLAUNCHER_CACHE_NAME_CONTEXTS = "scriptlauncher-contexts";
	
	private CacheManager cacheManager;

	private final static CallTracer tracer = new CallTracer("ScriptLauncher");
	/**
	 * Toggled by the registered collector; while it is false, markBegin hands out NullWatcher and
	 * no statistics are recorded.
	 */
	private static volatile boolean collecting = false;

	private static final CallTracer.CallWatcher markBegin(String methodName) {
		if( collecting )
			return tracer.begin(methodName);
		else return CallTracer.NullWatcher;
	}

	private static ICallCollector _collector = new ICallCollector() {

		public void beginCollection() {
			tracer.clear();
			collecting = true;		
		}

		public void dumpToLogger(Logger log4jLogger) {
			tracer.dumpStatistics(getCollectorName(),log4jLogger);		
		}

		public void endCollection() {
			collecting = false;	
		}

		public String getCollectorName() {
			return "ScriptLauncher.java";
		}

		public Collection<CallCollectorItem> getCollectedItems() {
			return tracer.getCollectedItems(this.getCollectorName());
		}

	};
	
	static {
		// Registered once, when the class loads, so every instance shares one tracer and one
		// collector.
		CallCollectorCenter.getSharedCenter().registerCallCollector(_collector);
	}


	public ScriptLauncher()
	{
		// init the cache. Any issue is logged as fatal
		try {
			String jbossPath = System.getProperty("jboss.server.home.dir");
			if (jbossPath == null || jbossPath.equals("")) {
				// With no server home, the config path becomes
				// ".//conf/caches/scriptlauncher-cache.xml" relative to the working directory.
				jbossPath = "./";
			}

			try {
				cacheManager = new CacheManager(jbossPath+"/conf/caches/scriptlauncher-cache.xml");
			} catch (CacheException e) {
				// A missing file and any other cache error both fall back to the same defaults: 20
				// entries, 600 s idle and live, LRU, no disk overflow.
				if (e.getCause() instanceof FileNotFoundException) {
					log.info("Unable to load ScriptLauncher cache config file '"+e.getCause().getMessage()+"': setting the default values programmatically");
				} else {
					log.info("Unable to initialize ScriptLauncher cache from a config file : setting the default values programmatically");
				}
				
				CacheConfiguration defaultCacheConfig = new CacheConfiguration();
			    defaultCacheConfig.setMaxElementsInMemory(20);
			    defaultCacheConfig.setEternal(false);
			    // in seconds
			    defaultCacheConfig.setTimeToIdleSeconds(600);
			    defaultCacheConfig.setTimeToLiveSeconds(600);
			    defaultCacheConfig.setMemoryStoreEvictionPolicy("LRU");
			    defaultCacheConfig.setOverflowToDisk(false);
			    Configuration config = new Configuration();
			    config.setDefaultCacheConfiguration(defaultCacheConfig);
				cacheManager = new CacheManager(config);
			}
		    
			// The contexts cache may be absent from a config file and is always absent from the
			// defaults; addCache builds it from the default cache configuration.
			if (cacheManager.getCache(SCRIPTLAUNCHER_CACHE_NAME_CONTEXTS) == null) {
				cacheManager.addCache(SCRIPTLAUNCHER_CACHE_NAME_CONTEXTS);
			}
			
			//Register MBeans for active Ehcaches.
			try {
				// Uses the first MBean server found; if there is none, next() throws and only the
				// statistics registration is skipped.
				MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).iterator().next();
				ManagementService.registerMBeans(cacheManager, mBeanServer,
						true, true, true, true);
			} catch (Exception e) {
				log.debug("ScriptLauncher() --> Unable to register ehcache 'statistics' MBean");
			}
		} catch (Exception e) {
			// The constructor never throws; a cache set-up failure is only logged.
			log.fatal("Unable to initialize ScriptLauncher cache", e);
		}

	}

	/**
	 * Caches for the UserContext
	 */
	public Cache getContextCache() {
		return cacheManager.getCache(SCRIPTLAUNCHER_CACHE_NAME_CONTEXTS);
	}

	protected void startService() throws Exception
	{
		super.startService();

		//specific init code
		
		// ch.dunes.scripting.ognl-action-call
		if( System.getProperty("ch.dunes.scripting.ognl-action-call.class") == null ) {
			// Only set when unset, so a value given on the command line takes precedence.
			System.setProperty("ch.dunes.scripting.ognl-action-call.class", DunesActionCall_ognlServer.class.getName());
			log.debug("Setting ch.dunes.scripting.ognl-action-call.class="+System.getProperty("ch.dunes.scripting.ognl-action-call.class"));
		}
	}

	protected void destroyService() throws Exception
	{
		// shutting down the cache manager also unregisters its management beans
		if (cacheManager != null) {
			cacheManager.shutdown();
		}
		super.destroyService();
	}


	/**
	 * Implements the executeScript() method from the ScriptLauncherMBean interface.
	 * Gets or creates the owner's ScriptUnitContext from the cache, creates a new ScriptUnit
	 * and then launches the method 'executeSynchronousUnit'.
	 * Throws a DunesMBeanException if the script ends with an error, is interrupted
	 * or if the context cannot be created.
	 * 
	 * @param owner the UserToken of the caller, needed to get or create its linked context
	 * @param script the script content to be executed
	 * @param args the array of the script parameters
	 * @param desiredValues the array of the name of the expected output(s) of the script
	 * @throws DunesMBeanException 
	 * @return The output(s) of the script or raises an exception.
	 */
	public ScriptProperty[] executeScript(UserToken owner, String script, ScriptProperty[] args, String[] desiredValues) throws DunesMBeanException
	{
		//marking the operation for stats
		CallTracer.CallWatcher watcher = ScriptLauncher.markBegin("Script content");
		//marking the operation for log tracing
		org.jboss.logging.Logger.getLogger("Execution").debug("Start executing script content (ScriptLauncher)");
		
		ScriptUnit unit;
		Element cacheElement = null;
		
		try {

			//getting or creating this owner's ScriptUnitContext
			cacheElement = getOrCreateContext(owner);
			ScriptUnitContext context = (ScriptUnitContext) cacheElement.getObjectValue();
			
			//creating the ScriptUnit
			unit = new ScriptUnit(owner, script, args, desiredValues);
			
			//executing the script with a call to the context
			context.executeSynchronousUnit(unit);

			// A script error becomes an exception carrying the unit's message; the owner's context
			// stays cached.
			if (unit.hasError()) {
				// raising an exception
				throw new DunesMBeanException(unit.getErrorMessage());
			}

			// returning the result
			return unit.getOutputs();

		} catch (NamingException nex) {
			// After a naming failure or an interruption the owner's context is evicted, so the
			// next call builds a fresh one. Null means the lookup itself failed and there is
			// nothing to evict.
			if (cacheElement != null) {
				getContextCache().remove(cacheElement.getObjectKey());
			}
			throw new DunesMBeanException("Internal error");
		} catch (InterruptedException iex) {
			if (cacheElement != null) {
				getContextCache().remove(cacheElement.getObjectKey());
			}
			throw new DunesMBeanException("Execution interrupted");
		} finally {
			//marking the end of the operation for stats
			watcher.end();
			
			//marking the end of the operation for log tracing
			org.jboss.logging.Logger.getLogger("Execution").debug("End   excecuting script content (ScriptLauncher)");
		}
	}
	// executeScript method



	/**
	 * Implements the executeFunction() method from the ScriptLauncherMBean interface.
	 * Gets or creates the owner's ScriptUnitContext from the cache, creates a new ScriptUnit
	 * and then launches the method 'executeSynchronousUnit'.
	 * Throws a DunesMBeanException if the script ends with an error, is interrupted
	 * or if the context cannot be created.
	 * 
	 * @param owner the UserToken of the caller, needed to get or create its linked context
	 * @param script the script content to be executed
	 * @param args the array of the script parameters
	 * @param desiredValues the array of the name of the expected output(s) of the script
	 * @param functionName the name of the templateElement (action or resource) inside the script
	 * @param actionFullName the path and name of the action to be executed, for marking in the logger
	 * @param scriptModuleId if not null, set as the identifier of the context
	 * @throws DunesMBeanException 
	 * @return The output(s) of the script or raises an exception.
	 */
	public ScriptProperty[] executeFunction(UserToken owner, String script, ScriptProperty[] args, String[] desiredValues, String functionName, String actionFullName, String scriptModuleId) throws DunesMBeanException
	{
		//marking the operation for stats
		CallTracer.CallWatcher watcher = ScriptLauncher.markBegin(actionFullName);

		//marking the operation for log tracing
		org.jboss.logging.Logger.getLogger("Execution").debug("Start action (ScriptLauncher) '" + actionFullName + "'");

		ScriptUnit unit;
		Element cacheElement = null;

		try {
			//getting or creating this owner's ScriptUnitContext
			cacheElement = getOrCreateContext(owner);
			ScriptUnitContext context = (ScriptUnitContext) cacheElement.getObjectValue();

			// The identifier is set on the cached context that this user's later calls share.
			if (scriptModuleId != null) {
				context.setIdentifier(scriptModuleId);
			}
			
			//creating the ScriptUnit
			unit = new ScriptUnit(owner, script, args, desiredValues, functionName, actionFullName);
			
			//executing the script with a call to the context
			context.executeSynchronousUnit(unit);

			// returning the result
			if (unit.hasError()) {
				throw new DunesMBeanException(unit.getErrorMessage());
			}
			return unit.getOutputs();

		} catch (NamingException nex) {
			if (cacheElement != null) {
				getContextCache().remove(cacheElement.getObjectKey());
			}
			throw new DunesMBeanException("Internal error");
		} catch (InterruptedException iex) {
			if (cacheElement != null) {
				getContextCache().remove(cacheElement.getObjectKey());
			}
			throw new DunesMBeanException("Execution interrupted");
		} finally {
			//marking the end of the operation for stats
			watcher.end();

			//marking the end of the operation for log tracing
			org.jboss.logging.Logger.getLogger("Execution").debug("End   action (ScriptLauncher) '" + actionFullName + "'");
		}
	}
	// executeFunction

	/**
	 * Same as above but with a new context built on a factory created by a "VSO" client
	 * @param factory
	 * @param owner
	 * @param script
	 * @param args
	 * @param desiredValues
	 * @param functionName
	 * @param actionFullName
	 * @return the output(s) of the script
	 * @throws DunesMBeanException
	 */
	public ScriptProperty[] executeFunction(VSOFactoryWebClient factory, UserToken owner, String script, ScriptProperty[] args, String[] desiredValues, String functionName, String actionFullName) throws DunesMBeanException
	{
		//marking the operation for stats
		CallTracer.CallWatcher watcher = ScriptLauncher.markBegin(actionFullName);

		//marking the operation for log tracing
		org.jboss.logging.Logger.getLogger("Execution").debug("Start action (ScriptLauncher) '" + actionFullName + "'");

		//creating a new and simple ScriptUnitContext
		ScriptUnitContext context = new ScriptUnitContext(owner, script, factory);
		// This context is built per call and never cached, so nothing is evicted on failure.
		context.setIdentifier(functionName);
		//creating the related ScriptUnit
		ScriptUnit unit = new ScriptUnit(owner, script, args, desiredValues, functionName, actionFullName);

		try {
			//executing the script with a call to the context
			context.executeSynchronousUnit(unit);

			//returning the result
			if( unit.hasError() ) {
				throw new DunesMBeanException(unit.getErrorMessage());
			}

			return unit.getOutputs();

		} catch (InterruptedException iex) {
			throw new DunesMBeanException("Execution interrupted");
		} catch (NamingException nex) {
			throw new DunesMBeanException("Internal error");
		} finally {
			//marking the end of the operation for stats
			watcher.end();

			//marking the end of the operation for log tracing
			org.jboss.logging.Logger.getLogger("Execution").debug("End   action (ScriptLauncher) '" + actionFullName + "'");
		}

	}

	/**
	 * Get or create the cache element for the given user
	 * 
	 * @param userToken
	 * @return the cache element holding the user's ScriptUnitContext
	 */
	private Element getOrCreateContext(UserToken userToken) throws DunesMBeanException, NamingException {
		Cache contextCache = getContextCache();
		
		// Locking the cache keeps two concurrent calls for the same user from each creating and
		// caching a context.
		synchronized (contextCache) {
			// Keys are matched with sameUser rather than equals, so different tokens of the same
			// user share one context. Expired entries are not returned.
			List<UserToken> keys = contextCache.getKeysWithExpiryCheck();
			Iterator<UserToken> iterator = keys.iterator();
			while (iterator.hasNext()) {
				UserToken key = iterator.next();
				if (key.sameUser(userToken)) {
					return contextCache.get(key);
				}
			}
			ScriptUnitContext context = new ScriptUnitContext(getServer(), userToken, userToken.getUserName());
			// The context is started before it is cached; if starting throws, nothing is put.
			context.startContext();
			Element cacheElement = new Element(userToken, context);
			contextCache.put(cacheElement);
			
			return cacheElement;
		}
		
	}
}
