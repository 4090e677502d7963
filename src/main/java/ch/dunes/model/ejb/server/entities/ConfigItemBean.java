/*
 * Maps a ConfigItem value object onto an abstract entity bean whose fields the container stores
 * through the abstract accessors. An item belongs to a config category by id and holds a name, a
 * string value and an int type. Creation fills the fields with setData and then sets the key from
 * provideObjectUUID or from the caller's id. getData builds a fresh ConfigItem from the stored
 * fields. delete removes this row alone, and queries go to executeQuery under "ConfigItem".
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.config.ConfigItem;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

public abstract class ConfigItemBean 
extends AbstractUUIDEntityBean
implements EntityBean, IDunesObjectEntitiy {
    
	
	public String ejbCreate(ConfigItem data) 
	throws CreateException {
		this.setData(data);
		// The key is set last; ejbCreate's null return lets the container read it from this field.
		this.setId(this.provideObjectUUID());
		return null;
	}
	
	public String ejbCreate(ConfigItem data, String id) 
	throws CreateException {
		this.setData(data);
		this.setId(id);
		return null;
	}
	
	public DunesObject getData() {
		ConfigItem newConfigItemData = new ConfigItem(this.getId());
	    
		newConfigItemData.setConfigCategoryId(getConfigCategoryId());
		newConfigItemData.setName(getName());
		// The item's value and type are stored in the itemValue and itemType fields, and setData
		// maps them back the same way.
		newConfigItemData.setValue(this.getItemValue());
		newConfigItemData.setType(this.getItemType());
	    
	    return newConfigItemData;
	}
	
	
	public void setData(DunesObject data) {
		// Any other DunesObject type fails this cast with a ClassCastException.
		ConfigItem objData = (ConfigItem) data;
	    
	    this.setConfigCategoryId(objData.getConfigCategoryId());
	    this.setName(objData.getName());
	    this.setItemValue(objData.getValue());
	    this.setItemType(objData.getType());
	}
	
	public void delete() {
	    try {
	        // Any exception is passed to the caller as an EJBException, so a failed removal is visible.
	        this.ejbContext.getEJBLocalObject().remove();
	    }
	    catch (Exception ex) {
	        throw new EJBException(ex);
	    }
	}
	
    public abstract String getId();
    public abstract void setId(String id);
	
	public abstract String getConfigCategoryId();
	public abstract void setConfigCategoryId(String configCategoryId);
	
	
	public abstract String getName();
	public abstract void setName(String name);

    public abstract String getItemValue();
    public abstract void setItemValue(String itemValue);
    
    /**
     * The type is a primitive int, so it always holds a number and can never be null.
     */
    public abstract int getItemType();
    public abstract void setItemType(int itemType);
    
    public void ejbPostCreate(ConfigItem data) 
    throws CreateException {
    	; // do nothing
    }
    
    public void ejbPostCreate(ConfigItem data, String id) 
    throws CreateException {
    	; // do nothing
    }
    
    
    // Home methods
    
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) 
    throws FinderException {
        return super.executeQuery("ConfigItem", query);
    }    

}
