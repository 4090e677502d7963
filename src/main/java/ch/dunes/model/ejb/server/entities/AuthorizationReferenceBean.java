/*
 * Maps an AuthorizationReference value object onto an abstract entity bean whose persistent fields
 * are reached only through the abstract getters and setters. The stored reference links to an
 * authorization element by id and keeps a return type, an object type, an object string form and a
 * relation name. Each ejbCreate fills the fields with setData and then sets the key. getData
 * rebuilds a fresh AuthorizationReference from the stored fields. delete removes only this row,
 * logging a failure and rethrowing it. Queries go to executeQuery under "AuthorizationReference".
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

import org.jboss.logging.Logger;

public abstract class AuthorizationReferenceBean 
extends AbstractUUIDEntityBean
implements EntityBean, IDunesObjectEntitiy {

    /**
     * getClass() yields the concrete runtime subclass of this abstract bean, so log entries carry
     * that subclass's name.
     */
    private Logger log = Logger.getLogger(this.getClass().getName());

	public String ejbCreate(AuthorizationReference data) 
	throws CreateException {
		this.setData(data);
		// The id comes from the inherited provideObjectUUID; the other ejbCreate takes it from the
		// caller instead.
		this.setId(this.provideObjectUUID());
		return null;
	}
	
	public String ejbCreate(AuthorizationReference data, String id) 
	throws CreateException {
		this.setData(data);
		this.setId(id);
		return null;
	}
	
	public DunesObject getData() {
		AuthorizationReference newData = new AuthorizationReference(this.getId());
	    
		// The value object's authorizationElementId is stored in the authElementId field, and
		// setData maps it back the same way.
		newData.setAuthorizationElementId(this.getAuthElementId());
	    newData.setReturnType(this.getReturnType());
	    newData.setObjType(this.getObjType());
	    newData.setObjStringRep(this.getObjStringRep());
	    newData.setRelationName(this.getRelationName());
	    
	    return newData;
	}
	
	public void setData(DunesObject data) {
		// Passing any other DunesObject type fails with a ClassCastException.
		AuthorizationReference objData = (AuthorizationReference) data;

	    this.setAuthElementId(objData.getAuthorizationElementId());
	    this.setReturnType(objData.getReturnType());
	    this.setObjType(objData.getObjType());
	    this.setObjStringRep(objData.getObjStringRep());
	    this.setRelationName(objData.getRelationName());
	}
	
	/**
	 * Deletes the row in the relational db represented by this bean, that is removes
	 * the associated EJB object.
	 */
	public void delete() {
	    // Any exception is logged and rethrown as an EJBException, so the caller sees the failure.
	    try {
	        this.ejbContext.getEJBLocalObject().remove();
	    }
	    catch (Exception ex) {
	        log.error("Removing AuthorizationReference " + this.getId() + " failed", ex);
	        throw new EJBException(ex);
	    }
	}

    public abstract String getId();
    public abstract void setId(String id);

	public abstract String getAuthElementId();
	public abstract void setAuthElementId(String authElementId);

	public abstract String getReturnType();
	public abstract void setReturnType(String returnType);

	public abstract String getObjType();
	public abstract void setObjType(String objType);
	
	public abstract String getObjStringRep();
	public abstract void setObjStringRep(String objStringRep);
	
	public abstract String getRelationName();
	public abstract void setRelationName(String relationName);
	
    public void ejbPostCreate(AuthorizationReference data) 
    throws CreateException {
    	; // do nothing
    }
    
    public void ejbPostCreate(AuthorizationReference data, String id) 
    throws CreateException {
    	; // do nothing
    }
    
    
    // Home methods
    
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) 
    throws FinderException {
        // The entity name passed to executeQuery must match "AuthorizationReference" for the query
        // to reach this bean's data.
        return super.executeQuery("AuthorizationReference", query);
    }    
}
