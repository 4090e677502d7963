/*
 * Local EJB view of a sub-workflow token. It links by id to a workflow, a workflow token and a
 * parent token, and holds a server URI, a global state string, an item name and running-user
 * fields.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface SubWorkflowTokenLocal extends IDunesObjectLocalEntity {
    public String getId();
    public String getWorkflowId();
    public void setWorkflowId(String workflowId);
    public String getWorkflowTokenId();
    public void setWorkflowTokenId(String workflowTokenId);
    /**
     * Holds the parent token id that SubWorkflowTokenLocalHome.findAllForParentWorkflowTokenId
     * searches on.
     */
    public String getParentWfTokenId();
    public void setParentWfTokenId(String parentWfTokenId);
    public String getServerUri();
    public void setServerUri(String serverUri);
    /**
     * State is kept as a String here, unlike the int state codes in other entities of this
     * package.
     */
    public String getGlobalState();
    public void setGlobalState(String globalState);
    public String getItemName();
    public void setItemName(String itemName);
    public String getRunningUserName();
    public void setRunningUserName(String runningUserName);
    public String getRunningPassword();
    public void setRunningPassword(String runningPassword);
}
