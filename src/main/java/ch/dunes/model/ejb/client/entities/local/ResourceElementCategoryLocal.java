/*
 * Local EJB view of a resource element category that can sit under another category through its
 * parent id. Its name and description can be changed, but its id cannot.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface ResourceElementCategoryLocal extends IDunesObjectLocalEntity {

    public String getId();

    public String getName();

    public void setName(String newVal);

    public String getParentCategoryId();

    public void setParentCategoryId(String newVal);

    public String getDescription();

    public void setDescription(String newVal);
}
