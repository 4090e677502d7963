/*
 * Wraps an SDKTypeDescription for scripts as _PluginTypeDescription, with read-only access to its
 * kind, type and description. createInstance creates the object in the given scope and then binds
 * the model object, which each getter casts back through getSDKTypeDescription.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.sdk.SDKTypeDescription;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSSDKTypeDescription extends JSObject
{
    public static final String JS_NAME = "_PluginTypeDescription";
    
    /**
     * A null model gives null. Any creation failure is rethrown as an EvaluatorException carrying
     * the cause's text.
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
    
    public SDKTypeDescription getSDKTypeDescription()
    {
        return (SDKTypeDescription)getDatabaseObject();
    }
    
    /**
     * Scripts reading name and reading type get the same string, because both getters call
     * getType.
     */
    public String jsGet_name()
    {
    	return getSDKTypeDescription().getType();   // Use type value !
    }
    
    public String jsGet_kind()
    {
        return getSDKTypeDescription().getKind();
    }
    
    public String jsGet_type()
    {
        return getSDKTypeDescription().getType();
    }
    
    public String jsGet_description()
    {
        return getSDKTypeDescription().getDescription();
    }
}
