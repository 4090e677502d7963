/*
 * Maps a ConfigurationElementCategory value object onto an abstract entity bean whose fields the
 * container stores through the abstract accessors. A category holds a parent category id, a name
 * and a description. Creation fills the fields with setData and then sets the key, from
 * provideObjectUUID or from the caller's id. getData rebuilds a fresh ConfigurationElementCategory
 * from the stored fields. Queries go to executeQuery under "ConfigurationElementCategory".
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

public abstract class ConfigurationElementCategoryBean 
extends AbstractUUIDEntityBean
implements EntityBean, IDunesObjectEntitiy {
    
	
	public String ejbCreate(ConfigurationElementCategory data) 
	throws CreateException {
		this.setData(data);
		this.setId(this.provideObjectUUID());
		// A null return is the key result here; the container reads the primary key from the id
		// field instead.
		return null;
	}
	
	public String ejbCreate(ConfigurationElementCategory data, String id) 
	throws CreateException {
		this.setData(data);
		this.setId(id);
		return null;
	}
	
	public DunesObject getData() {
		ConfigurationElementCategory newData = new ConfigurationElementCategory(this.getId());
	    
	    // The value object's parentConfigurationElementCategoryId is stored in the
	    // parentCategoryId field, and setData maps it back the same way, so the two mappings must
	    // stay matched.
	    newData.setParentConfigurationElementCategoryId(this.getParentCategoryId());
	    newData.setName(this.getName());
	    newData.setDescription(this.getDescription());
	    
	    return newData;
	}
	
	public void setData(DunesObject data) {
		// Any other DunesObject type fails this cast with a ClassCastException, and null fails at
		// the first getter.
		ConfigurationElementCategory objData = (ConfigurationElementCategory) data;
	    
	    this.setParentCategoryId(objData.getParentConfigurationElementCategoryId());
	    this.setName(objData.getName());
	    this.setDescription(objData.getDescription());
	}
	
	public void delete() {
	    // Only this row is removed, with no look-up of dependent rows. Any exception is passed on
	    // to the caller as an EJBException.
	    try {
	        this.ejbContext.getEJBLocalObject().remove();
	    }
	    catch (Exception ex) {
	        // EJBException is a RuntimeException, so the checked removal exceptions reach callers
	        // without a throws clause.
	        throw new EJBException(ex);
	    }
	}

    public abstract String getId();
    public abstract void setId(String id);

	public abstract String getParentCategoryId();
	public abstract void setParentCategoryId(String parentCategoryId);
	
	
	public abstract String getName();
	public abstract void setName(String name);
	
	public abstract String getDescription();
	public abstract void setDescription(String description);
	
	
	
    public void ejbPostCreate(ConfigurationElementCategory data) 
    throws CreateException {
    	; // do nothing
    }
    
    public void ejbPostCreate(ConfigurationElementCategory data, String id) 
    throws CreateException {
    	; // do nothing
    }
    
    
    // Home methods
    
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) 
    throws FinderException {
        // This string selects which entity executeQuery searches; it must stay
        // "ConfigurationElementCategory" for this bean.
        return super.executeQuery("ConfigurationElementCategory", query);
    }    
}
