/*
 * Wraps a WorkflowItemInput for scripts as WorkflowInputItem, exposing its display name,
 * description and following item. The getters are the same as the base item's, but each casts the
 * model to WorkflowItemInput.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.WorkflowItemInput;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItemInput extends JSWorkflowItem implements Scriptable
{
    public static final String JS_NAME = "WorkflowInputItem";
    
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
    
    private WorkflowItemInput getWorkflowItemInput()
    {
        // Casts the model field, which the factory binds with setModelObject right after creation.
        return (WorkflowItemInput) m_dbObject;
    }
    
    public String jsGet_name()
    {
        return getWorkflowItemInput().getDisplayName();
    }
    
    public String jsGet_description()
    {
        return getWorkflowItemInput().getDescription();
    }
    
    public JSWorkflowItem jsGet_nextItem()
    {
        // The out item is wrapped through Definitions, and the cast needs that call to return a
        // JSWorkflowItem or one of its subclasses.
        return (JSWorkflowItem)Definitions.newScriptableObject(this, getWorkflowItemInput().getOutItem());
    }
    
    public String getClassName()
    {
        return JS_NAME;
    }
}
