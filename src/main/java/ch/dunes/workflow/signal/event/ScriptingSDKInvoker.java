package ch.dunes.workflow.signal.event;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.jboss.logging.Logger;

/**
 * The ScriptingSDKInvoker class makes possible the invocation of the
 * addWatcher and removeWatcher methods in the ScriptingSDK without
 * having any compilation time dependencies with the ScriptingSDK class.
 * This is accomplished by tricking the ScriptingSDK class loader (e.g.,
 * method signature is NOT passed as class reference, but as a string !).
 * 
 */
public class ScriptingSDKInvoker
{
	private static final String   OBJECTNAME       = "dunes:name=ScriptingSDK";

	private final Logger          log              = Logger.getLogger(getClass().getName());
	private final MBeanServer     mbeanServer;


	
	// ------------------------------------------------------------------------

	public ScriptingSDKInvoker()
	{
		// Uses the first MBean server registered in this JVM. With none, next() throws
		// NoSuchElementException and the constructor fails.
		mbeanServer = MBeanServerFactory.findMBeanServer(null).iterator().next();
	}
	
	// ------------------------------------------------------------------------

	public void addWatcher(Object watcher)
	{
		try
		{
			ObjectName objName = new ObjectName(OBJECTNAME);
			// Must name the operation's parameter type exactly; a mismatch fails the invoke and is
			// only logged.
			String[]   sign    = new String[] { "ch.dunes.vso.sdk.api.PluginWatcher" };
			Object[]   params  = new Object[] { watcher };

			// Any failure is logged and swallowed, so callers are never told whether registration
			// happened.
			mbeanServer.invoke(objName, "addWatcher", params, sign);
		}
		catch (MBeanException ex)
		{
			ex.getTargetException();

			// MBeanException wraps an exception thrown by the operation itself; other JMX failures
			// fall to the next catch.
			log.warn("Unable to invoke method 'addWatcher' (Reason: " + ex.getMessage() + ")");
			log.debug("Unable to invoke method 'addWatcher'", ex);
		}
		catch (Exception ex)
		{
			log.warn("(Unexpected) Unable to invoke method 'addWatcher' (Reason: " + ex.getMessage() + ")");
			log.debug("(Unexpected) Unable to invoke method 'addWatcher'", ex);
		}
	}


	public void removeWatcher(Object watcher)
	{
		try
		{
			ObjectName objName = new ObjectName(OBJECTNAME);
			String[]   sign    = new String[] { "ch.dunes.vso.sdk.api.PluginWatcher" };
			Object[]   params  = new Object[] { watcher };

			// Same contract as addWatcher: errors are logged, never thrown.
			mbeanServer.invoke(objName, "removeWatcher", params, sign);
		}
		catch (MBeanException ex)
		{
			ex.getTargetException();

			log.warn("Unable to invoke method 'removeWatcher' (Reason: " + ex.getMessage() + ")");
			log.debug("Unable to invoke method 'removeWatcher'", ex);
		}
		catch (Exception ex)
		{
			log.warn("(Unexpected) Unable to invoke method 'removeWatcher' (Reason: " + ex.getMessage() + ")");
			log.debug("(Unexpected) Unable to invoke method 'removeWatcher'", ex);
		}

	}
}
