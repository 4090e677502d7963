/*
 * The part of the scripting Task object that depends on the kind of task behind it. JSTask
 * forwards its properties and functions here.
 */
package ch.dunes.scripting.jsmodel;

import java.util.Date;

import org.mozilla.javascript.EvaluatorException;

/**
 * Each implementation keeps the JSTask it serves and reaches the task's model and factory through
 * it. Changes go through the setters and functions, which throw EvaluatorException when the change
 * cannot be made.
 */
public abstract class JSTask_Abstract
{
    /**
     * Set once by the constructor and used for every lookup of the underlying task.
     */
    protected JSTask m_task;

    public JSTask_Abstract(JSTask task)
    {
        m_task = task;
    }

    public abstract String jsGet_state();

    public abstract String jsGet_operation();

    public abstract float jsGet_percentCompleted();

    public abstract String jsGet_error();

    public abstract void jsFunction_cancel() throws EvaluatorException;

    public abstract void jsFunction_suspend() throws EvaluatorException;

    public abstract void jsFunction_resume() throws EvaluatorException;

    public abstract Date jsGet_executionDate() throws EvaluatorException;

    public abstract void jsSet_executionDate(Object value) throws EvaluatorException;

    public abstract Object jsGet_parameters() throws EvaluatorException;

    public abstract void jsSet_parameters(Object value) throws EvaluatorException;

    public abstract void jsFunction_addParameter(String name, Object value) throws EvaluatorException;

    public abstract Boolean jsGet_restartInPast() throws EvaluatorException;

    public abstract void jsSet_restartInPast(Boolean restartInPast) throws EvaluatorException;

    public abstract Boolean jsGet_isRecurrent();

    public abstract String jsGet_name();

    public abstract JSWorkflow jsGet_workflow();

    public abstract Object jsGet_executions();
}
