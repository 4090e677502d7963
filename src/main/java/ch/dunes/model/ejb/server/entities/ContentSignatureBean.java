/*
 * Maps a ContentSignature value object onto an abstract entity bean whose fields the container
 * stores through the abstract accessors. A signature stores the id of the object it belongs to, a
 * signature byte array and a signature owner. Creation copies the fields with setData and then
 * sets the key, from provideObjectUUID or from the caller. getData returns a new ContentSignature
 * built from the stored fields. delete removes only this row, and queries go to executeQuery under
 * "ContentSignature".
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

public abstract class ContentSignatureBean 
extends AbstractUUIDEntityBean
implements EntityBean, IDunesObjectEntitiy {

	public String ejbCreate(ContentSignature data) 
	throws CreateException {
		this.setData(data);
		// The key is set after the data; ejbCreate's null return lets the container read the
		// primary key from it.
		this.setId(this.provideObjectUUID());
		return null;
	}
	
	public String ejbCreate(ContentSignature data, String id) 
	throws CreateException {
		this.setData(data);
		this.setId(id);
		return null;
	}
	
	public DunesObject getData() {
		ContentSignature newContentSignatureData = 
			new ContentSignature(this.getId());
	    
	    // The owning object's id is stored in dunesObjectId.
	    newContentSignatureData.setDunesObjectId(this.getDunesObjectId());
	    // The byte array from getSignature is handed to the value object as it is.
	    newContentSignatureData.setSignature(this.getSignature());
	    newContentSignatureData.setSignatureOwner(this.getSignatureOwner());
	    
	    return newContentSignatureData;
	}
	
	public void setData(DunesObject data) {
		// Passing any other DunesObject type throws a ClassCastException, and null fails at the
		// first getter.
		ContentSignature objData = (ContentSignature) data;
	    
	    this.setDunesObjectId(objData.getDunesObjectId());
	    this.setSignature(objData.getSignature());
	    this.setSignatureOwner(objData.getSignatureOwner());
	}
	
	/**
	 * Deletes the row in the relational db represented by this bean, that is removes
	 * the associated EJB object.
	 */
	public void delete() {
	    // Any failure to remove the row is passed on to the caller as an EJBException.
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

	/**
	 * The signature is the only persistent field kept as a byte array rather than a String.
	 */
	public abstract byte[] getSignature();
	public abstract void setSignature(byte[] signature);

	public abstract String getSignatureOwner();
	public abstract void setSignatureOwner(String signatureOwner);
	
	
	
    public void ejbPostCreate(ContentSignature data) 
    throws CreateException {
    	; // do nothing
    }
    
    /**
     * The container calls this ejbPostCreate after the ejbCreate that takes an id; no follow-up
     * work is needed here.
     */
    public void ejbPostCreate(ContentSignature data, String id) 
    throws CreateException {
    	; // do nothing
    }
    
    
    // Home methods
    
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) 
    throws FinderException {
        return super.executeQuery("ContentSignature", query);
    }    

}
