/*
 * Maps one resource element category, with its parent category id, name and description, onto
 * container-managed persistent fields and converts it to and from the ResourceElementCategory
 * value object. Creation fills the fields through setData and then sets a generated or supplied
 * key; delete removes only this entity.
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

public abstract class ResourceElementCategoryBean extends AbstractUUIDEntityBean
		implements EntityBean, IDunesObjectEntitiy {
	
	/**
	 * The null return is what container-managed persistence expects; the key is the id field set
	 * after setData.
	 */
	public String ejbCreate(ResourceElementCategory data) throws CreateException {
		setData(data);
		setId(provideObjectUUID());
		
		return null;
	}

	public String ejbCreate(ResourceElementCategory data, String id) throws CreateException {
		setData(data);
		setId(id);
		
		return null;
	}

	public void ejbPostCreate(ResourceElementCategory data) throws CreateException {
	}
	
	public void ejbPostCreate(ResourceElementCategory data, String id) throws CreateException {
	}

	public DunesObject getData() {
		ResourceElementCategory newData;

		newData = new ResourceElementCategory(getId());
		newData.setParentResourceElementCategoryId(getParentCategoryId());
		newData.setName(getName());
		newData.setDescription(getDescription());
		
		return newData;
	}

	/**
	 * Copies everything except the id, so it can update an existing category without changing its
	 * key. Other DunesObject types fail the cast.
	 */
	public void setData(DunesObject data) {
		ResourceElementCategory objData;

		objData = (ResourceElementCategory) data;
		
		setParentCategoryId(objData.getParentResourceElementCategoryId());
		setName(objData.getName());
		setDescription(objData.getDescription());
	}
	

	/**
	 * Entities that refer to this category by id are not looked up or removed here.
	 */
	public void delete() {
		try {
			ejbContext.getEJBLocalObject().remove();
		}
		catch (Exception ex) {
			// errors while deleting are passed on to the caller
			throw new EJBException(ex);
		}
	}


	public abstract String getId();
	public abstract void setId(String id);

	public abstract String getParentCategoryId();
	public abstract void setParentCategoryId(String parentId);
	
	public abstract String getName();
	public abstract void setName(String name);
	
	public abstract String getDescription();
	public abstract void setDescription(String descr);
	
	
	/**
	 * Query-Methoden
	 * ==============
	 */
	
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
		// Passes the name ResourceElementCategory with the query to the inherited executeQuery,
		// and a FinderException from it reaches the caller unchanged.
		return super.executeQuery("ResourceElementCategory", query);
    }
}
