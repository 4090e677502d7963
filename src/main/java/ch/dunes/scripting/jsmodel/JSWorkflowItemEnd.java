/*
 * Wraps a WorkflowItemEnd for scripts as WorkflowItemEnd. It replaces only name and description,
 * so nextItem is inherited from JSWorkflowItem and reads the out item through the base class cast.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.WorkflowItemEnd;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItemEnd extends JSWorkflowItem implements Scriptable
{
    public static final String JS_NAME = "WorkflowItemEnd";
    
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
    
    private WorkflowItemEnd getWorkflowItemEnd()
    {
        return (WorkflowItemEnd) m_dbObject;
    }
    
    public String jsGet_name()
    {
        // The name is always the fixed text End, not the item's display name.
        return "End";
    }
    
    public String jsGet_description()
    {
        return getWorkflowItemEnd().getDescription();
    }
    
    public String getClassName()
    {
        return JS_NAME;
    }
}
