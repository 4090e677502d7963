/*
 * Exposes a ModuleInfo record to scripts under the JavaScript class name _PluginModuleDescription,
 * with read-only access to its name, description, version and declared types. createInstance
 * creates the scripted object through the current Rhino context and then binds the model object,
 * and every getter casts that bound object back to ModuleInfo.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKTypeDescription;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSSDKModuleDescription extends JSObject
{
    public static final String JS_NAME = "_PluginModuleDescription";
    
    /**
     * A null model object gives null instead of an empty wrapper. Any failure inside the try block
     * is rethrown as an EvaluatorException whose message carries the cause's text, including a
     * NullPointerException when no context is current on this thread.
     */
    public static JSObject createInstance(Scriptable scope, Object databaseObject) throws EvaluatorException
    {
        if(databaseObject == null)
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
    
    public ModuleInfo getModuleInfo()
    {
        return (ModuleInfo)getDatabaseObject();
    }
    
    public String jsGet_name()
    {
        return getModuleInfo().getModuleName();
    }
    
    public String jsGet_description()
    {
        return getModuleInfo().getModuleDescription();
    }
    
    public String jsGet_version()
    {
        return getModuleInfo().getModuleVersion();
    }
    
    /**
     * Each declared type is wrapped on its own, then the whole array is wrapped again so scripts
     * receive a JavaScript array. A module with no declared types yields an empty array, and the
     * cast requires Definitions to produce a JSSDKTypeDescription for each SDKTypeDescription.
     */
    public Object jsGet_types()
    {    	
    	SDKTypeDescription[] tmp = getModuleInfo().getDeclaredSDKTypes();
    	JSSDKTypeDescription[] typeDescription_a = new JSSDKTypeDescription[tmp.length];
    	
    	for(int i = 0; i < tmp.length; i++)
    		typeDescription_a[i] = (JSSDKTypeDescription) Definitions.newScriptableObject(this, tmp[i]);
    	
    	return Definitions.newScriptableObject(this, typeDescription_a);	
    }
}
