/*
 * Local entity view of an input request raised for a workflow token, holding its name, LDAP group
 * name, description, creation date and an integer state.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

import java.util.Date;

public interface WorkflowInputLocal extends IDunesObjectLocalEntity {
    public String getId();

    public String getWorkflowTokenId();

    public void setWorkflowTokenId(String _workflowTokenId);

    public String getName();

    public void setName(String _name);

    public String getLdapGroupName();

    public void setLdapGroupName(String _name);

    public Date getCreationDate();

    public void setCreationDate(Date _date);

    /**
     * The state is a plain int, and WorkflowInputLocalHome.findAllForState selects on this same
     * value.
     */
    public int getInputState();

    public void setInputState(int _state);

    public String getDescription();

    public void setDescription(String _descr);
}
