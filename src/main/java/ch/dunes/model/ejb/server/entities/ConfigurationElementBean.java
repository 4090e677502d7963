/*
 * Maps a ConfigurationElement value object (category id, name, version, status, description) onto
 * an abstract entity bean whose fields the container stores. Creation copies the fields with
 * setData and then sets the key, from provideObjectUUID or from the caller. getData returns a new
 * ConfigurationElement built from those fields. delete is a cascade: it looks up the homes of the
 * content and version-history entities and finds the rows linked to this element's id. It deletes
 * those rows, then removes this element. Any failure along the way is logged and rethrown as an
 * EJBException. Queries run through executeQuery under "ConfigurationElement".
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.client.entities.local.ConfigurationElementContentLocal;
import ch.dunes.model.ejb.client.entities.local.ConfigurationElementContentLocalHome;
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

import org.jboss.logging.Logger;

public abstract class ConfigurationElementBean 
extends AbstractUUIDEntityBean
implements EntityBean, IDunesObjectEntitiy {

    /**
     * getClass() returns the concrete runtime subclass of this abstract bean, so that subclass's
     * name is on every log entry.
     */
    private Logger log = Logger.getLogger(this.getClass().getName());
    
	public String ejbCreate(ConfigurationElement data) 
	throws CreateException {
		this.setData(data);
		// Returning null lets the container take the primary key from this id field.
		this.setId(this.provideObjectUUID());
		return null;
	}
	
	public String ejbCreate(ConfigurationElement data, String id) 
	throws CreateException {
		this.setData(data);
		this.setId(id);
		return null;
	}
	
	public DunesObject getData() {
		ConfigurationElement newData = new ConfigurationElement(this.getId());
	    
	    newData.setConfigurationElementCategoryId(this.getConfigurationElementCategoryId());
	    newData.setName(this.getName());
	    // The element's version is stored in the objVersion field, and setData maps it back the
	    // same way.
	    newData.setVersion(this.getObjVersion());
	    newData.setConfigStatus(this.getConfigStatus());
	    newData.setDescription(this.getDescription());
	    
	    return newData;
	}
	
	public void setData(DunesObject data) {
		// Passing another DunesObject type throws a ClassCastException.
		ConfigurationElement objData = (ConfigurationElement) data;
	    
	    this.setConfigurationElementCategoryId(objData.getConfigurationElementCategoryId());
	    this.setName(objData.getName());
	    this.setObjVersion(objData.getVersion());
	    this.setConfigStatus(objData.getConfigStatus());
	    this.setDescription(objData.getDescription());
	}
	
	/**
	 * Deletes the row in the relational db represented by this bean, that is removes
	 * the associated EJB object.
	 */
	public void delete() {
	    // The order is content rows, then version-history rows, then this row. The element is
	    // removed only after both child loops finish, so an exception in a child delete leaves it
	    // in place for this call.
	    try {
	        // Look up ConfigurationElementContent home
	    	ConfigurationElementContentLocalHome contentHome = 
	            (ConfigurationElementContentLocalHome) EJBHomeFactory.getFactory()
	            .lookUpHome(
	            		ConfigurationElementContentLocalHome.class, 
		                "vso-local/ConfigurationElementContent"
		                );
	        // to find the associated content row
	        Collection contentRows = contentHome.findAllForConfigurationElementId(this.getId());
	        // and remove them
	        if (contentRows != null) {
		        // A null finder result skips the loop; an empty collection runs it zero times.
		        Iterator contents = contentRows.iterator();
		        while (contents.hasNext()) {
		        	// The finder returns a raw Collection, so each element is cast to the local
		        	// interface, and an element of another type fails with a ClassCastException.
		        	ConfigurationElementContentLocal content = (ConfigurationElementContentLocal) contents.next();
		            // Each content row is removed through its own delete, and any exception it
		            // throws stops the loop and skips the later steps.
		            content.delete();
		        }
	        }
	     
	        // Look up VersionHistory home
	        VersionHistoryLocalHome versionHome = 
	            (VersionHistoryLocalHome) EJBHomeFactory.getFactory()
	            .lookUpHome(
	        		VersionHistoryLocalHome.class, 
	                "vso-local/VersionHistory"
	                );
	        // to find the associated version history rows
	        Collection versionRows = versionHome.findAllForDunesObjectId(this.getId());
	        // and remove them
	        if (versionRows != null) {
		        // Version-history rows are found by this element's id through
		        // findAllForDunesObjectId, not by a finder named for configuration elements.
		        Iterator versions = versionRows.iterator();
		        while (versions.hasNext()) {
		        	VersionHistoryLocal version = (VersionHistoryLocal) versions.next();
		            // An exception here stops the loop, leaving any remaining version rows and
		            // this element's own row in place for this call.
		            version.delete();
		        }
	        }
	        
	        // finally remove this entity
	        this.ejbContext.getEJBLocalObject().remove();
	    }
	    catch (Exception ex) {
	        // log this and pass it on so the container rolls back the partial delete
	        log.error("Failed to delete ConfigurationElement " + this.getId(), ex);
	        // Wrapping the exception turns it into an EJBException, which is a RuntimeException,
	        // so callers need no throws clause.
	        throw new EJBException(ex);
	    }
	}

    public abstract String getId();
    public abstract void setId(String id);
	
	public abstract String getConfigurationElementCategoryId();
	public abstract void setConfigurationElementCategoryId(String configurationElementCategoryId);
	
	
	public abstract String getName();
	public abstract void setName(String name);
	
	public abstract String getObjVersion();
	public abstract void setObjVersion(String objVersion);
	
	
	public abstract int getConfigStatus();
	public abstract void setConfigStatus(int configStatus);
	
	public abstract String getDescription();
	public abstract void setDescription(String description);
	
	
	
    public void ejbPostCreate(ConfigurationElement data) 
    throws CreateException {
    	; // do nothing
    }
    
    public void ejbPostCreate(ConfigurationElement data, String id) 
    throws CreateException {
    	; // do nothing
    }
    
    
    // Home methods
    
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) 
    throws FinderException {
        return super.executeQuery("ConfigurationElement", query);
    }    
}
