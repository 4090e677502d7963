/*
 * Persists a policy definition as a container-managed entity and removes its dependent rows when
 * it is deleted. getData and setData copy the fields between the Policy data object and the
 * abstract persistent fields. A few names differ: the type is kept as policyType, and the lock
 * flag as the integer objLocked. delete removes, in order, every PolicyContent for this policy id,
 * then every VersionHistory for the same id, and finally the policy entity. Generic queries go to
 * executeQuery under the entity name "Policy".
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.ejb.client.entities.local.PolicyContentLocal;
import ch.dunes.model.ejb.client.entities.local.PolicyContentLocalHome;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocal;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocalHome;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

public abstract class PolicyBean extends AbstractUUIDEntityBean implements EntityBean, IDunesObjectEntitiy{

    /*
     *   CI/M Methods
     */

    public String ejbCreate(Policy data) throws CreateException {
        // The id is set after setData, which never writes it.
        setData(data);
        setId(provideObjectUUID());
        return null;
    }

    /**
     * Keeps the id the caller passes in instead of generating one.
     */
    public String ejbCreate(Policy data, String id) throws CreateException {
        setData(data);
        setId(id);
        return null;
    }    
    
    /**
     * @see IDunesObjectEntitiy#getData()
     */
    public DunesObject getData(){
        // Builds a new Policy on every call. The id goes to the constructor and each remaining
        // field is copied one to one.
        Policy newPolicyData = new Policy(getId());
        newPolicyData.setHolderId(getHolderId());
        newPolicyData.setPolicyTemplateId(getPolicyTemplateId());
        newPolicyData.setName(getName());
        newPolicyData.setObjectName(getObjectName());
        newPolicyData.setDescription(getDescription());
        // The data object's type is stored in the policyType field.
        newPolicyData.setType(getPolicyType());
        newPolicyData.setStartMode(getStartMode());
        newPolicyData.setPriority(getPriority());
        newPolicyData.setRunningUserName(getRunningUserName());
        newPolicyData.setRunningPassword(getRunningPassword());
        newPolicyData.setSealed(getSealed());
        newPolicyData.setAllowedOperations(getAllowedOperations());
        // The lock state is persisted as an int, and setLockedAsInt converts it back on the data
        // object.
        newPolicyData.setLockedAsInt(getObjLocked());
        return newPolicyData;
    }

    /**
     * @see IDunesObjectEntitiy#setData(DunesObject)
     */
    public void setData(DunesObject data){
        // The cast throws ClassCastException if the argument is not a Policy. Every persistent
        // field except the id is overwritten from the argument.
        Policy objData = (Policy)data;
        setHolderId(objData.getHolderId());
        setPolicyTemplateId(objData.getPolicyTemplateId());
        setName(objData.getName());
        setObjectName(objData.getObjectName());
        setDescription(objData.getDescription());
        setPolicyType(objData.getType());
        setStartMode(objData.getStartMode());
        setPriority(objData.getPriority());
        setRunningUserName(objData.getRunningUserName());
        setRunningPassword(objData.getRunningPassword());
        setSealed(objData.getSealed());
        setAllowedOperations(objData.getAllowedOperations());
        // getLockedAsInt supplies the integer form that the objLocked field stores.
        setObjLocked(objData.getLockedAsInt());
    }
    
    public void delete(){
        try {
            // remove PolicyContents of this PolicyEntity
            // - get the lokal home
            PolicyContentLocalHome contentHome = (PolicyContentLocalHome)EJBHomeFactory.getFactory()
                    .lookUpHome(PolicyContentLocalHome.class, "vso-local/PolicyContent");

            // - select all relatives
            Collection contentRows = contentHome.findAllForPolicyId(getId());
            // A null collection skips the content cleanup, and an empty one deletes nothing.
            if(contentRows != null){
                // - loop over and delete
                Iterator contents = contentRows.iterator();
                while (contents.hasNext()){
                    PolicyContentLocal content = (PolicyContentLocal)contents.next();
                    // Each content row removes itself through its own delete.
                    content.delete(); //delegate call!!
                }//end loop
            }
            
            // remove VersionHistories of this PolicyEntity
            // - get the lokal home
            VersionHistoryLocalHome versionHome = (VersionHistoryLocalHome)EJBHomeFactory.getFactory()
                    .lookUpHome(VersionHistoryLocalHome.class, "vso-local/VersionHistory");

            // - select all relatives
            Collection versionRows = versionHome.findAllForDunesObjectId(getId());
            // Version histories are found by the owning object's id, which here is this policy's
            // id.
            if(versionRows != null){
                // - loop over and delete
                Iterator versions = versionRows.iterator();
                while (versions.hasNext()){
                    VersionHistoryLocal version = (VersionHistoryLocal)versions.next();
                    version.delete(); //delegate call!!
                }//end loop
            }
            
            // The policy is removed only after both kinds of dependent rows are gone. An exception
            // at any step, including either home lookup, stops the sequence and is rethrown as
            // EJBException.
            ejbContext.getEJBLocalObject().remove();
        } catch (Exception ex){
            //this went wrong -> report it to the caller
            throw new EJBException(ex);
        }
    }    

    /*
     *   cmp-fields
     */
    
    public abstract String getId();
    public abstract void setId(String id);
    
    public abstract String getHolderId();
    public abstract void setHolderId(String holderId);
    
    public abstract String getPolicyTemplateId();
    public abstract void setPolicyTemplateId(String policyTemplateId);

    public abstract String getName();
    public abstract void setName(String name);
    
    public abstract String getObjectName();
    public abstract void setObjectName(String objectName);
    
    public abstract String getDescription();
    public abstract void setDescription(String description);
    
    public abstract int getPolicyType();
    public abstract void setPolicyType(int policyType);
    
    public abstract int getStartMode();
    public abstract void setStartMode(int startMode);
    
    public abstract int getPriority();
    public abstract void setPriority(int priority);
    
    public abstract String getRunningUserName();
    public abstract void setRunningUserName(String runningUserName);
    
    public abstract String getRunningPassword();
    public abstract void setRunningPassword(String runningPassword);
    
    public abstract int getSealed();
    public abstract void setSealed(int sealed);
    
    public abstract String getAllowedOperations();
    public abstract void setAllowedOperations(String allowedOperations);
    
    /**
     * The lock flag is stored as an int rather than a boolean, which is why the mapping uses the
     * AsInt accessors.
     */
    public abstract int getObjLocked();
    public abstract void setObjLocked(int objLocked);
    
    /**
     * Each ejbPostCreate must mirror an ejbCreate signature under the EJB contract. Neither one
     * has work to do after creation.
     */
    public void ejbPostCreate(Policy data) throws CreateException { }
    public void ejbPostCreate(Policy data, String id) throws CreateException {}

    /**
     * @see IDunesObjectEntitiy#ejbHomeSelectForQuery(DunesQuery)
     */
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
        return super.executeQuery("Policy", query);
    }    
}
