/*
 * Wraps a WorkflowItem for scripts as WorkflowItem, exposing its display name, description and the
 * item that follows it. The specialised item wrappers in this package extend it and replace these
 * getters with versions that cast to their own model types.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.WorkflowItem;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItem extends JSObject implements Scriptable
{
    public static final String JS_NAME = "WorkflowItem";
    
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
    
    private WorkflowItem getWorkflowItem()
    {
        // Casts the model field, which the factory binds with setModelObject right after creation.
        return (WorkflowItem) m_dbObject;
    }
    
    public String jsGet_name()
    {
        return getWorkflowItem().getDisplayName();
    }
    
    public String jsGet_description()
    {
        return getWorkflowItem().getDescription();
    }
    
    public JSWorkflowItem jsGet_nextItem()
    {
        // The cast requires Definitions to return a JSWorkflowItem or one of its subclasses for
        // the out item. Following nextItem repeatedly lets a script walk the item chain one step
        // at a time.
        return (JSWorkflowItem)Definitions.newScriptableObject(this, getWorkflowItem().getOutItem());
    }
    
    public String getClassName()
    {
        return JS_NAME;
    }
}
