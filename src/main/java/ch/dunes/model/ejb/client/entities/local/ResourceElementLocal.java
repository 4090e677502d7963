/*
 * Local EJB view of a resource element: a named item filed under a category id, with a MIME type,
 * version string, description and a long content size.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface ResourceElementLocal extends IDunesObjectLocalEntity {

    /**
     * Read-only through this view; no setter is declared.
     */
    public String getId();

    public String getName();

    public void setName(String newVal);

    public String getResourceElementCategoryId();

    public void setResourceElementCategoryId(String newVal);

    public String getMimeType();

    public void setMimeType(String newVal);

    public String getObjVersion();

    public void setObjVersion(String newVal);

    public String getDescription();

    public void setDescription(String newVal);

    /**
     * Held as a long, so values above Integer.MAX_VALUE still fit.
     */
    public long getContentSize();

    public void setContentSize(long newVal);
}
