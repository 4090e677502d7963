/*
 * Maps an AuthorizationElement value object (name, LDAP DN, status, description) onto an abstract
 * entity bean whose fields the container stores through the abstract accessors. Creation goes
 * through setData and then sets the key, from provideObjectUUID or from the caller's id. getData
 * rebuilds a new AuthorizationElement from the stored fields. delete removes the bean's own row
 * through its EJB local object and logs a failure before rethrowing it. Queries run through
 * executeQuery under the name "AuthorizationElement".
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.authorization.AuthorizationElement;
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

public abstract class AuthorizationElementBean 
extends AbstractUUIDEntityBean
implements EntityBean, IDunesObjectEntitiy {

    /**
     * The class is abstract, so any instance is a concrete subclass, and the logger is named after
     * that runtime subclass rather than after AuthorizationElementBean.
     */
    private Logger log = Logger.getLogger(this.getClass().getName());
    
	public String ejbCreate(AuthorizationElement data) 
	throws CreateException {
		this.setData(data);
		// The key is set after the data fields; returning null lets the container take the primary
		// key from this id field.
		this.setId(this.provideObjectUUID());
		return null;
	}
	
	public String ejbCreate(AuthorizationElement data, String id) 
	throws CreateException {
		this.setData(data);
		this.setId(id);
		return null;
	}
	
	public DunesObject getData() {
		AuthorizationElement newData = new AuthorizationElement(this.getId());
	    
	    newData.setName(this.getName());
	    newData.setLdapDn(this.getLdapDn());
	    // Status is a primitive int, so this copies a number in every case and never passes null.
	    newData.setStatus(this.getStatus());
	    newData.setDescription(this.getDescription());
	    
	    return newData;
	}
	
	public void setData(DunesObject data) {
		// A DunesObject of another type throws a ClassCastException here, before any field is
		// written.
		AuthorizationElement objData = (AuthorizationElement) data;
	    
	    this.setName(objData.getName());
	    this.setLdapDn(objData.getLdapDn());
	    this.setStatus(objData.getStatus());
	    this.setDescription(objData.getDescription());
	}
	
	/**
	 * Deletes the row in the relational db represented by this bean, that is removes
	 * the associated EJB object.
	 */
	public void delete() {
	    // Any exception is logged and passed on to the caller as an EJBException.
	    try {
	        this.ejbContext.getEJBLocalObject().remove();
	    }
	    catch (Exception ex) {
	        log.error("Could not remove AuthorizationElement " + this.getId(), ex);
	        throw new EJBException(ex);
	    }
	}

    public abstract String getId();
    public abstract void setId(String id);

	public abstract String getName();
	public abstract void setName(String abbreviatedName);

	public abstract String getLdapDn();
	public abstract void setLdapDn(String ldapDn);
	
	public abstract int getStatus();
	public abstract void setStatus(int status);

	public abstract String getDescription();
	public abstract void setDescription(String description);

	
	
    /**
     * The container calls the ejbPostCreate with the same arguments after the matching ejbCreate;
     * no follow-up work is needed because all fields are already set.
     */
    public void ejbPostCreate(AuthorizationElement data) 
    throws CreateException {
    	; // do nothing
    }
    
    public void ejbPostCreate(AuthorizationElement data, String id) 
    throws CreateException {
    	; // do nothing
    }
    
    
    // Home methods
    
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) 
    throws FinderException {
        return super.executeQuery("AuthorizationElement", query);
    }    
}
