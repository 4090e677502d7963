/*
 * Local entity view of the XML content stored for one workflow input, linked to it by the workflow
 * input id.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface WorkflowInputContentLocal extends IDunesObjectLocalEntity {
    public String getId();

    public String getWorkflowInputId();

    public void setWorkflowInputId(String _workflowInputId);

    public String getXmlContent();

    public void setXmlContent(String _xmlContent);
}
