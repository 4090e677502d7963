/*
 * Turns any object into a short label for display. A lazily created shared instance fills a
 * Hashtable that maps model classes to Displayer strategies. InvokationDisplayer calls a named
 * no-argument method, OGNLDisplayer evaluates an expression through Reflector, and StaticDisplayer
 * returns fixed text. getDisplayableName and getDisplayableTitle handle null first, then pick a
 * Displayer by class assignability, and fall back to toString when nothing matches.
 */
package ch.dunes.model;

import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.reflection.Reflector;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/** 
 * This class holds informations about certain models objects. 
 * <p>
 * Whenever the name of a model object has to be displayed for the user,
 * use getSharedInfo().getDisplayableName(obj);
 * 
 **/

public class ModelObjectInfo 
{	
	/**
	 * Created on the first call to getSharedInfo and reused by every later call.
	 */
	private static ModelObjectInfo s_shared = null;
	
	// map (key: Class, value Displayer instance)
	public Hashtable m_map = new Hashtable();
		
	/** 
	 * Returns the shared ModelObjectInfo instance, creating it on first use
	 **/
	static public ModelObjectInfo getSharedInfo()
	{
		if (s_shared == null)
			s_shared = new ModelObjectInfo();
			
		return s_shared;
	}
	
	/** 
	 * Only called from getSharedInfo(), sets up the mapping of all the Displayer
	 **/
	private ModelObjectInfo()
	{
			
		// Register new Displayers for Special Object, the result of the invocation of 
		// the MethodName will be displayed !
		registerDefaultDisplayerInfo(PolicyGeneric.class, new InvokationDisplayer("getName"));
		registerDefaultDisplayerInfo(Workflow.class, new InvokationDisplayer("getName"));
		registerDefaultDisplayerInfo(ch.dunes.model.pkg.Package.class, new InvokationDisplayer("getName"));
		registerDefaultDisplayerInfo(Task.class, new InvokationDisplayer("getName"));
		registerDefaultDisplayerInfo(WorkflowToken.class, new InvokationDisplayer("getTitle"));
		registerDefaultDisplayerInfo(ch.dunes.login.ldap.LdapElement.class, new InvokationDisplayer("getCommonName"));
		registerDefaultDisplayerInfo(ch.dunes.model.dunes.ScriptModule.class, new InvokationDisplayer("getName"));
		registerDefaultDisplayerInfo(ch.dunes.model.dunes.ScriptModuleCategory.class,new InvokationDisplayer("getName"));
		// With a base the label gets a prefix: a condition whose getDisplayName returns "Check" is
		// shown as "Condition:Check".
		registerDefaultDisplayerInfo(ch.dunes.model.workflow.WorkflowItemCondition.class, new InvokationDisplayer("getDisplayName","Condition"));
		registerDefaultDisplayerInfo(ch.dunes.model.workflow.WorkflowItemTask.class, new InvokationDisplayer("getDisplayName","Item"));
		registerDefaultDisplayerInfo(ch.dunes.model.dunes.PolicyTemplateCategory.class, new InvokationDisplayer("getName"));
		registerDefaultDisplayerInfo(ch.dunes.model.workflow.WorkflowCategory.class, new InvokationDisplayer("getName"));
		registerDefaultDisplayerInfo(ch.dunes.model.webview.WebView.class, new InvokationDisplayer("getName"));
		registerDefaultDisplayerInfo(ch.dunes.model.ServerDunesObject.class, new InvokationDisplayer("getDisplayName"));
		registerDefaultDisplayerInfo(ch.dunes.model.sdk.ModuleInfo.class, new InvokationDisplayer("getModuleName"));
		registerDefaultDisplayerInfo(ch.dunes.model.sdk.FinderResult.class, new InvokationDisplayer("getDisplayName"));
		registerDefaultDisplayerInfo(ch.dunes.model.fileattachment.FileAttachment.class, new InvokationDisplayer("getName"));
		registerDefaultDisplayerInfo(ch.dunes.model.configuration.ConfigurationElementCategory.class, new InvokationDisplayer("getName"));
		registerDefaultDisplayerInfo(ch.dunes.model.configuration.ConfigurationElement.class, new InvokationDisplayer("getName"));
		registerDefaultDisplayerInfo(ch.dunes.model.resource.ResourceElementCategory.class, new InvokationDisplayer("getName"));
		registerDefaultDisplayerInfo(ch.dunes.model.resource.ResourceElement.class, new InvokationDisplayer("getName"));
		registerDefaultDisplayerInfo(ch.dunes.model.authorization.AuthorizationElement.class, new InvokationDisplayer("getName"));
		registerDefaultDisplayerInfo(ch.dunes.model.authorization.AuthorizationReference.class, new InvokationDisplayer("getName"));
		// The NullObject marker gets fixed text instead of having a method invoked on it.
		registerDefaultDisplayerInfo(TypeConverter.NullObject.class, new StaticDisplayer("Null element"));
		
	}

	/**
	 * Return the Title for the given ModelObject which is formated for a nice viewing for a person (Users)
	 * @param obj which id platform independent
	 * @return The name of ModelObject and "Not set" for undefined property
	 */
	public String getDisplayableTitle(Object obj)
	{
		Displayer d;
		
		if (obj==null) return "Not set";
		
		// The class lookup runs first. For a ScriptModule its result is then discarded in favour
		// of a new OGNLDisplayer: a module helpers in category Tools is shown as "Tools /
		// helpers". Unlike getDisplayableName, no NotFoundObject check is made here.
		d = getBestMatchingDisplayer(obj.getClass());
		
		// Special case for ScriptModule Objects
		if (obj instanceof ScriptModule)
				d = new OGNLDisplayer("getScriptModuleCategory().getName()+\" / \"+getName()");
		
		// If there is no displayer we use the ObjectName
		if (d != null)
			return d.getDisplayableName(obj);
		else 
			return obj.toString();
	}

	/**
	 * Return the short identifier for the given ModelObject (like hostname,username, etc), which might be empty
	 * @param obj which id platform independent
	 * @return The short displayable name for the object or "Not set" for invalid objects
	 */
	public String getDisplayableName(Object obj)
	{
		Displayer d;
		if (obj==null) return "Not set";
		
		// This case is important if the name of the object is not set
		if (obj instanceof NotFoundObject) return "Not found";
		
		// Without a matching Displayer, the object's toString is shown, so unregistered classes
		// still produce a label.
		d = getBestMatchingDisplayer(obj.getClass());
		
		// If there is no displayer we use the ObjectName
		if (d != null)
			return d.getDisplayableName(obj);
		else 
			return obj.toString();
	}
		
	/**
	 * Returns the Displayer with the info howto get the displayable Data
	 **/
	private Displayer getBestMatchingDisplayer(Class lookupClass)
	{
		Object key;
		
		// Walks every key rather than looking up the exact class, so a Displayer registered for a
		// supertype or interface also applies to its subclasses. The first matching key in
		// Hashtable enumeration order wins. That order is not the registration order, so when two
		// registered classes both match, this code does not fix which Displayer is used.
		Enumeration e = m_map.keys();
		
		// Check if there is a dedicated mapping for this Class
		// and return it if there is one
		while(e.hasMoreElements())
		{
			key = e.nextElement();
		
			
			if( ((Class)key).isAssignableFrom(lookupClass))
			{
				// Get the Display info from our Map
				return (Displayer)m_map.get(key);
			}
		}
		
		// Null tells both callers to fall back to toString.
		return null;
	}
		
	/**
	 * A second registration for the same Class replaces the earlier Displayer, because
	 * Hashtable.put overwrites.
	 */
	private void registerDefaultDisplayerInfo(Class objClass, Displayer d)
	{		
		// Put it in the map
		m_map.put(objClass, d);
	}

	/**
	 * Every value stored in m_map must implement this; the three inner classes below are the
	 * implementations.
	 */
	public interface Displayer
	{
		public String getDisplayableName(Object targetObj);
	}
		
	/**
	 * Invoke a method and append the result
	 **/
	public class InvokationDisplayer
		implements Displayer
	{
		public String methodName;
		public String base;
		
		public InvokationDisplayer(String methodName)
		{
			this.methodName = methodName;
		}
		
		public InvokationDisplayer(String methodName,String base)
		{
			this.methodName = methodName;
			this.base = base;
		}
		
		/**
		 * Takes the object and if possible invoke the method and prefix it with the "base" string
		 **/
		public String getDisplayableName(Object obj)
		{	
			Method m;
			Object result;
			String name = "";
			
			if (obj==null) return "__NULL__";
			
			// getMethod finds only public no-argument methods, inherited ones included. Any
			// failure, such as a missing method or an exception thrown inside it, is caught and
			// its text becomes the label, still prefixed by base. A null return leaves the label
			// empty, giving for example "Item:".
			try 
			{ 
				// Get the method Object
				m = obj.getClass().getMethod(this.methodName, new Class[] {}); 
				
				result = m.invoke(obj, new Object[] {});
				
				if (result != null) name = result.toString();
			}
			catch (Exception e) 
			{ 
				name = name + (e.toString());
			}

			// if a base exist, return it adding to the result
			if (this.base != null)
				return this.base+":"+name;
			else
				return name;
		}
	
	}
	
	/** 
	 * Uses an OGNL string to get a certain name 
	 **/
	public class OGNLDisplayer
		implements Displayer
	{
		public String ognlString;
		
		public OGNLDisplayer(String ognlString)
		{
			this.ognlString = ognlString;
		}
		
		/**
		 * Take the object and apply the OGNL String
		 **/
		public String getDisplayableName(Object obj)
		{	
			Object result;
			
			String name = "";
			
			if (obj==null) return "__NULL__";
			
			// If the expression evaluates to null, the toString call throws a
			// NullPointerException. The catch turns it into the label text, the same as any other
			// evaluation failure.
			try 
			{
				// Evaluate the expression on the object
				result = Reflector.invokeExpressionOnTarget(ognlString,obj);
			
				name = result.toString();
				
				return name;
			}
			catch (Exception e) 
			{ 
				name = name + e.toString();
				return name;
			}
		}
	}
	
	/**
	 * Returns always the same String
	 **/
	public class StaticDisplayer
		implements Displayer
	{
		private String txt;
		
		public StaticDisplayer(String txt)
		{
			this.txt = txt;
		}
		
		/**
		 * Ignores its argument, so every object of the registered class gets the same text.
		 */
		public String getDisplayableName(Object obj)
		{
			return this.txt;
		}
	}
}
