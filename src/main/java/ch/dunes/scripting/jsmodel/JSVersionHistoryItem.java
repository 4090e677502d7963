/*
 * Exposes one VersionHistoryItem to scripts as VersionHistoryItem, with read-only comment, date,
 * version and user values. The getters cast the model field m_dbObject, which createInstance fills
 * right after it creates the object in the given scope.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.dunes.VersionHistoryItem;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSVersionHistoryItem extends JSObject
{
   public static final String JS_NAME = "VersionHistoryItem";
   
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
    
    private VersionHistoryItem getVersionHistoryItem()
    {
        return (VersionHistoryItem) m_dbObject;
    }
    
    public String jsGet_comment()
    {
        return getVersionHistoryItem().getComment();
    }
    
    /**
     * Only the date is wrapped through Definitions. The other values are returned as plain
     * strings.
     */
    public Object jsGet_date()
    {
        return Definitions.newScriptableObject(this, getVersionHistoryItem().getDate());
    }
    
    public String jsGet_version()
    {
        return getVersionHistoryItem().getVersion();
    }
    
    /**
     * The user property reads the item's username.
     */
    public String jsGet_user()
    {
        return getVersionHistoryItem().getUsername();
    }
    
    public String getClassName()
    {
        return JS_NAME;
    }
}
