/*
 * Local entity view of a stored workflow definition: its category id, names, version, description,
 * allowed operations, reference types, lock flag and restart mode.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface WorkflowLocal extends IDunesObjectLocalEntity {
    public String getId();

    public String getWorkflowCategoryId();

    public void setWorkflowCategoryId(String _categoryid);

    public String getName();

    public void setName(String _name);

    public String getObjectName();

    public void setObjectName(String _objname);

    public String getObjVersion();

    public void setObjVersion(String _objversion);

    public String getDescription();

    public void setDescription(String _description);

    public String getAllowedOperations();

    public void setAllowedOperations(String _operations);

    public String getReferenceTypes();

    public void setReferenceTypes(String _reftypes);

    /**
     * Locking and restart mode are plain ints and operations and reference types single strings;
     * the interface puts no range or format on any of these values.
     */
    public int getObjLocked();

    public void setObjLocked(int _locked);

    public int getRestartMode();

    public void setRestartMode(int _mode);
}
