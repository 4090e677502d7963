/*
 * Local EJB view of a script module category with an immutable id and an editable name and
 * description.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface ScriptModuleCategoryLocal extends IDunesObjectLocalEntity {
    public String getId();
    public String getName();
    public void setName(String newName);
    public String getDescription();
    public void setDescription(String newDescription);
}
