/*
 * Local entity view of one run of a workflow: the task id it belongs to, its execution and item
 * stacks, current item, global and business states, start and end dates, title and the running
 * user's name and password.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

import java.util.Date;

public interface WorkflowTokenLocal extends IDunesObjectLocalEntity {
    public String getId();

    public String getTaskId();

    public void setTaskId(String _taskid);

    /**
     * The stacks and states are all held as Strings; the interface sets no format, so any encoding
     * is fixed by whatever writes and reads them.
     */
    public String getWfExecutionStack();

    public void setWfExecutionStack(String _wfExecutionStack);

    public String getItemNameStack();

    public void setItemNameStack(String _itemNameStack);

    public String getItemDisplayNameStack();

    public void setItemDisplayNameStack(String _itemDisplayNameStack);

    public String getItemStackForDisplay();

    public void setItemStackForDisplay(String _itemStackForDisplay);

    public String getCurrentItemState();

    public void setCurrentItemState(String _currentItemState);

    public String getGlobalState();

    public void setGlobalState(String _iGlobalState);

    public String getBusinessState();

    public void setBusinessState(String _iBusinessState);

    public Date getStartDate();

    public void setStartDate(Date _startDate);

    public Date getEndDate();

    public void setEndDate(Date _endDate);

    public String getTitle();

    public void setTitle(String _title);

    public String getRunningUserName();

    public void setRunningUserName(String _runningUserName);

    public String getRunningPassword();

    public void setRunningPassword(String _runningPassword);
}
