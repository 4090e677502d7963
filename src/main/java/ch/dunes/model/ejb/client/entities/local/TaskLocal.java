/*
 * Local EJB view of a scheduled task tied to a workflow id. It holds XML parameters, an integer
 * state and restart mode, an execution date, and recurrence pattern, cycle and end date. It also
 * holds the last execution date, the running-user fields and a description.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface TaskLocal extends IDunesObjectLocalEntity {
    public String getId();
    public String getWorkflowId();
    public void setWorkflowId(String workflowId);
    public String getName();
    public void setName(String name);
    public String getXmlParameters();
    public void setXmlParameters(String xmlParameters);
    /**
     * State and restart mode are raw int codes.
     */
    public int getTaskState();
    public void setTaskState(int taskState);
    /**
     * Uses java.util.Date; TaskLocalHome's date-range finders search over task dates.
     */
    public java.util.Date getExecutionDate();
    public void setExecutionDate(java.util.Date executionDate);
    public String getRecurrencePattern();
    public void setRecurrencePattern(String recurrencePattern);
    public String getRecurrenceCycle();
    public void setRecurrenceCycle(String recurrenceCycle);
    /**
     * A separate end date bounds the recurrence, alongside the pattern and cycle strings.
     */
    public java.util.Date getRecurrenceEndDate();
    public void setRecurrenceEndDate(java.util.Date recurrenceEndDate);
    /**
     * Kept apart from getExecutionDate, so a task can record when it last ran as well as its
     * scheduled time.
     */
    public java.util.Date getLastExecutionDate();
    public void setLastExecutionDate(java.util.Date lastExecutionDate);
    public String getRunningUserName();
    public void setRunningUserName(String runningUserName);
    public String getRunningPassword();
    public void setRunningPassword(String runningPassword);
    public String getDescription();
    public void setDescription(String description);
    public int getRestartMode();
    public void setRestartMode(int restartMode);
}
