/*
 * Local EJB view of a content record that refers to its resource element by id and carries the
 * content as a byte array.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface ResourceElementContentLocal extends IDunesObjectLocalEntity {
    public String getId();
    public String getResourceElementId();
    public void setResourceElementId(String newResourceElementId);
    public String getObfuscationOwner();
    public void setObfuscationOwner(String newObfuscationOwner);
    public byte[] getContent();
    public void setContent(byte[] newContent);
}
