package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.workflow.WorkflowInputContent;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

/**
 * Implements an EJB for directly accessing a persistent WorkflowInputContent object from a DB.
 */
public abstract class WorkflowInputContentBean extends AbstractUUIDEntityBean implements EntityBean, IDunesObjectEntitiy {

	/**
	 * The id inside data is never copied. The primary key always comes from provideObjectUUID().
	 */
	public String ejbCreate(WorkflowInputContent data) throws CreateException {
		setData(data);
		setId(provideObjectUUID());
		// Container-managed persistence: return null
		return null;
	}

	/**
	 * The caller's id becomes the primary key as given, even if data carries a different id.
	 */
	public String ejbCreate(WorkflowInputContent data, String id) throws CreateException {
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
	 * @return Returns the workflowInputId.
	 */
	public abstract String getWorkflowInputId();

	public abstract void setWorkflowInputId(String workflowInputId);

	/**
	 * @return Returns the xmlContent.
	 */
	public abstract String getXmlContent();

	public abstract void setXmlContent(String xmlContent);

	/**
	 * Returns a new detached WorkflowInputContent on each call. Changes to it are only stored
	 * through setData.
	 */
	public DunesObject getData() {
		WorkflowInputContent newWorkflowInputContentData = new WorkflowInputContent(getId());
		newWorkflowInputContentData.setWorkflowInputId(getWorkflowInputId());
        newWorkflowInputContentData.setXmlContent(getXmlContent());
		return newWorkflowInputContentData;
	}

	/**
	 * Copies every field except the id. Throws ClassCastException for anything that is not a
	 * WorkflowInputContent.
	 */
	public void setData(DunesObject data) {
		WorkflowInputContent objData = (WorkflowInputContent) data;
		setWorkflowInputId(objData.getWorkflowInputId());
		setXmlContent(objData.getXmlContent());
	}
	
	/**
	 * Deletes this Entity.
	 * This method has no other tasks as removing this object from the container.
	 */
	public void delete() {
		// Has no children to remove first. Any exception from remove() is passed on to the caller
		// as an EJBException.
		try {
			// Delete 'this' object.
			this.ejbContext.getEJBLocalObject().remove();
		} catch (Exception ex) {
			// Errors during deletion are reported to the caller.
			throw new EJBException(ex);
		}
	}

	/**
	 * EJB needs one ejbPostCreate to match each ejbCreate signature.
	 */
	public void ejbPostCreate(WorkflowInputContent data) throws CreateException {
		// Do nothing. Required.
	}

	public void ejbPostCreate(WorkflowInputContent data, String id) throws CreateException {
		// Do nothing. Required.
	}
	
    /** Executes the given query on WorkflowInputContent entities. */
	public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
        return super.executeQuery("WorkflowInputContent", query);
    }

}
