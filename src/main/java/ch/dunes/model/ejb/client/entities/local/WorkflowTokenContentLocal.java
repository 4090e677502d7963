/*
 * Local entity view of the XML content kept for one workflow token, linked to it by the token id.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface WorkflowTokenContentLocal extends IDunesObjectLocalEntity {
    public String getId();

    public String getWorkflowTokenId();

    public void setWorkflowTokenId(String _workflowtokenId);

    public String getXmlContent();

    public void setXmlContent(String _xmlContent);
}
