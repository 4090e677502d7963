/*
 * Maps one policy template category, with its parent category id, name and description, onto
 * container-managed persistent fields and converts it to and from the PolicyTemplateCategory value
 * object. Creation fills the fields through setData and then sets a generated or supplied key.
 * Unlike the template bean, delete removes only this entity and looks up no dependents.
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

public abstract class PolicyTemplateCategoryBean extends AbstractUUIDEntityBean
		implements EntityBean, IDunesObjectEntitiy {
	
	/**
	 * The null return is what container-managed persistence expects; the container takes the key
	 * from the id set here after setData.
	 */
	public String ejbCreate(PolicyTemplateCategory data) throws CreateException {
		setData(data);
		setId(provideObjectUUID());
		
		return null;
	}

	public String ejbCreate(PolicyTemplateCategory data, String id) throws CreateException {
		setData(data);
		setId(id);
		
		return null;
	}

	public void ejbPostCreate(PolicyTemplateCategory data) throws CreateException {
	}
	
	public void ejbPostCreate(PolicyTemplateCategory data, String id) throws CreateException {
	}

	public DunesObject getData() {
		PolicyTemplateCategory newPolicyTemplateCategoryData;

		newPolicyTemplateCategoryData = new PolicyTemplateCategory(getId());
		newPolicyTemplateCategoryData.setParentPolicyTemplateCategoryId(getParentCategoryId());
		newPolicyTemplateCategoryData.setName(getName());
		newPolicyTemplateCategoryData.setDescription(getDescription());
		
		return newPolicyTemplateCategoryData;
	}

	/**
	 * Copies the parent id, name and description but not the id, so an existing entity keeps its
	 * key. Other DunesObject types fail the cast.
	 */
	public void setData(DunesObject data) {
		PolicyTemplateCategory objData;

		objData = (PolicyTemplateCategory) data;
		
		setParentCategoryId(objData.getParentPolicyTemplateCategoryId());
		setName(objData.getName());
		setDescription(objData.getDescription());
	}


	/**
	 * Removes only this row through the container. Child categories or templates that refer to it
	 * by id are not touched here.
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
		// Routes home queries to the inherited executeQuery under the name PolicyTemplateCategory,
		// and its FinderException reaches the caller unchanged.
		return super.executeQuery("PolicyTemplateCategory", query);
    }
}
