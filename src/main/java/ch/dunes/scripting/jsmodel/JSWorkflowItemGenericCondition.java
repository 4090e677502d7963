/*
 * Exposes a WorkflowItemGenericCondition to scripts as WorkflowGenericConditionItem, with its
 * display name, description, script text and two branches. The true branch is the regular out item
 * and the false branch is the alternative out item, each wrapped through Definitions and cast to
 * JSWorkflowItem.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.WorkflowItemGenericCondition;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItemGenericCondition extends JSWorkflowItem implements Scriptable
{
    public static final String JS_NAME = "WorkflowGenericConditionItem";
    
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
    
    private WorkflowItemGenericCondition getWorkflowItemGenericCondition()
    {
        return (WorkflowItemGenericCondition) m_dbObject;
    }
    
    public String jsGet_name()
    {
        return getWorkflowItemGenericCondition().getDisplayName();
    }
    
    public String jsGet_description()
    {
        return getWorkflowItemGenericCondition().getDescription();
    }
    
    public JSWorkflowItem jsGet_nextItem()
    {
        return (JSWorkflowItem)Definitions.newScriptableObject(this, getWorkflowItemGenericCondition().getOutItem());
    }

    /**
     * nextItemTrue always equals nextItem, because this getter simply calls jsGet_nextItem.
     */
    public JSWorkflowItem jsGet_nextItemTrue()
    {
        return jsGet_nextItem();
    }
    
    public JSWorkflowItem jsGet_nextItemFalse()
    {
        // The false branch is the only getter here that reads getAltOutItem.
        return (JSWorkflowItem)Definitions.newScriptableObject(this, getWorkflowItemGenericCondition().getAltOutItem());
    }

    public String jsGet_script()
    {
        // Returns the stored script content as text.
        return getWorkflowItemGenericCondition().getScriptContent();
    }
    
    public String getClassName()
    {
        return JS_NAME;
    }
}
