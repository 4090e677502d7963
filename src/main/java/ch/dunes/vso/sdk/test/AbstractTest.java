/*
 * JUnit base class for the plugin tests. setUp builds and loads a ModulesFactory from a plugin
 * folder with console-printing publishers. It then connects a test factory client, loads the
 * scripting mappers and opens an SDK session. tearDown closes that session and unloads the
 * factory. Subclasses run JavaScript from strings or class-path resources in a Rhino scope whose
 * root exposes the factory client and a "System" logging object. Helpers print finder results as
 * an indented tree.
 */
package ch.dunes.vso.sdk.test;

import ch.dunes.jms.LocalPublisher;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.test.TestVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.scripting.jsmodel.IScriptingRoot;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.IPluginNotificationHandlerInternal;
import ch.dunes.vso.sdk.ModulesFactory;
import ch.dunes.vso.sdk.api.ErrorLevel;
import ch.dunes.vso.sdk.api.IPluginEventPublisher;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.Message;

import junit.framework.TestCase;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 
 * The objective of this class is to define common methods used by
 * all tests. This objects have the responsity to create a modulesfactory
 * , to load js script from class loader.
 *
 */
public abstract class AbstractTest extends TestCase
{
	/** Default VSO Plugin Folder for tests */ 
	private static final String PLUGN_PATH = "/Users/jdoe/plugins/";
	/** Instance of the Modules Factory (per test) */
	ModulesFactory moduleFactory ;
	/** Factory Client */
	IVSOFactoryClient factory ;
	
	/**
	 * Get the instance of the Modules Factory managing pugins
	 * @return Instance of the Modules Factory
	 */
	public ModulesFactory getModulesFactory()
	{
		return moduleFactory ;
	}
	
	/**
	 * Gets the test user session credential 
	 * @return User credential
	 */
	public UserToken getUserToken()
	{
		// The same fixed credentials are used both to connect the factory client and to create the
		// SDK session.
		return new UserToken("tester@test.example", "PASSWORD_PLACEHOLDER".toCharArray()) ; 
	}
	
	/**
	 * Gets the Test Session ID.
	 * @return Session ID used for testing
	 */
	protected String getSessionID()
	{
		// One constant session id ties together the client, the session created in setUp and the
		// session destroyed in tearDown.
		return "sdk-session-test-01" ;
	}
	
	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		// Sets the server home directory property before the modules factory is built and loaded.
		System.setProperty("jboss.server.home.dir", "C:\\temp") ;
		
		// The system property overrides the built-in plugin folder; the default is used only when
		// the property is absent.
		String pluginFolder = System.getProperty("ch.dunes.vso.plugin.path");		
		if (pluginFolder == null)
			pluginFolder = PLUGN_PATH ;	
		// The factory gets two publishers that only print what they receive, so messages, triggers
		// and gauges go to standard output.
		moduleFactory = new ModulesFactory(pluginFolder, new Publisher(), new EventPublisher()) ;
		moduleFactory.load() ;
		// The client is created with the same session id used for the SDK session below.
		factory = new TestVSOFactoryClient(getSessionID()) ;
		factory.connect(null, getUserToken()) ;
		// Create session after load
		Definitions.getSharedDefinition().loadMappers() ;
		// The session is created only after the modules are loaded and the mappers are registered.
		moduleFactory.createSDKSession(getSessionID(), getUserToken()) ;	
	}
	
	/**
	 * Called by JUnit framework at the end of the test.
	 * <p>
	 * This method destroys the session 
	 * </p>
	 */
	@Override
	protected void tearDown() throws Exception
	{
		// Closes the session before unloading the modules, reversing the order used in setUp.
		moduleFactory.destroySDKSession(getSessionID()) ;
		moduleFactory.unload() ;
		super.tearDown();
	}
	
	/**
	 * <p> 
	 * Initialise the scripting scope and evaluate the scripting code.
	 *
	 * @param js The Javascript code to be executed
	 * @param source Name of the piece of source code
	 * @exception Any type of error
	 */
	protected void evaluateScript(String js, String source) throws Exception
	{		
		long begin = System.currentTimeMillis() ;
		
		// Enter and exit are paired in this method around the whole evaluation.
		Context cx = Context.enter() ;
		try
		{
		// Global scope
		Scriptable scope = cx.initStandardObjects(new RootScriptingObject()) ;
		Definitions.defineModelInScope(scope) ;
		
		// Print the available types
		try
		{
			// Listing the types is only diagnostic; any exception is printed and evaluation
			// continues.
			String[] availables = moduleFactory.getAvailableTypes() ;
			for (int i=0;i<availables.length;i++)
			{
				String type = availables[i] ;
				System.out.print(type+",");
			}
			System.out.println("") ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
		}
		// Logging object
		LogObject log = new LogObject(scope) ;
		// Scripts see the logging object under the name "System", so System.log and System.error
		// print to the console.
		ScriptableObject.putProperty(scope, "System", log) ; 
		
		// Init time covers scope setup and type listing; exec time covers only evaluateString.
		long begin2 = System.currentTimeMillis() ;
		
		cx.evaluateString(scope, js, source, 0, null) ;	
		// finished !
		long end = System.currentTimeMillis() ;
		System.out.println("Init time : " + (begin2 - begin) + "ms") ; 			
		System.out.println("Exec time : " + (end - begin2) + "ms") ; 			
		System.out.println("TOTAL time : " + (end - begin) + "ms") ; 			
		}
		finally
		{
			Context.exit() ;
		}
	}
	
	/**
	 * <p> 
	 * Evaluate the scripting code located into this package with the
	 * name passed in argument to this method.
	 * </p>
	 * @param filename Name of the resource file
	 * @param source Source name used for this evaluation.
	 * @exception Any type of error
	 */
	protected void evaluateScriptResource(String filename, String source) throws Exception
	{
		// The name is resolved relative to the concrete test class's package, so each subclass
		// finds resources next to itself.
		InputStream input = getClass().getResourceAsStream(filename) ;
		StringWriter writer = new StringWriter() ;
		// The stream is read one byte at a time, and each byte is written as one char, so every
		// byte becomes one character.
		int c = input.read() ;
		while (c != -1)
		{
			writer.write(c) ;
			c = input.read() ;
		}
		input.close() ;
		
		// Test !
		evaluateScript(writer.getBuffer().toString(), source) ;
	}
	
	/**
	 * Display the properties of a finder result
	 * @param ident Ident level
	 * @param frs Finder result to display
	 */
	protected void displayFinderResult(int ident, FinderResult frs)
	{
		// A null result prints "Finder Result : null" instead of its fields.
		if (frs != null)
		{
			this.displayLine(ident,"Finder Result : "+frs.getId()) ;
			this.displayLine(ident,"Type : "+frs.getType()) ;
			Properties prop = frs.getProperties() ;
			// Properties enumerate in hash order, so the key order printed is not fixed.
			Enumeration en = prop.keys() ;
			while (en.hasMoreElements())
			{
				String key = (String) en.nextElement() ;
				String value = prop.getProperty(key) ;
				this.displayLine(ident,"  " + key + "==" + value) ;
			}
		}
		else
			this.displayLine(ident,"Finder Result : null") ;
	}
	
	protected void displayLine(int ident, String line)
	{
		if (line != null)
		{
			// Indents one tab per level; a null line prints nothing at all, not even the tabs.
			for (int i=0;i<ident;i++)
				System.out.print("\t") ;
			System.out.println(line) ;
		}
	}
	
	/**
	 * An inner class, so it reads the enclosing test's factory field at call time rather than
	 * copying it.
	 */
	public class RootScriptingObject extends ScriptableObject implements IScriptingRoot
	{
		public String getClassName()
		{
			return "Main" ;
		}
		
		public IVSOFactoryClient getVSOFactoryClient()
		{
			return factory ;
		}
	}
	
	/**
	 * Publisher (internal JMS system)
	 *
	 */
	public class Publisher extends LocalPublisher
	{
		public Publisher()
		{
			super("bla", false) ;
		}
		
		/**
		 * Messages are printed, and the priority, delivery and expiry arguments are ignored.
		 */
		@Override
		public void publish(Message m, int i, int y, long l)
		{
			System.out.println("Publish ; "+m) ;
		}
	}
	
	/**
	 * Publisher for events
	 *
	 */
	public class EventPublisher implements IPluginEventPublisher
	{
    	/**
    	 * Triggers and gauges are only printed, and the source properties of a trigger are not
    	 * shown.
    	 */
    	public void pushTrigger(String triggerID, String triggerEventName, String sourceType, Properties source)
    	{
    		System.out.println(" -- pushTrigger : "+triggerID+" - "+triggerEventName+" - "+sourceType) ;
    	}
    	
    	public void pushGauge(String gaugeGroupName, String gaugeName, String pluginName, String elementInPlugin, Double value)
    	{
    		System.out.println(" -- pushGauge : "+gaugeGroupName+" - "+gaugeName+" - "+pluginName+"/"+elementInPlugin+" == "+value) ;
    	}    	
	}
	
	/**
	 * Prints the notifications sent by the plugins
	 *
	 */
	public class NotificationHandler implements IPluginNotificationHandlerInternal
	{
		/**
		 * Each notification is printed with its element; notifyMessage ignores the plugin name and
		 * error level.
		 */
		public void notifyElementUpdated(Object element)
		{
			System.out.println(" -- notifyElementUpdated : "+element) ;
		}
		public void notifyElementDeleted(Object element)
		{
			System.out.println(" -- notifyElementDeleted : "+element) ;
		}
		public void notifyElementInvalidate(Object element)
		{
			System.out.println(" -- notifyElementInvalidate : "+element) ;
		}
		
		public String getSessionID()
		{
			return "" ;
		}
		
		public void notifyMessage(String pluginname, Object element, ErrorLevel error, String message)
		{
			System.out.println(" -- notifyMessage : "+element+" : "+message) ;
		}
	}
}
