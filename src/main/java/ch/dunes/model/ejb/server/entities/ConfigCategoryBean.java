/*
 * Maps a ConfigCategory value object, which holds a name and a description, onto an abstract
 * entity bean whose storage the container supplies through the abstract accessors. Creation copies
 * the fields in with setData and then sets the key, either generated by provideObjectUUID or given
 * by the caller. getData returns a new ConfigCategory built from the stored fields. delete removes
 * this row alone, and queries run through executeQuery under "ConfigCategory".
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.config.ConfigCategory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

public abstract class ConfigCategoryBean 
extends AbstractUUIDEntityBean
implements EntityBean, IDunesObjectEntitiy {
    
	
	public String ejbCreate(ConfigCategory data) 
	throws CreateException {
		this.setData(data);
		// ejbCreate returns null, so the container takes the primary key from the id set here.
		this.setId(this.provideObjectUUID());
		return null;
	}
	
	public String ejbCreate(ConfigCategory data, String id) 
	throws CreateException {
		this.setData(data);
		this.setId(id);
		return null;
	}
	
	public DunesObject getData() {
		// Each call builds a new object, so changes made to the returned ConfigCategory do not
		// reach the stored fields until they are passed back through setData.
		ConfigCategory newConfigCategoryData = new ConfigCategory(this.getId());
	    
		newConfigCategoryData.setName(this.getName());
	    newConfigCategoryData.setDescription(this.getDescription());
	    
	    
	    return newConfigCategoryData;
	}
	
	public void setData(DunesObject data) {
		// A non-ConfigCategory argument throws a ClassCastException.
		ConfigCategory objData = (ConfigCategory) data;
	    
	    this.setName(objData.getName());
	    this.setDescription(objData.getDescription());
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

	public abstract String getName();
	public abstract void setName(String name);
	
	public abstract String getDescription();
	public abstract void setDescription(String description);
	
	public void ejbPostCreate(ConfigCategory data) 
    throws CreateException {
    	; // do nothing
    }
    
    public void ejbPostCreate(ConfigCategory data, String id) 
    throws CreateException {
    	; // do nothing
    }
    
    
    // Home methods
    
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) 
    throws FinderException {
        return super.executeQuery("ConfigCategory", query);
    }    
}
