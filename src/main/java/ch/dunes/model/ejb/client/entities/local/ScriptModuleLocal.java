/*
 * Local EJB view of a script module: a named entry under a category id whose parameters are held
 * as an XML string. It also holds a return type, an integer mode, a version, a description,
 * allowed operations, and integer lock and purpose fields.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface ScriptModuleLocal extends IDunesObjectLocalEntity {
    public String getId();
    public String getScriptModuleCategoryId();
    public void setScriptModuleCategoryId(String newScriptModuleCategoryId);
    public String getName();
    public void setName(String newName);
    public String getXmlParameter();
    public void setXmlParameter(String newXmlParameter);
    public String getReturnType();
    public void setReturnType(String newReturnType);
    /**
     * Script mode, lock and action purpose are each a plain int; callers pass raw codes.
     */
    public int getScriptMode();
    public void setScriptMode(int newScriptMode);
    public String getObjVersion();
    public void setObjVersion(String newObjVersion);
    public String getDescription();
    public void setDescription(String newDescription);
    public String getAllowedOperations();
    public void setAllowedOperations(String newAllowedOperations);
    /**
     * Stored as an int rather than a boolean.
     */
    public int getObjLocked();
    public void setObjLocked(int newObjLocked);
    public int getActionPurpose();
    public void setActionPurpose(int newActionPurpose);
}
