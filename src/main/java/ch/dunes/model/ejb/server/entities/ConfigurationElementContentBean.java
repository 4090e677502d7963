/*
 * Maps a ConfigurationElementContent value object onto an abstract entity bean that stores a
 * configuration element id and an XML content string. Creation copies the fields with setData and
 * then sets the key, generated by provideObjectUUID or given by the caller. getData builds a fresh
 * ConfigurationElementContent from the stored fields. delete first looks up the content-signature
 * home and finds the signatures stored under this row's id. It removes each of them, then this
 * row. Queries run through executeQuery under "ConfigurationElementContent".
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.configuration.ConfigurationElementContent;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocal;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocalHome;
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

public abstract class ConfigurationElementContentBean 
extends AbstractUUIDEntityBean
implements EntityBean, IDunesObjectEntitiy {
    
	
	public String ejbCreate(ConfigurationElementContent data) 
	throws CreateException {
		this.setData(data);
		// ejbCreate returns null, so the container takes the primary key from this id field.
		this.setId(this.provideObjectUUID());
		return null;
	}
	
	public String ejbCreate(ConfigurationElementContent data, String id) 
	throws CreateException {
		this.setData(data);
		this.setId(id);
		return null;
	}
	
	public DunesObject getData() {
		ConfigurationElementContent newData = new ConfigurationElementContent(this.getId());
	    
	    newData.setConfigurationElementId(this.getConfigurationElementId());
	    // The XML content is stored as a String.
	    newData.setXmlContent(this.getXmlContent());
	    
	    return newData;
	}
	
	public void setData(DunesObject data) {
		// A DunesObject of another type throws a ClassCastException here.
		ConfigurationElementContent objData = (ConfigurationElementContent) data;
	    
	    this.setConfigurationElementId(objData.getConfigurationElementId());
	    this.setXmlContent(objData.getXmlContent());
	}
	
	/**
	 * Deletes the row in the relational db represented by this bean, that is removes
	 * the associated EJB object.
	 */
	public void delete() {
	    // Signature rows are removed before this row, so if a signature delete fails, the content
	    // row is still present for this call.
	    try {
	        // Look up ContentSignature home
	    	ContentSignatureLocalHome contentSigHome = 
	            (ContentSignatureLocalHome) EJBHomeFactory.getFactory()
	            .lookUpHome(
	            		ContentSignatureLocalHome.class, 
	            		"vso-local/ContentSignature"
		                );
	        // to find the associated signature rows
	        Collection contentSigRows = contentSigHome.findAllForDunesObjectId(this.getId());
	        // and remove them
	        if (contentSigRows != null) {
		        // A null finder result skips the loop, and an empty collection runs it zero times.
		        Iterator contentSigs = contentSigRows.iterator();
		        while (contentSigs.hasNext()) {
		        	// The finder returns a raw Collection, so each element is cast to the local
		        	// interface, and an element of another type fails with a ClassCastException.
		        	ContentSignatureLocal contentSig = (ContentSignatureLocal) contentSigs.next();
		        	contentSig.delete();
		        }
	        }
	     
	        // finally remove this entity
	        this.ejbContext.getEJBLocalObject().remove();
	    }
	    catch (Exception ex) {
	        // Any failure from the lookup, the finder, a signature delete or the final remove is
	        // rethrown as an EJBException.
	        throw new EJBException(ex);
	    }
	}

    public abstract String getId();
    public abstract void setId(String id);
	
	public abstract String getConfigurationElementId();
	public abstract void setConfigurationElementId(String configurationElementId);
	
	
	public abstract String getXmlContent();
	public abstract void setXmlContent(String xmlContent);
	
	
    public void ejbPostCreate(ConfigurationElementContent data) 
    throws CreateException {
    	; // do nothing
    }
    
    public void ejbPostCreate(ConfigurationElementContent data, String id) 
    throws CreateException {
    	; // do nothing
    }
    
    
    // Home methods
    
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) 
    throws FinderException {
        return super.executeQuery("ConfigurationElementContent", query);
    }    
    
}
