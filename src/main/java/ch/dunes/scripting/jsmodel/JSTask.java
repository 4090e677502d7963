/*
 * Presents a Task to scripts under the name Task and forwards almost every property and function
 * to a helper object. createInstance creates the scripted object and then calls setModelObject,
 * which both stores the model and chooses the helper, so the helper exists only after that call.
 * Only the id is read from the base object. State, progress, scheduling, parameters and the
 * cancel, suspend and resume calls all go through the helper.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.task.Task;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSTask extends JSObject
{
    public static final String JS_NAME = "Task";
    
    /**
     * Assigned only in setModelObject. Every delegating getter, setter and function below reads
     * it.
     */
    protected JSTask_Abstract m_helper;

    /**
     * Unlike the other wrappers in this package, this factory returns the JSTask type. A null
     * model gives null. Any failure is rethrown as an EvaluatorException with the cause's text,
     * including the IllegalArgumentException raised for a model that is not a Task.
     */
    public static JSTask createInstance(Scriptable scope, Object databaseObject) throws EvaluatorException
    {
        if(databaseObject == null)
        {
            return null;
        }
        
        Context ctx = Context.getCurrentContext();
        final Object[] args = null;
        try
        {
            JSTask rval = (JSTask)ctx.newObject(scope, JS_NAME, new Object[]{ databaseObject });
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
    
    protected void setModelObject(Object databaseObject)
    {
        // The superclass stores the model first. Only a Task then gets a helper, and any other
        // value ends the call with an IllegalArgumentException.
        super.setModelObject(databaseObject);
        
        if(databaseObject instanceof Task)
        {
            m_helper = new JSTask_Dunes(this);
        }
        else
        {
        	throw new IllegalArgumentException("Unable to wrap scriptable object : " + databaseObject);
        }
    }

    public String jsGet_state()
    {
        return m_helper.jsGet_state();
    }

    public String jsGet_operation()
    {
        return m_helper.jsGet_operation();
    }

    public float jsGet_percentCompleted()
    {
        return m_helper.jsGet_percentCompleted();
    }

    public String jsGet_error()
    {
        return m_helper.jsGet_error();
    }

    public void jsFunction_cancel() throws EvaluatorException
    {
        m_helper.jsFunction_cancel();
    }
    
    public void jsFunction_suspend() throws EvaluatorException
    {
        m_helper.jsFunction_suspend();
    }
    
    public void jsFunction_resume() throws EvaluatorException
    {
        m_helper.jsFunction_resume();
    }

    /**
     * The id comes from the base class, not from the helper.
     */
    public String jsGet_id()
    {
        return getID();
    }
    
    public Date jsGet_executionDate() throws EvaluatorException
    {
        return m_helper.jsGet_executionDate();
    }

    /**
     * The raw script value is passed on as an Object without conversion here.
     */
    public void jsSet_executionDate(Object value) throws EvaluatorException
    {
        m_helper.jsSet_executionDate(value);
    }
    
    public Object jsGet_parameters() throws EvaluatorException
    {
        return m_helper.jsGet_parameters();
    }
    
    public void jsSet_parameters(Object value) throws EvaluatorException
    {
        m_helper.jsSet_parameters(value);
    }

    public void jsFunction_addParameter(String name, Object value) throws EvaluatorException
    {
        m_helper.jsFunction_addParameter(name, value);
    }

    public Boolean jsGet_restartInPast() throws EvaluatorException
    {
        return m_helper.jsGet_restartInPast();
    }

    public void jsSet_restartInPast(Boolean restartInPast) throws EvaluatorException
    {
        m_helper.jsSet_restartInPast(restartInPast);
    }

    public Boolean jsGet_isRecurrent()
    {
        return m_helper.jsGet_isRecurrent();
    }

    public String jsGet_name()
    {
        return m_helper.jsGet_name();
    }

    public JSWorkflow jsGet_workflow()
    {
        return m_helper.jsGet_workflow();
    }

    public Object jsGet_executions()
    {
        return m_helper.jsGet_executions();
    }

}
