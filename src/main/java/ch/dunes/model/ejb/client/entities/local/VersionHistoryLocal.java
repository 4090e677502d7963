/*
 * Local EJB view of a version history record. It refers to an object by id, holds XML content, and
 * keeps a byte-array signature of the last content.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface VersionHistoryLocal extends IDunesObjectLocalEntity {
    public String getId();
    public String getDunesObjectId();
    public void setDunesObjectId(String dunesObjectId);
    public String getXmlContent();
    public void setXmlContent(String xmlContent);
    /**
     * Held as raw bytes rather than a String.
     */
    public byte[] getLastContentSignature();
    public void setLastContentSignature(byte[] lastContentSignature);
}
