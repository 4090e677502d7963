/*
 * Exposes a set of Java methods to Rhino scripts as functions of one scriptable object whose
 * JavaScript class name is SYSTEM_JS_NAME. The full constructor registers the listed method names
 * as non-enumerable functions. A script call then runs the Java method directly, which usually
 * unwraps script values with Definitions.toJavaObject, does the work and wraps any object result
 * back with Definitions.newScriptableObject. That work covers logging, sleeping and polling, event
 * waits, URL building, path, number and date helpers, DNS lookups, object inspection and
 * authorization filtering. Errors reach the script as EvaluatorException, and interrupted waits as
 * ScriptInterruptedException. The instance fields hold the shared state: factory for module and
 * object lookups, m_mode for blocking waits in policy mode, and id plus additionalLogInfo for
 * tagging log output.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.io.FileHelper;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.scripting.common.ISDKObject;
import ch.dunes.scripting.common.ScriptInterruptedException;
import ch.dunes.scripting.event.JSEventTrigger;
import ch.dunes.scripting.event.PolicyEventTrigger;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.scripting.jsmodel.JSCommand;
import ch.dunes.scripting.jsmodel.JSFile;
import ch.dunes.scripting.jsmodel.JSUrl;
import ch.dunes.scripting.jsmodel.JSWorkflow;
import ch.dunes.scripting.jsmodel.JSWorkflowToken;
import ch.dunes.util.DateHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.IPropertyBean;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.TimeHelper;
import ch.dunes.util.URI;
import ch.dunes.util.UUID;
import ch.dunes.util.VersionUtil;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.jms.JMSException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * This class becomes the class of the "System"
 * javascript object. It allows to do device commands
 * and to retrieve current time.
 */
public class SystemObject extends ScriptableObject
{
    /**
     * Lower bound in milliseconds for sleep and for the polling period of waitUntil and
     * waitTriggerEvent. A missing or smaller value is raised to this number.
     */
    private static final int MIN_SLEEP_VALUE = 500;
	/**
	 * Used by getAllModules, _filterAuthorized and stringToPojo. Only the five-argument
	 * constructor sets it, so an instance built with the mode-only constructor has it null.
	 */
	private VSOFactoryClient factory;
	public static String SYSTEM_JS_NAME = "System";

	/**
	 * These path suffixes are picked by getExtendedPath and appended to a web base URL to form
	 * workflow and token links.
	 */
	public static String WORKFLOW_TOKEN_WAITING = "answer.cmd";
	public static String WORKFLOW_EXECUTE = "execute.cmd";
	public static String WORKFLOW_SCHEDULE = "schedule.cmd";
    public static String WORKFLOW_TOKEN_ACTIVE = "display.cmd";
    public static String WEBAPPNAME_3_0 = JSWorkflow.WEBAPPNAME_3_0;
	
	protected static Logger log = Logger.getLogger("SCRIPTING_LOG");

	/**
	 * Key passed to LogHelper.doLog so that script log entries are attached to the right run.
	 */
	protected String id;
	/**
	 * Compared against MainScriptingObject.MODE_POLICY to refuse the blocking event waits.
	 */
	protected int m_mode;
	/**
	 * When non-null, it prefixes server-log lines only. LogHelper always gets the bare text.
	 */
	protected String additionalLogInfo;

    /**
     * Only records the mode. It defines no script functions and sets no parent scope or factory.
     */
    public SystemObject(int mode) {
        m_mode = mode;
    }

	public SystemObject(VSOFactoryClient f,Scriptable parent, String id, int mode, String additionalLogInfo) {
	    this(mode);
		factory = f;
		setParentScope(parent);
		// Only names in this array become callable from script. The public URL builders
		// getWorkflowTokenURL, getWorkflowURL and their ForServer variants are not listed, so this
		// registration does not expose them.
		String functions[] = { "sendCustomEvent", "exec", "sleep","stderr","stdout","log","error", "warn","debug","getCurrentTime","waitTriggerEvent","waitCustomEventUntil", "waitUntil","time"
		        ,"customEventUrl", "nextUUID", "customEventUrlforServer", "getModule", "getAllModules"
		        ,"decimalToHex", "hexToDecimal", "extractDirectory", "extractFileName", "extractFileNameExtension"
		        ,"extractFileNameWithoutExtension", "formatBinaryValue", "getTempDirectory", "appendToPath", "formatDate"
		        ,"isHostReachable", "resolveHostName", "resolveIpAddress", "formatNumber", "compareVersionNumber"
		        ,"getObjectClassName", "getObjectPluginName", "isNotFound", "filterAuthorized", "getDate", "getObjectType"
                ,"getObjectId", "formatDuration", "pojoToString", "stringToPojo", "getOsName", "getTempDir", "getDateFromFormat" };
		// Each name must match a method of SystemObject, which Rhino finds by reflection. DONTENUM
		// hides the functions from for-in enumeration over the System object.
		defineFunctionProperties(functions, SystemObject.class, ScriptableObject.DONTENUM);
		this.id = id;
		this.additionalLogInfo = additionalLogInfo;
	}

	/**
	 * Returns the className. Used in javascript.
	 */
	public String getClassName()
	{
		return SystemObject.SYSTEM_JS_NAME;
	}


	public void stdout(String text)
	{
		System.out.println(text);
	}
	public void stderr(String text)
	{
		System.err.println(text);
	}

	/**
	 * Example: with additionalLogInfo "wf-1" and text "done", this gives "(wf-1) done". With null
	 * it returns the text unchanged.
	 */
	private String buildTextLog(String text) {
		return (additionalLogInfo != null ? "("+additionalLogInfo+") " : "") + text;
	}

	// Script log levels: -1 debug, 0 info, 1 warning, 2 error
	public void log(String text)
	{
		// Writes the prefixed line to the server logger, then sends the raw text at level 0 to
		// LogHelper under this script's id. The other three level methods follow the same two-step
		// pattern with their own level.
		log.info(buildTextLog(text));
		LogHelper.doLog( id, text, 0 );
	}
	public void debug(String text)
	{
		log.debug(buildTextLog(text));
		LogHelper.doLog( id, text, -1 );
	}

	public void warn(String text)
	{
		log.warn(buildTextLog(text));
		LogHelper.doLog( id, text, 1 );
	}

	public void error(String text)
	{
		log.error(buildTextLog(text));
		LogHelper.doLog( id, text, 2 );
	}

	public long getCurrentTime()
	{
		return System.currentTimeMillis();
	}

	public long time()
	{
		return getCurrentTime();
	}

	/**
	 * The argument is read through toString and parseDouble and then truncated. "1500.9" gives
	 * 1500, null gives 500 and 100 is raised to 500. A non-numeric value throws
	 * NumberFormatException from parseDouble. Because an interrupt is turned into
	 * ScriptInterruptedException, the method returns true whenever it returns normally.
	 */
	public boolean sleep(Object time)
	{
	    long value = MIN_SLEEP_VALUE;  // Default 500 ms
	    if ( time != null ) {
	    	value = (long)(Double.parseDouble(time.toString()));
	    }
	    
	    if ( value < MIN_SLEEP_VALUE ) {
	        value = MIN_SLEEP_VALUE;
	    }
        boolean result = true;

		try
		{
			java.lang.Thread.sleep(value);
		}
		catch (InterruptedException e)
		{
		    log.debug("Sleep interrupted");
		    result = false;
			throw new ScriptInterruptedException("Sleep Interrupted");
		}
		return result;
	}
	

	/**
	 * Waiting until a date or a time occurs.
	 */

    public boolean waitUntil( Object date, Object checkPeriode )
    {
    	// Unwrapping turns a script Date into a java.util.Date so the instanceof test below can
    	// match it.
    	date = Definitions.toJavaObject(date);
    	checkPeriode = Definitions.toJavaObject(checkPeriode);

		boolean result = true;
		long wait = MIN_SLEEP_VALUE;
		if(checkPeriode != null) {
			// Unlike sleep, a non-numeric period is swallowed here and the 500 ms default stays.
			try
			{
				wait = (long)(Double.parseDouble(checkPeriode.toString()));
				if(wait < MIN_SLEEP_VALUE)
					wait = MIN_SLEEP_VALUE;
			}
			catch (Exception e) {}
		}
		
		// Any non-Date argument skips the loop and returns true at once. The loop rechecks the
		// clock only after each full period, so it can return up to one period late. For example,
		// with a 1000 ms period and a deadline 200 ms away, it returns after about 1000 ms.
		if (date instanceof java.util.Date)
		{
			Calendar until = Calendar.getInstance();
			until.setTime((java.util.Date) date);
			Calendar c = Calendar.getInstance();
			while (c.before(until))
			{
				try
				{
					java.lang.Thread.sleep(wait);
					c = Calendar.getInstance();
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait early with false instead of throwing, which
					// differs from sleep.
					result = false;
					break;
				}
			}
		}
		return result;
	}


	/**
	 * Executes an external command. Returns the corresponding JSCommand object.
	 */

	public JSCommand exec(String value) throws JavaScriptException
	{
		// JSCommand builds and runs the command. This object is passed as its scope.
		return JSCommand.createInstance(this, value);
	}

	public Object get(String name, Scriptable start)
	{
		return( super.get( name, start ) );
	}

	/**
	 * Blocks until TriggerEventWaiting reports the named event, polling every wait milliseconds.
	 * Policy mode is rejected first. A non-numeric checkPeriode is not guarded here and throws
	 * NumberFormatException. The PolicyEventTrigger result is cast to JSEventTrigger after
	 * wrapping, so Definitions must map that type to JSEventTrigger.
	 */
	public JSEventTrigger waitTriggerEvent(String id, String name, Object checkPeriode ) 
	{
	    if (m_mode == MainScriptingObject.MODE_POLICY ) {
	        throw new EvaluatorException("Function not available in policy");
	    }
		long wait = MIN_SLEEP_VALUE;
		if(checkPeriode != null) {
			wait = (long)(Double.parseDouble(checkPeriode.toString()));
			if(wait < MIN_SLEEP_VALUE)
				wait = MIN_SLEEP_VALUE;
		}
		
		TriggerEventWaiting waiter = new TriggerEventWaiting(id, name, wait);
		PolicyEventTrigger ret = null;
		try
		{
			ret = waiter.waitCustomEvent();
			return (JSEventTrigger) Definitions.newScriptableObject( this, ret );
		}
		catch (JMSException e)
		{
			throw new EvaluatorException("Server Error");
		}
		catch (InterruptedException ex)
		{
			throw new ScriptInterruptedException("Wait interrupted");
		}		
	}
	
	public JSEventTrigger waitCustomEventUntil( String id, String name, Object date ) 
	{
	    if (m_mode == MainScriptingObject.MODE_POLICY ) {
	        throw new EvaluatorException("Function not available in policy");
	    }
		// Deadline form of waitTriggerEvent. The date is unwrapped and must be a java.util.Date,
		// otherwise "Date is mandatory" is thrown. JMS failures become "Server Error" and
		// interrupts become ScriptInterruptedException.
		date = Definitions.toJavaObject(date);
		Calendar until = Calendar.getInstance();
		if (date instanceof java.util.Date)
		{
			until.setTime((java.util.Date) date);
			
			TriggerEventWaiting waiter = new TriggerEventWaiting(id, name, until);
			PolicyEventTrigger ret = null;
			try
			{
				ret = waiter.waitCustomEvent();
				return (JSEventTrigger) Definitions.newScriptableObject( this, ret );
			}
			catch (JMSException e)
			{
				throw new EvaluatorException("Server Error");
			}
			catch (InterruptedException ex)
			{
				throw new ScriptInterruptedException("Wait interrupted");
			}		
		}
		else
		{
			throw new EvaluatorException("Date is mandatory");
		}
	}
	
	/**
	 * Invokes generateCustomEvent on the NotificationCenter MBean of the first MBeanServer in the
	 * JVM. It passes "internal", the key and a null Properties, and the signature array must match
	 * those three parameter types. With no MBeanServer, iterator().next() throws, which the outer
	 * catch handles. Any failure prints a stack trace and ends in "Internal error". Only a
	 * successful invoke returns normally.
	 */
	public void sendCustomEvent(String key)
	{
		try {
			MBeanServer server = MBeanServerFactory.findMBeanServer(null).iterator().next();
			try
			{
				ObjectName target = new ObjectName("dunes:name=NotificationCenter");
				String signature[] = { "java.lang.String", "java.lang.String", "java.util.Properties" };
				Object params[] = { "internal", key, null };
				String action = "generateCustomEvent";
				server.invoke(target, action, params, signature);
				return;
			}
			catch (MalformedObjectNameException e)
			{
				e.printStackTrace();
			}			
		} catch (Exception ex ) {
			ex.printStackTrace();
		}
		throw new EvaluatorException("Internal error");
	}
	
	private String getExtendedPath( String type ) 
	{
		// Matching ignores case. The AutoLogon types map to the same suffix as their plain forms.
		// An unknown type yields "", which leaves the base URL unchanged.
		if ( type.equalsIgnoreCase("workflowTokenActive") ) return WORKFLOW_TOKEN_ACTIVE;
		else if ( type.equalsIgnoreCase("workflowTokenWaiting") ) return WORKFLOW_TOKEN_WAITING;
		else if ( type.equalsIgnoreCase("workflowExecute") ) return WORKFLOW_EXECUTE;
		else if ( type.equalsIgnoreCase("workflowSchedule") ) return WORKFLOW_SCHEDULE;
		else if ( type.equalsIgnoreCase("workflowAutoLogonExecute") ) return WORKFLOW_EXECUTE;
		else if ( type.equalsIgnoreCase("workflowAutoLogonSchedule") ) return WORKFLOW_SCHEDULE;
		else if ( type.equalsIgnoreCase("workflowTokenAutoLogonAnswer") ) return WORKFLOW_TOKEN_WAITING;
		return "";
	}
	
	/**
	 * True for the three AutoLogon types only. For these, the URL builders add a mode=autologin
	 * parameter.
	 */
	private boolean isAutologinMode( String type ) 
	{
		if ( type.equalsIgnoreCase("workflowAutoLogonExecute") ) return true;
		else if ( type.equalsIgnoreCase("workflowAutoLogonSchedule") ) return true;
		else if ( type.equalsIgnoreCase("workflowTokenAutoLogonAnswer") ) return true;
		return false;
	}
	
	
	/**
	 * A null secure means HTTP. The result is the web-operator base URL plus the suffix for the
	 * type, with an id parameter taken from the token. For "workflowTokenAutoLogonAnswer", it gets
	 * the answer.cmd suffix, the token id and mode=autologin. A base that does not form a valid
	 * URL gives "Bad server config".
	 */
	public JSUrl getWorkflowTokenURL( String type, JSWorkflowToken workflowToken, Boolean secure ) 
	{
    	boolean isHTTPS = false;
		if ( secure != null )
		{
			isHTTPS = secure.booleanValue();
		}
		String baseUrl = WebServerHelper.findWebOperatorBaseUrl(isHTTPS);
		baseUrl += getExtendedPath(type);
		if ( baseUrl != null ) {			
			try {
				URL url = new URL(baseUrl);
				JSUrl jsUrl = (JSUrl)Definitions.newScriptableObject(this, url);
				jsUrl.jsFunction_addParameter( "id", workflowToken.jsGet_id() );
				if ( isAutologinMode(type) )
				{
					jsUrl.jsFunction_addParameter( "mode", "autologin" );
				}
				return jsUrl;
			}
			catch (MalformedURLException e) {
				throw new EvaluatorException("Bad server config");
			}		
		}
		throw new EvaluatorException("Service not available");
	}
	public JSUrl getWorkflowTokenURLForServer( String type, JSWorkflowToken workflowToken, String host, String port, Boolean secure ) 
	{
		String protocol = "http";
		if ( secure != null && secure )
		{
			protocol = "https";
		}
		if ( host == null )
		{
			host = System.getProperty("jboss.bind.address");
			if ( host == null )
			{
				throw new EvaluatorException("Service not available");
			}
		}
		if ( port == null )
		{
			if ( secure != null && secure ) 
			{
				port = System.getProperty("ch.dunes.https-server.port");
			} else {
				port = System.getProperty("ch.dunes.http-server.port");
			}
			if ( port == null ) 
			{
				port = "8080";
			}
		}
		String baseUrl = protocol + "://" + host + ":" + port + "/" + WEBAPPNAME_3_0 + "/";
		baseUrl += getExtendedPath(type);
		if ( baseUrl != null ) {			
			try {
				URL url = new URL(baseUrl);
				JSUrl jsUrl = (JSUrl)Definitions.newScriptableObject(this, url);
				jsUrl.jsFunction_addParameter( "id", workflowToken.jsGet_id() );
				if ( isAutologinMode(type) )
				{
					jsUrl.jsFunction_addParameter( "mode", "autologin" );
				}
				return jsUrl;
			}
			catch (MalformedURLException e) {
				throw new EvaluatorException("Bad server config");
			}		
		}
		throw new EvaluatorException("Service not available");
	}

	/**
	 * Same construction as getWorkflowTokenURL, but the id parameter comes from the workflow
	 * instead of a token.
	 */
	public JSUrl getWorkflowURL( String type, JSWorkflow workflow, Boolean secure ) 
	{
    	boolean isHTTPS = false;
		if ( secure != null )
		{
			isHTTPS = secure.booleanValue();
		}
		String baseUrl = WebServerHelper.findWebOperatorBaseUrl(isHTTPS);
		baseUrl += getExtendedPath(type);
		if ( baseUrl != null ) {			
			try {
				URL url = new URL(baseUrl);
				JSUrl jsUrl = (JSUrl)Definitions.newScriptableObject(this, url);
				jsUrl.jsFunction_addParameter( "id", workflow.jsGet_id() );
				if ( isAutologinMode(type) )
				{
					jsUrl.jsFunction_addParameter( "mode", "autologin" );
				}
				return jsUrl;
			}
			catch (MalformedURLException e) {
				throw new EvaluatorException("Bad server config");
			}		
		}
		throw new EvaluatorException("Service not available");
	}
	
	/**
	 * Same host, port and protocol fallbacks as getWorkflowTokenURLForServer, with the id taken
	 * from the workflow.
	 */
	public JSUrl getWorkflowURLForServer( String type, JSWorkflow workflow, String host, String port, Boolean secure ) 
	{
		String protocol = "http";
		if ( secure != null && secure )
		{
			protocol = "https";
		}
		if ( host == null )
		{
			host = System.getProperty("jboss.bind.address");
			if ( host == null )
			{
				throw new EvaluatorException("Service not available");
			}
		}
		if ( port == null )
		{
			if ( secure != null && secure ) 
			{
				port = System.getProperty("ch.dunes.https-server.port");
			} else {
				port = System.getProperty("ch.dunes.http-server.port");
			}
			if ( port == null ) 
			{
				port = "8080";
			}
		}
		String baseUrl = protocol + "://" + host + ":" + port + "/" + WEBAPPNAME_3_0 + "/";
		baseUrl += getExtendedPath(type);
		if ( baseUrl != null ) {			
			try {
				URL url = new URL(baseUrl);
				JSUrl jsUrl = (JSUrl)Definitions.newScriptableObject(this, url);
				jsUrl.jsFunction_addParameter( "id", workflow.jsGet_id() );
				if ( isAutologinMode(type) )
				{
					jsUrl.jsFunction_addParameter( "mode", "autologin" );
				}
				return jsUrl;
			}
			catch (MalformedURLException e) {
				throw new EvaluatorException("Bad server config");
			}		
		}
		throw new EvaluatorException("Service not available");
	}
	
	/**
	 * Uses WebServerHelper.findBaseUrl, not the web-operator base, and adds only an EventName
	 * parameter with no path suffix. A null base gives "Service not available".
	 */
	public JSUrl customEventUrl( String eventName, Boolean secure ) 
	{
    	boolean isHTTPS = false;
		if ( secure != null )
		{
			isHTTPS = secure.booleanValue();
		}
		String baseUrl = WebServerHelper.findBaseUrl(isHTTPS);
		if ( baseUrl != null ) {			
			try {
				URL url = new URL(baseUrl);
				JSUrl jsUrl = (JSUrl)Definitions.newScriptableObject(this, url);
				jsUrl.jsFunction_addParameter( "EventName", eventName );
				return jsUrl;
			}
			catch (MalformedURLException e) {
				throw new EvaluatorException("Bad server config");
			}		
		}
		throw new EvaluatorException("Service not available");		
	}
	
	/**
	 * Same host and port fallbacks as the other ForServer builders. The path is the fixed
	 * SendCustomEvent servlet path instead of WEBAPPNAME_3_0 plus a type suffix.
	 */
	public JSUrl customEventUrlforServer( String eventName, String host, String port, Boolean secure ) 
	{
		String protocol = "http";
		if ( secure != null && secure )
		{
			protocol = "https";
		}
		if ( host == null )
		{
			host = System.getProperty("jboss.bind.address");
			if ( host == null )
			{
				throw new EvaluatorException("Service not available");
			}
		}
		if ( port == null )
		{
			if ( secure != null && secure ) 
			{
				port = System.getProperty("ch.dunes.https-server.port");
			} else {
				port = System.getProperty("ch.dunes.http-server.port");
			}
			if ( port == null ) 
			{
				port = "8080";
			}
		}
		String baseUrl = protocol + "://" + host + ":" + port + "/vmware-vmo-webcontrol/SendCustomEvent";
		if ( baseUrl != null ) {			
			try {
				URL url = new URL(baseUrl);
				JSUrl jsUrl = (JSUrl)Definitions.newScriptableObject(this, url);
				jsUrl.jsFunction_addParameter( "EventName", eventName );
				return jsUrl;
			}
			catch (MalformedURLException e) {
				throw new EvaluatorException("Bad server config");
			}		
		}
		throw new EvaluatorException("Service not available");
	}
	
	
	/**
	 * Returns the string form of a new ch.dunes.util.UUID instance on each call.
	 */
	public String nextUUID() 
	{
		return new UUID().toString();
	}
	
	public Object getModule(Object object)
	{
		// Runs the script-level "Module" constructor with the argument through the current Rhino
		// Context. It must therefore be called on a thread that has entered a Context.
		return Context.getCurrentContext().newObject(this,"Module",new Object[] { object });
	}
	
	/**
	 * Makes one Module per root script-module category, initialised by the category name. Result
	 * order follows the collection's iterator. Any failure, including a null factory, is logged
	 * and rethrown as EvaluatorException carrying the cause's message.
	 */
	public Object[] getAllModules()
	{
		Object[] result = null;
		try
		{
	  	    Collection all = factory.getRootScriptModuleCategorys();
			result = new Object[all.size()];
			int i=0;
			for (Iterator iter = all.iterator(); iter.hasNext();)
			{
				ScriptModuleCategory smc = (ScriptModuleCategory)iter.next();
				ActionModule am = (ActionModule) Definitions.createNewScriptableObject(this, "Module");
				am.jsConstructor(smc.getName());
				result[i] = am;
				i++;
			}
				
			return result;
		}
		catch(Exception e)
		{
			log.error("getAllModules()", e);
			throw new EvaluatorException("Server error : " + e.getMessage());
		}
	}
	
	public String decimalToHex(Object value) {
		String result = null;
		if(value != null) {
			try {
				// Parsing as double and casting to int truncates and saturates. "255.7" gives
				// "FF", -1 gives "FFFFFFFF" (two's complement), and anything above
				// Integer.MAX_VALUE gives "7FFFFFFF". A null value returns null.
				double val = Double.parseDouble(value.toString());
				result = Integer.toHexString((int)val).toUpperCase();
			} catch (NumberFormatException e) {
				throw new EvaluatorException(value + " is not in decimal format");
			}
		}
		return result;
	}
	
	public Integer hexToDecimal(Object value) {
		Integer result = null;
		if(value != null) {
			try {
				// Radix 16 without a prefix, and any letter case. "ff" gives 255 and "-1" gives
				// -1. "0xFF", or a value above 7FFFFFFF such as "FFFFFFFF", throws and becomes the
				// EvaluatorException below.
				result = Integer.valueOf(value.toString(),16);
			} catch (NumberFormatException e) {
				throw new EvaluatorException(value + " is not in hexadecimal format");
			}
		}
		return result;
	}
	
	/**
	 * A JSFile argument contributes its path property. Anything else contributes its toString.
	 * Null returns null. The three extract methods below use the same input handling with another
	 * FileHelper call.
	 */
	public String extractDirectory(Object source) {
		String result = null;
		if(source != null) {
			String path = source.toString();
			if(source instanceof JSFile) {
				path = ((JSFile)source).jsGet_path();
			}
			result = FileHelper.getDirectory(path);
		}
		return result;
	}
	public String extractFileName(Object source) {
		String result = null;
		if(source != null) {
			String path = source.toString();
			if(source instanceof JSFile) {
				path = ((JSFile)source).jsGet_path();
			}
			result = FileHelper.getFileName(path);
		}
		return result;
	}
	public String extractFileNameExtension(Object source) {
		String result = null;
		if(source != null) {
			String path = source.toString();
			if(source instanceof JSFile) {
				path = ((JSFile)source).jsGet_path();
			}
			result = FileHelper.getExtension(path);
		}
		return result;
	}
	public String extractFileNameWithoutExtension(Object source) {
		String result = null;
		if(source != null) {
			String path = source.toString();
			if(source instanceof JSFile) {
				path = ((JSFile)source).jsGet_path();
			}
			result = FileHelper.getNameWithoutExtension(path);
		}
		return result;
	}
	
	public String formatBinaryValue(Object source) {
		String result = null;
		if(source != null) {
			try {
				Double d = Double.parseDouble(source.toString());
				// Math.round makes a long from the parsed value, so "1536.4" becomes 1536 before
				// FileHelper turns it into a readable size string.
				result = FileHelper.getReadableBinaryValue(Math.round(d.doubleValue()));
			} catch (NumberFormatException e) {
				throw new EvaluatorException(source + " has not the right format");
			}
		}
		return result;
	}
	
	
	public String getTempDirectory() {
		String ret = FileHelper.getTempDir();
		// Falls back to "/tmp" when FileHelper has no answer. getTempDir, by contrast, returns the
		// java.io.tmpdir property as is.
		if (ret == null) ret = "/tmp";
		return ret;
	}

	/**
	 * Both arguments are required. A JSFile root is read through its path, and any other root
	 * through toString, before FileHelper joins the parts.
	 */
	public String appendToPath(Object root, String toAdd) {
		if(root == null) {
			throw new EvaluatorException("root argument cannot be null");
		}
		if(toAdd == null) {
			throw new EvaluatorException("toAdd argument cannot be null");
		}
		String path = root.toString();
		if(root instanceof JSFile) {
			path = ((JSFile)root).jsGet_path();
		}
		return FileHelper.appendToPath(path, toAdd);
	}

	public String formatDate(Object date, String pattern) {
		date = Definitions.toJavaObject(date);
		if(!(date instanceof Date)) {
			throw new EvaluatorException("date argument must be a date and non null");
		}
		
		// With a null pattern, the JVM's default date-time format for the default locale is used.
		// An invalid pattern fails in the SimpleDateFormat constructor and is reported separately
		// from a formatting failure.
		DateFormat format = DateFormat.getDateTimeInstance();
		try {
			if(pattern != null) {
				format = new SimpleDateFormat(pattern);
			}
		} catch(Exception e) {
			throw new EvaluatorException("Unable to create a formatter from pattern : " + pattern);
		}
		try {
			return format.format((Date)date);
		} catch(Exception e) {
			throw new EvaluatorException("Unable to format date [" + date + "] using pattern : " + pattern);
		}
	}

	public String formatNumber(Object aNumber, String pattern) {
		aNumber = Definitions.toJavaObject(aNumber);
		if(!(aNumber instanceof Number)) {
			throw new EvaluatorException("aNumber argument must be a Number and non null");
		}
		// With a null pattern, a default-locale DecimalFormat is used. With "#,##0.00" in an
		// English locale, 1234.5 gives "1,234.50".
		DecimalFormat format = new DecimalFormat();
		try {
			if(pattern != null) {
				format = new DecimalFormat(pattern);
			}
		} catch(Exception e) {
			throw new EvaluatorException("Unable to create a formatter from pattern : " + pattern);
		}
		try {
			return format.format(aNumber);
		} catch(Exception e) {
			throw new EvaluatorException("Unable to format number [" + aNumber + "] using pattern : " + pattern);
		}
	}
	
	public boolean isHostReachable(String hostOrIp, Object timout) throws IOException {
        // The timeout is parsed as a double and truncated to int milliseconds. A non-numeric
        // timeout falls back to 1000.
        int value = 1000; // Default 1000 ms
        if ( timout != null ) {
			try {
				value = (int)(Double.parseDouble(timout.toString()));
			} catch (Exception ex) {
			    value = 1000;
			}
        }
		// An unknown host or any probe failure yields false instead of an exception. The probe
		// itself is whatever InetAddress.isReachable performs.
		try {
			return InetAddress.getByName(hostOrIp).isReachable(value);
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Forward lookup that returns the textual IP address. An unresolvable name gives null, and an
	 * IP literal comes back unchanged.
	 */
	public String resolveHostName(String hostName) {
		try {
			return InetAddress.getByName(hostName).getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public String resolveIpAddress(String ipAddress) {
		if (ipAddress == null) {
			throw new EvaluatorException("ipAddress cannot be null!");
		}
		// The regex "[.]" matches a literal dot. A bare "." as a regex would match every
		// character.
		String strTable[] = ipAddress.split("[.]");
		if (strTable.length != 4) {
			throw new EvaluatorException("IP Addresses should have only 4 components, separated by '.'");
		}
		byte byteTable[] = {0, 0, 0, 0};
		for(int i=0; i<4; ++i) {
			Integer temp;
			try {
				temp = Integer.parseInt(strTable[i]);
			}
			catch (java.lang.NumberFormatException e) {
				throw new EvaluatorException("IP Address contains non-number component!");
			}
			// byteValue keeps the low eight bits, so an octet of 192 is stored as -64, which is
			// the signed form of the same byte that getByAddress reads.
			byteTable[i] = temp.byteValue();
		}
		InetAddress address;
		try {
			address = InetAddress.getByAddress(byteTable);
		} catch (UnknownHostException e) {
			throw new EvaluatorException("Cannot resolve host for address: " + ipAddress);
		}
		// Reverse lookup. When no name is found, getHostName returns the address text instead.
		return address.getHostName();

	}

	public Number compareVersionNumber(String v1, String v2) {
		return VersionUtil.compareVersions(v1,v2);
	}
	
	/**
	 * A Scriptable wrapper reports its JavaScript class name. Otherwise the Java simple name of
	 * the argument itself is used, so the string "abc" gives "String". An exception is thrown only
	 * when unwrapping yields null.
	 */
	public String getObjectClassName( Object jsobj ) {
	    Object javaObject = Definitions.toJavaObject( jsobj );
		if ( jsobj instanceof Scriptable ) {
			return ( ( Scriptable )jsobj ).getClassName();
		} else if ( javaObject != null ) {
			return jsobj.getClass().getSimpleName();
		} else {
			throw new EvaluatorException( "Cannot get class name from null object" );
		}
	}
	public String getObjectType( Object jsobj ) {
	    Object javaObject = Definitions.toJavaObject( jsobj );
	    // Asks the shared TypeConverter which registered type name best fits the unwrapped value.
	    return TypeConverter.getSharedConverter().getBestMatchingTypeForObject(javaObject);
	}
	public String getObjectId( Object jsobj ) {
	    Object javaObject = Definitions.toJavaObject( jsobj );
	    String idValue = null;
	    try {
		    // convert object to string representation. this might be in uri format or just an id
		    StringRepresentation stringRep = new StringRepresentation( javaObject );
		    String stringValue = stringRep.getStringValue();
			// now check if it is an uri format
			try {
	            URI uri = new URI( stringValue );
				idValue =  uri.getId();
			} catch ( MalformedURIException e ) {
				idValue = stringValue;
			}
		} catch ( UnsupportedTypeException e ) {
			throw new EvaluatorException("Object does not have an 'id'");
		} catch ( ConvertorException e ) {
			throw new EvaluatorException("Cannot get object 'id' : " + e.getMessage());
		}
		return idValue;
	}
	public String getObjectPluginName( Object jsobj ) {
	    Object javaObject = Definitions.toJavaObject( jsobj );
	    // A type string such as "Foo:Bar" gives "Foo", the text before the first colon. A type
	    // without a colon falls through to the next check. ISDKObject is tested on the raw script
	    // argument, not the unwrapped one. When nothing matches, the result is "Server".
	    if ( javaObject instanceof FinderResult ) {
	        String type = ( ( FinderResult )javaObject ).getType();
	        int i = type.indexOf(':');
	        if ( i != -1 ) 
	            return type.substring(0, i);
	    }
	    if ( javaObject instanceof IPropertyBean ) {
	        String type = ( ( IPropertyBean )javaObject ).getType();
	        int i = type.indexOf(':');
	        if ( i != -1 ) 
	            return type.substring(0, i);
	    }
	    if(jsobj instanceof ISDKObject) {
   	        return ( ( ISDKObject )jsobj ).getPluginName();
	    }
	    return "Server";
	}
	
	public boolean isNotFound( Object any ) {
	    Object javaObject = Definitions.toJavaObject( any );
	    // True only when the unwrapped value is a NotFoundObject. Null and every other value give
	    // false.
	    if(javaObject instanceof NotFoundObject){
	        return true;
	    }
	    return false;
	}
	
	public Object filterAuthorized( Object source ) {
	    try {
	        Object javaObject = Definitions.toJavaObject( source );
	    	// Filters the unwrapped value and wraps the survivors for the script. Any failure,
	    	// including a null argument, becomes an EvaluatorException with its message.
	    	return Definitions.newScriptableObject( this, _filterAuthorized(javaObject) );
	    } catch ( Exception e ) {
			throw new EvaluatorException("Unable to check authorization, reason : " + e.getMessage());
		}
	}

	/**
	 * Recurses through arrays and Hashtables and tests each leaf on its own. A leaf counts as
	 * authorized when fetching it through factory, in server mode with authorized-only set, raises
	 * no exception. Any exception means null. For example, [a, b, c] where fetching b fails gives
	 * a new Object[] holding a and c.
	 */
	private Object _filterAuthorized( Object source ) throws RemoteException, DunesServerException {
	    Object javaObject = Definitions.toJavaObject( source );
		if ( javaObject.getClass().isArray() ) {
			Vector result = new Vector();
			int len = Array.getLength(javaObject);
			for (int i=0; i<len; i++) {
				Object o = Array.get(javaObject,i);
				Object authorized = _filterAuthorized(o);
				if ( authorized != null ) {
					result.add(authorized);
				}
			}
			Object[] arrayResult = new Object[result.size()];
			return result.toArray(arrayResult);
		} else if ( javaObject instanceof Hashtable ) {
			// A Hashtable is filtered in place and returned as the same instance. Entries are
			// removed through the iterator, because removing through the map during iteration
			// would throw ConcurrentModificationException. A nested array that filters down to
			// empty is still non-null, so its entry is kept.
			Map map = (Map)javaObject;
			Set entries = map.entrySet();
			Iterator iterator = entries.iterator();
	    	while ( iterator.hasNext() ){
	    		Map.Entry entry = (Map.Entry)iterator.next();
	    		Object val = entry.getValue();
	    		Object newVal = _filterAuthorized(val);
	    		if ( newVal == null )  {
	    			iterator.remove(); // remove this object
	    		}
	    	}
	    	return javaObject;
		} else {
			// try to get the object
			boolean authorized = true;
			try {
			    StringRepresentation rep = new StringRepresentation( javaObject );
			    ConvertorContext context = new ConvertorContext( ConvertorContext.Mode.Server );
			    context.setAuthorizedOnly(true);
				rep.fetchObjectValue(factory, context);		
			} catch ( Exception e ) {
			    authorized = false;
			}
			// A leaf returns the original argument, not its unwrapped form, so a value passed in
			// keeps its wrapper.
			return authorized ? source : null;
		}
	}

	/**
	 * Parses natural-language date text relative to refDate. A refDate that is not a Date is sent
	 * as null, and a null input is sent as a null string. DateHelper's result is wrapped for the
	 * script.
	 */
	public Object getDate(Object input, Object refDate) {
        refDate = Definitions.toJavaObject(refDate);
        Date refDateReal = null;
        
        if (refDate instanceof Date){
            refDateReal = (Date)refDate;
        }

        String strInput = null;
        if(input != null){
            strInput = input.toString();
        }
        Object result = DateHelper.naturalInputDate(strInput, refDateReal);
        return Definitions.newScriptableObject(this, result);
    }
	
	/**
	 * showMili and showZero are optional. Null or undefined means false, and any non-Boolean value
	 * throws. Milliseconds are truncated through longValue, so 1500.7 becomes 1500. Every
	 * exception, including the argument checks here, is rewrapped with the "Unable to format
	 * duration" prefix.
	 */
	public Object formatDuration(Object milisecond, Object showMili, Object showZero) {
		try{
			boolean showMillisecond = false;
			boolean showLeadingZeros = false;

			milisecond = Definitions.toJavaObject(milisecond);
			if(!(milisecond instanceof Number)) {
				throw new EvaluatorException("milisecond argument must be a Number and not null");
			}

			if (showMili != null && !(showMili instanceof Undefined))
			{
		        showMili = Definitions.toJavaObject(showMili);
		        if(showMili instanceof Boolean){
		        	showMillisecond = ((Boolean) showMili).booleanValue(); 
		        }else{
		            throw new EvaluatorException("showMili argument must be a Boolean");
		        }
				
			}
			if (showZero != null && !(showZero instanceof Undefined))
			{
				showZero = Definitions.toJavaObject(showZero);
		        if(showZero instanceof Boolean){
		        	showLeadingZeros = ((Boolean) showZero).booleanValue(); 
		        }else{
		            throw new EvaluatorException("showZero argument must be a Boolean");
		        }
			}

			String duration = TimeHelper.formatDuration(((Number)milisecond).longValue(), showMillisecond, showLeadingZeros);

			return Definitions.newScriptableObject(this, duration);			
		}
		catch(Exception e){
			throw new EvaluatorException("Unable to format duration (" + e.getMessage() + ")");
		}
	}
	
	/**
	 * Serializes the unwrapped value as the "pojo" type of the shared TypeConverter, using a
	 * default ConvertorContext. stringToPojo below reverses this and needs factory to rebuild
	 * objects.
	 */
	public String pojoToString( Object any ) throws UnsupportedTypeException, ConvertorException {
		any = Definitions.toJavaObject( any );
		StringBuffer buff = new StringBuffer();
		TypeConverter.getSharedConverter().toString( buff, "pojo", any, new ConvertorContext() );
		return buff.toString();
	}
	
	
	public Object stringToPojo( String value ) throws UnsupportedTypeException, ConvertorException {
		Object obj = TypeConverter.getSharedConverter().toObject( "pojo", value, factory );
		return Definitions.newScriptableObject( this, obj ); 
	}
	
	/**
	 * Both accessors read JVM system properties directly and may return null if the property is
	 * absent.
	 */
	public String getOsName(){
		return System.getProperty("os.name");
	}
	
	public String getTempDir(){
		return System.getProperty("java.io.tmpdir");
	}
	
	/**
	 * The date must be a String, because it is cast for parsing. A non-String value fails inside
	 * the try and is reported as a parse failure. The result is a plain java.util.Date, not
	 * wrapped with newScriptableObject.
	 */
	public Object getDateFromFormat(Object date, Object pattern ) {
		String formatPattern = "yyyy-MM-dd HH:mm:ss";
		if(date == null || date instanceof Undefined) {
			throw new EvaluatorException("date argument must be not null");
		}
		
		if (pattern != null && !(pattern instanceof Undefined))
		{
		    // A non-null, defined pattern replaces the default "yyyy-MM-dd HH:mm:ss".
		    // SimpleDateFormat is lenient by default, so out-of-range fields roll over into the
		    // next unit instead of failing.
		    formatPattern = (String)pattern;
		}
	        
	        DateFormat format = DateFormat.getDateTimeInstance();
	        try {
		    format = new SimpleDateFormat(formatPattern);
	        } catch(Exception e) {
		    throw new EvaluatorException("Unable to create a formatter from pattern : " + formatPattern);
	        }
	        try {
		    return format.parse((String)date);
	        } catch(Exception e) {
		    throw new EvaluatorException("Unable to parse date [" + date + "] using pattern : " + formatPattern);
	        }
	}
	
}
