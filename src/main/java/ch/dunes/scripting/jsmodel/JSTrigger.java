/*
 * Lets scripts build and inspect a PluginTrigger under the JavaScript name Trigger: a module name,
 * a timeout and a set of string properties. A trigger comes either from createInstance, which
 * wraps an existing PluginTrigger, or from the script constructor, which builds a new one.
 * Property reads and writes go through the trigger's Properties object, and each write stores the
 * changed set back on the trigger.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.vso.sdk.api.PluginTrigger;

import java.util.Enumeration;
import java.util.Properties;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSTrigger extends JSObject
{
	private static final long serialVersionUID = 1L;
	public static final String JS_NAME = "Trigger";
    
    /**
     * A null model gives null. Any creation failure is rethrown as an EvaluatorException carrying
     * the cause's text.
     */
    public static JSObject createInstance(Scriptable scope, Object databaseObject) throws EvaluatorException
    {
        if (databaseObject == null)
        {
            return null;
        }
        
        Context ctx = Context.getCurrentContext();
        final Object[] args = null;
        try
        {
            JSObject rval = (JSObject)ctx.newObject(scope, JS_NAME, new Object[]{ databaseObject });
            rval.setModelObject(databaseObject);
            
            return rval;
        }
        catch(Exception e)
        {
            throw new EvaluatorException("Cannot create " + JS_NAME + " object : " + e);
        }
    }
   
    public String getClassName()
    {
        return JS_NAME;
    }
    
    private PluginTrigger getPluginTrigger()
    {
        return (PluginTrigger) getDatabaseObject();
    }
    
    private void setPluginTrigger(PluginTrigger obj)
    {
        setModelObject(obj);
    }
    
    //---------------------------------------------------------------------------------------------------------
    // PluginTrigger methods
    //---------------------------------------------------------------------------------------------------------
    
    public void jsConstructor(String moduleName, Object timeout)
    {             
		// An absent timeout, whether null or undefined, becomes -1. A present timeout must convert
		// to a Number, or construction fails. For example, new Trigger("m", 30) stores 30 and new
		// Trigger("m") stores -1.
		Object tmp = Definitions.toJavaObject(timeout);
    	if(timeout != null && !(timeout instanceof Undefined))
    	{
	   		if(!(tmp instanceof Number))
	   			throw new EvaluatorException("Parameter 'timeout' is not a number");
	   	}
    	else
    	{
    		tmp = new Integer(-1);
    	}
    	
    	// longValue truncates a fractional timeout, so 2.7 becomes 2.
    	long value = ((Number)tmp).longValue();
    	
    	setPluginTrigger(new PluginTrigger(moduleName, value, null, null));
    }
    
    public String jsGet_moduleName() 
    {
    	return getPluginTrigger().getModuleName();
	}
		
	public long jsGet_timeout() 
	{
		return getPluginTrigger().getTimeout();
	}
		
    /**
     * Returns null both when the key is absent and when no trigger is bound. A present value is
     * wrapped for scripts through Definitions.
     */
    public Object jsFunction_getProperty(String name)
    {
        PluginTrigger pluginTrigger = getPluginTrigger();
        if (pluginTrigger != null)
        {
            Properties prop = pluginTrigger.getProperties();
            if (!prop.containsKey(name))
                return null;
            
            return Definitions.newScriptableObject(this, prop.getProperty(name));
        }
        
        return null;
    }
    
    public void jsFunction_setProperty(String name, String value)
    {
        // A null name or value is ignored without error, which also keeps null out of
        // Properties.put, since that call throws on null.
        if((name != null) && (value != null))
		{
	        PluginTrigger pluginTrigger = getPluginTrigger();
	        
	        if (pluginTrigger != null)
	        {
	            Properties prop = pluginTrigger.getProperties();
	            prop.put(name, value);
	            // Storing the set back means the change does not depend on whether getProperties
	            // returns the live set or a copy.
	            pluginTrigger.setProperties(prop);
	        }
		}
    }
        
    public Object jsGet_keys() 
    {
        PluginTrigger pluginTrigger = getPluginTrigger();
        if (pluginTrigger != null)
        {
            Properties prop = pluginTrigger.getProperties();
            // The key array is sized from the property count and filled in enumeration order. With
            // no properties the result is an empty array.
            String[] keys = new String[prop.size()];
            
            int i = 0;
            
            for(Enumeration enumeration = prop.propertyNames(); enumeration.hasMoreElements(); i++)
                keys[i] = (String)enumeration.nextElement();
            
            return Definitions.newScriptableObject(this, keys);
        }
        
        return null;
	}
}
