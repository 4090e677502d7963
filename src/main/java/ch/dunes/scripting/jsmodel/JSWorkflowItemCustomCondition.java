/*
 * Exposes a WorkflowItemCustomCondition to scripts as WorkflowCustomConditionItem, adding the
 * condition's script text and its two branches to the item properties. The true branch is the
 * item's regular out item and the false branch is its alternative out item, both wrapped through
 * Definitions.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.WorkflowItemCustomCondition;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItemCustomCondition extends JSWorkflowItem implements Scriptable
{
    public static final String JS_NAME = "WorkflowCustomConditionItem";
    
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
    
    private WorkflowItemCustomCondition getWorkflowItemCustomCondition()
    {
        return (WorkflowItemCustomCondition) m_dbObject;
    }
    
    public String jsGet_name()
    {
        return getWorkflowItemCustomCondition().getDisplayName();
    }
    
    public String jsGet_description()
    {
        return getWorkflowItemCustomCondition().getDescription();
    }
    
    public JSWorkflowItem jsGet_nextItem()
    {
        return (JSWorkflowItem)Definitions.newScriptableObject(this, getWorkflowItemCustomCondition().getOutItem());
    }

    /**
     * nextItemTrue and nextItem always give the same item, because this getter simply calls
     * jsGet_nextItem.
     */
    public JSWorkflowItem jsGet_nextItemTrue()
    {
        return jsGet_nextItem();
    }

    public JSWorkflowItem jsGet_nextItemFalse()
    {
        // The false branch is the only getter here that reads getAltOutItem.
        return (JSWorkflowItem)Definitions.newScriptableObject(this, getWorkflowItemCustomCondition().getAltOutItem());
    }

    public String jsGet_script()
    {
        // Returns the stored script content as text.
        return getWorkflowItemCustomCondition().getScriptContent();
    }
    
    public String getClassName()
    {
        return JS_NAME;
    }
}
