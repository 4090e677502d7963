/*
 * Local EJB view of a sub-workflow token's XML content, linked to its token by id.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface SubWorkflowTokenContentLocal extends IDunesObjectLocalEntity {

    public String getId();

    public String getSubWorkflowTokenId();

    public void setSubWorkflowTokenId(String newVal);

    public String getXmlContent();

    public void setXmlContent(String newVal);
}
