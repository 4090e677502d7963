/*
 * Local entity view of a workflow's stored XML content, keyed by its own id and tied to a workflow
 * through the workflow id it holds.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface WorkflowContentLocal extends IDunesObjectLocalEntity {
    public String getId();

    public String getWorkflowId();

    public void setWorkflowId(String _workflowId);

    public String getXmlContent();

    public void setXmlContent(String _xmlContent);

    public String getObfuscationOwner();

    public void setObfuscationOwner(String obfuscationOwner);
}
