/*
 * The scripting Task object for a task of the server's task center (a scheduled workflow run).
 * Reads come from the Task; changes are stored through the task factory.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.task.ITaskFactory;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.WorkflowTokenAttribute;

import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.mozilla.javascript.EvaluatorException;

/**
 * Getters read the Task held by JSTask on each call. Setters first change the Task and then call
 * update() to store it through the factory. cancel, suspend and resume call the factory first and
 * change the local state only after that call returns.
 */
public class JSTask_Dunes extends JSTask_Abstract
{
    public JSTask_Dunes(JSTask task)
    {
        super(task);
    }

    protected Task getTask()
    {
        return (Task)m_task.getDatabaseObject();
    }

    protected ITaskFactory getTaskFactory()
    {
        // Only changes need the factory; reads work without one.
        ITaskFactory factory = m_task.getFactory();
        if (factory == null)
            throw new EvaluatorException("No factory available for task");
        return factory;
    }

    /**
     * "pending", "running", "finished", "suspended", "canceled", "failed" or "unknown".
     */
    public String jsGet_state()
    {
        // Maps the task's numeric state to a script string; STATE_ERROR is reported as "failed"
        // and any state outside the list as "unknown".
        switch (getTask().getState()) {
        case Task.STATE_PENDING: return "pending";
        case Task.STATE_RUNNING: return "running";
        case Task.STATE_FINISHED: return "finished";
        case Task.STATE_SUSPENDED: return "suspended";
        case Task.STATE_CANCELED: return "canceled";
        case Task.STATE_ERROR: return "failed";
        default: return "unknown";
        }
    }

    public String jsGet_operation()
    {
        return getTask().getDescription();
    }

    /**
     * A task runs its workflow in one step: 100 once finished, else 0.
     */
    public float jsGet_percentCompleted()
    {
        return getTask().getState() == Task.STATE_FINISHED ? 100f : 0f;
    }

    public String jsGet_error()
    {
        // The message only names the task; null while the task is not in the error state.
        return getTask().getState() == Task.STATE_ERROR ? "Task '" + getTask().getName() + "' failed" : null;
    }

    public void jsFunction_cancel() throws EvaluatorException
    {
        try {
            // The factory call comes first, so when it throws, the local Task keeps its old state
            // and the error reaches the script as an EvaluatorException.
            getTaskFactory().updateTaskState(getTask(), Task.STATE_CANCELED, new Date());
            getTask().setState(Task.STATE_CANCELED);
        } catch (Exception e) {
            throw new EvaluatorException("Unable to cancel task : " + e.getMessage());
        }
    }

    public void jsFunction_suspend() throws EvaluatorException
    {
        try {
            getTaskFactory().suspendTask(getTask());
            getTask().setState(Task.STATE_SUSPENDED);
        } catch (Exception e) {
            throw new EvaluatorException("Unable to suspend task : " + e.getMessage());
        }
    }

    public void jsFunction_resume() throws EvaluatorException
    {
        try {
            getTaskFactory().resumeTask(getTask());
            // A resumed task is shown locally as pending, waiting for its next execution.
            getTask().setState(Task.STATE_PENDING);
        } catch (Exception e) {
            throw new EvaluatorException("Unable to resume task : " + e.getMessage());
        }
    }

    public Date jsGet_executionDate() throws EvaluatorException
    {
        return getTask().getExecutionDate();
    }

    public void jsSet_executionDate(Object value) throws EvaluatorException
    {
        Object date = Definitions.toJavaObject(value);
        // Any value that Definitions.toJavaObject does not turn into a java.util.Date is refused
        // before the task is touched.
        if (!(date instanceof Date))
            throw new EvaluatorException("'executionDate' is not a Date object !");
        getTask().setExecutionDate((Date)date);
        // The date is set on the local Task before storing, so if update() throws, the local
        // object already carries the new date.
        update();
    }

    /**
     * The task's input values by parameter name, as a Properties object.
     */
    public Object jsGet_parameters() throws EvaluatorException
    {
        // The table is built fresh on each read, so edits to the returned Properties reach the
        // task only when they are assigned back through the parameters setter.
        Hashtable<Object, Object> values = new Hashtable<Object, Object>();
        Collection<WorkflowTokenAttribute> params = getTask().getParameters();
        if (params != null) {
            for (WorkflowTokenAttribute att : params) {
                // Entries without a name or a value are skipped because a Hashtable holds no
                // nulls.
                if (att.getName() != null && att.getValue() != null)
                    values.put(att.getName(), att.getValue());
            }
        }
        return JSProperties.createInstance(m_task, values);
    }

    /**
     * Replaces the values of the workflow's inputs that the Properties hold.
     */
    public void jsSet_parameters(Object value) throws EvaluatorException
    {
        Object javaValue = Definitions.toJavaObject(value);
        if (!(javaValue instanceof Map))
            throw new EvaluatorException("'parameters' is not a Properties object !");
        // Only names already on the task are looked up, and their order is kept. For example, with
        // parameters a and b and the map {a: 5, c: 1}, a is rebuilt from 5 using a's type, b is
        // kept as it is, and c is ignored.
        Collection<WorkflowTokenAttribute> params = new Vector<WorkflowTokenAttribute>();
        Collection<WorkflowTokenAttribute> old = getTask().getParameters();
        if (old != null) {
            for (WorkflowTokenAttribute att : old) {
                Object v = ((Map)javaValue).get(att.getName());
                if (v != null)
                    params.add(toAttribute(att.getName(), att.getType(), v));
                else
                    params.add(att);
            }
        }
        getTask().setParameters(params);
        update();
    }

    public void jsFunction_addParameter(String name, Object value) throws EvaluatorException
    {
        // Rebuilds the list without the named parameter while remembering its type, then appends
        // the new value at the end. For example, [a, b] with addParameter("a", 3) becomes [b,
        // a=3]. A name the task does not have throws and changes nothing.
        Collection<WorkflowTokenAttribute> params = new Vector<WorkflowTokenAttribute>();
        Collection<WorkflowTokenAttribute> old = getTask().getParameters();
        String type = null;
        if (old != null) {
            for (Iterator<WorkflowTokenAttribute> it = old.iterator(); it.hasNext();) {
                WorkflowTokenAttribute att = it.next();
                if (att.getName().equals(name))
                    type = att.getType();
                else
                    params.add(att);
            }
        }
        if (type == null)
            throw new EvaluatorException("Task has no parameter '" + name + "'");
        params.add(toAttribute(name, type, Definitions.toJavaObject(value)));
        getTask().setParameters(params);
        update();
    }

    private WorkflowTokenAttribute toAttribute(String name, String type, Object value)
    {
        // The attribute stores its value as text, so the shared TypeConverter writes the value in
        // the string form of the parameter's declared type; a conversion failure names the
        // parameter in the EvaluatorException.
        WorkflowTokenAttribute wta = new WorkflowTokenAttribute(name, type);
        try {
            StringBuffer buff = new StringBuffer();
            TypeConverter.getSharedConverter().toString(buff, type, value, new ConvertorContext());
            wta.setValue(buff.toString());
        } catch (Exception e) {
            throw new EvaluatorException("Unable to convert parameter '" + name + "' : " + e.getMessage());
        }
        return wta;
    }

    public Boolean jsGet_restartInPast() throws EvaluatorException
    {
        return Boolean.valueOf(getTask().shouldRestartInThePast());
    }

    public void jsSet_restartInPast(Boolean restartInPast) throws EvaluatorException
    {
        // Null and false both select the normal restart mode.
        getTask().setRestartMode(restartInPast != null && restartInPast.booleanValue() ? Task.MODE_RESTART_IN_THE_PAST : Task.MODE_NORMAL);
        update();
    }

    public Boolean jsGet_isRecurrent()
    {
        // A task counts as recurrent when it has any recurrence pattern.
        return Boolean.valueOf(getTask().getRecurrencePattern() != null);
    }

    public String jsGet_name()
    {
        return getTask().getName();
    }

    public JSWorkflow jsGet_workflow()
    {
        if (getTask().getWorkflow() == null)
            return null;
        return (JSWorkflow)Definitions.newScriptableObject(m_task, getTask().getWorkflow());
    }

    /**
     * The workflow tokens the task has started.
     */
    public Object jsGet_executions()
    {
        // Each workflow token is wrapped for scripts, then the array is wrapped; a null collection
        // gives an empty array.
        Collection tokens = getTask().getWorkflowTokens();
        Object[] result = new Object[tokens == null ? 0 : tokens.size()];
        if (tokens != null) {
            int i = 0;
            for (Iterator it = tokens.iterator(); it.hasNext(); i++) {
                result[i] = Definitions.newScriptableObject(m_task, it.next());
            }
        }
        return Definitions.newScriptableObject(m_task, result);
    }

    /**
     * Stores the whole Task through the factory and rethrows any failure as an EvaluatorException,
     * so every setter either persists the change or reports it.
     */
    private void update()
    {
        try {
            getTaskFactory().updateTask(getTask());
        } catch (Exception e) {
            throw new EvaluatorException("Unable to update task : " + e.getMessage());
        }
    }
}
