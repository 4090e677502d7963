/*
 * Local EJB view of one policy template. Paired getters and setters expose its category link,
 * name, integer type, version string, description and allowed-operations string.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface PolicyTemplateLocal extends IDunesObjectLocalEntity {
    /**
     * The interface has no setId, so a caller cannot change the identifier through this view.
     */
    public String getId();
    public String getPolicyTemplateCategoryId();
    public void setPolicyTemplateCategoryId(String policyTemplateCategoryId);
    public String getName();
    public void setName(String name);
    public int getPolicyType();
    public void setPolicyType(int policyType);
    public String getObjVersion();
    public void setObjVersion(String objVersion);
    public String getDescription();
    public void setDescription(String description);
    public String getAllowedOperations();
    public void setAllowedOperations(String allowedOperations);
}
