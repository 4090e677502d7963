package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

/**
 * Implements an EJB for directly accessing a persistent WorkflowCategory object
 * from a DB.
 */
public abstract class WorkflowCategoryBean extends AbstractUUIDEntityBean implements EntityBean, IDunesObjectEntitiy {

	/**
	 * The id inside data is never copied. The primary key always comes from provideObjectUUID().
	 */
	public String ejbCreate(WorkflowCategory data) throws CreateException {
		setData(data);
		setId(provideObjectUUID());
		// Container-managed persistence: return null
		return null;
	}

	/**
	 * The caller's id becomes the primary key as given, even if data carries a different id.
	 */
	public String ejbCreate(WorkflowCategory data, String id) throws CreateException {
		setData(data);
		setId(id);
		// Container-managed persistence: return null
		return null;
	}

	/**
	 * @return Returns the id.
	 */
	public abstract String getId();

	public abstract void setId(String id);

	/**
	 * @return Returns the id of the parent category of this category.
	 */
	public abstract String getParentCategoryId();

	public abstract void setParentCategoryId(String parentCategoryId);

	/**
	 * @return Returns the name.
	 */
	public abstract String getName();

	/**
	 * @param name
	 *            The name to set.
	 */
	public abstract void setName(String name);

	/**
	 * @return Returns the description.
	 */
	public abstract String getDescription();

	/**
	 * @param description
	 *            The description to set.
	 */
	public abstract void setDescription(String description);

	public DunesObject getData() {
		WorkflowCategory newWorkflowCategoryData = new WorkflowCategory(getId());
		// The persistent field parentCategoryId maps to the model's parentWorkflowCategoryId.
		newWorkflowCategoryData.setParentWorkflowCategoryId(getParentCategoryId());
		newWorkflowCategoryData.setName(getName());
		newWorkflowCategoryData.setDescription(getDescription());
		return newWorkflowCategoryData;
	}

	/**
	 * Copies every field except the id. Throws ClassCastException for anything that is not a
	 * WorkflowCategory.
	 */
	public void setData(DunesObject data) {
		WorkflowCategory objData = (WorkflowCategory) data;
		setParentCategoryId(objData.getParentWorkflowCategoryId());
		setName(objData.getName());
		setDescription(objData.getDescription());
	}

	/**
	 * Deletes this Entity.
	 */
	public void delete() {
		// Only this row is removed. Nothing here touches child categories or workflows that refer
		// to it.
		try {
			// Delete 'this' object.
			this.ejbContext.getEJBLocalObject().remove();
		} catch (Exception ex) {
			// Errors during deletion are passed on to the caller.
			throw new EJBException(ex);
		}
	}

	/**
	 * EJB needs one ejbPostCreate to match each ejbCreate signature.
	 */
	public void ejbPostCreate(WorkflowCategory data) throws CreateException {
		// Do nothing. Required.
	}

	public void ejbPostCreate(WorkflowCategory data, String id) throws CreateException {
		// Do nothing. Required.
	}

	/** Executes the given query on WorkflowCategory entities. */
	public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
        return super.executeQuery("WorkflowCategory", query);
    }
}
