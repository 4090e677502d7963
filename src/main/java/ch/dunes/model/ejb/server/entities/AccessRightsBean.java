/*
 * Maps an AccessRights value object onto an abstract entity bean whose persistent fields exist
 * only as abstract getters and setters, so the container supplies the storage. Each ejbCreate
 * copies the fields in through setData and then sets the key, either from the inherited
 * provideObjectUUID or from the caller's id. getData builds a fresh AccessRights from the stored
 * fields on every call. Queries go to the inherited executeQuery under the name "AccessRights".
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

public abstract class AccessRightsBean 
extends AbstractUUIDEntityBean
implements EntityBean, IDunesObjectEntitiy {
    
	
	/**
	 * Returns null, as a container-managed entity's ejbCreate does; the container takes the key
	 * from the id field set here.
	 */
	public String ejbCreate(AccessRights data) 
	throws CreateException {
		this.setData(data);
		this.setId(this.provideObjectUUID());
		return null;
	}
	
	public String ejbCreate(AccessRights data, String id) 
	throws CreateException {
		this.setData(data);
		this.setId(id);
		return null;
	}
	
	public DunesObject getData() {
		AccessRights newAccessRightsData = new AccessRights(this.getId());
	    
	    // The owner id is stored in the dunesObjectId field, and setData maps it back the same
	    // way, so a change to one side needs the same change on the other.
	    newAccessRightsData.setOwnerId(this.getDunesObjectId());    
	    newAccessRightsData.setLdapNamespace(this.getLdapNamespace());  
	    newAccessRightsData.setRights(this.getRights());    
    
	    return newAccessRightsData;
	}
	
	public void setData(DunesObject data) {
		// Any other DunesObject subtype fails here with a ClassCastException, and a null argument
		// fails at the first getter.
		AccessRights objData = (AccessRights) data;
	    
	    this.setDunesObjectId(objData.getOwnerId());  
	    this.setLdapNamespace(objData.getLdapNamespace());
	    this.setRights(objData.getRights());
	}
	
	public void delete() {
	    // Any exception is passed on to the caller as an EJBException, so a failed removal is reported.
	    try {
	        this.ejbContext.getEJBLocalObject().remove();
	    }
	    catch (Exception ex) {
	        throw new EJBException(ex);
	    }
	}

    public abstract String getId();
    public abstract void setId(String id);

	public abstract String getDunesObjectId();
	public abstract void setDunesObjectId(String dunesObjectId);

	public abstract String getLdapNamespace();
	public abstract void setLdapNamespace(String ldapNamespace);
	
	public abstract String getRights();
	public abstract void setRights(String rights);
	
	
    public void ejbPostCreate(AccessRights data) 
    throws CreateException {
    	; // do nothing
    }
    
    public void ejbPostCreate(AccessRights data, String id) 
    throws CreateException {
    	; // do nothing
    }
    
    
    // Home methods
    
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) 
    throws FinderException {
        return super.executeQuery("AccessRights", query);
    }    
}
