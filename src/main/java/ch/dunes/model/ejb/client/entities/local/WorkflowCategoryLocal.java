/*
 * Local EJB view of a workflow category that can nest under another category through its parent
 * id, with an editable name and description.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface WorkflowCategoryLocal extends IDunesObjectLocalEntity {
    public String getId();
    public String getParentCategoryId();
    public void setParentCategoryId(String parentCategoryId);
    public String getName();
    public void setName(String name);
    public String getDescription();
    public void setDescription(String description);
}
