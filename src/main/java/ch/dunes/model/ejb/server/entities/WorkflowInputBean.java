package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.client.entities.local.WorkflowInputContentLocal;
import ch.dunes.model.ejb.client.entities.local.WorkflowInputContentLocalHome;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

/**
 * Implements an EJB for directly accessing a persistent WorkflowInput object from a DB.
 */
public abstract class WorkflowInputBean extends AbstractUUIDEntityBean implements EntityBean, IDunesObjectEntitiy {

	/**
	 * The id inside data is never copied. The primary key always comes from provideObjectUUID().
	 */
	public String ejbCreate(WorkflowInput data) throws CreateException {
		setData(data);
		setId(provideObjectUUID());
		// Container-managed persistence: return null
		return null;
	}

	/**
	 * The caller's id becomes the primary key as given, even if data carries a different id.
	 */
	public String ejbCreate(WorkflowInput data, String id) throws CreateException {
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
	 * @return Returns the workflowTokenId.
	 */
	public abstract String getWorkflowTokenId();

	public abstract void setWorkflowTokenId(String workflowTokenId);

	/**
	 * @return Returns the name.
	 */
	public abstract String getName();

	/**
	 * @param name The name to set.
	 */
	public abstract void setName(String name);
	
	/**
	 * @return Returns the LDAP group name.
	 */
	public abstract String getLdapGroupName();

	/**
	 * @param name The LDAP group name to set.
	 */
	public abstract void setLdapGroupName(String name);
	
	/**
	 * @return Returns the creation date.
	 */
	public abstract Date getCreationDate();

	/**
	 * @param creationDate The creation date to set.
	 */
	public abstract void setCreationDate(Date creationDate);

	/**
	 * @return Returns the input state.
	 */
	public abstract int getInputState();

	/**
	 * @param inputState The input state to set.
	 */
	public abstract void setInputState(int inputState);
	
	/**
	 * @return Returns the description.
	 */
	public abstract String getDescription();

	/**
	 * @param description The description set.
	 */
	public abstract void setDescription(String description);
	
	/**
	 * Returns a new detached WorkflowInput on each call. Changes to it are only stored through
	 * setData.
	 */
	public DunesObject getData() {
		WorkflowInput newWorkflowInputData = new WorkflowInput(getId());
        newWorkflowInputData.setWorkflowTokenId(getWorkflowTokenId());
		newWorkflowInputData.setName(getName());
		newWorkflowInputData.setLdapGroupName(getLdapGroupName());
		newWorkflowInputData.setCreationDate(getCreationDate());
		// The persistent field inputState maps to the model's state.
		newWorkflowInputData.setState(getInputState());
		newWorkflowInputData.setDescription(getDescription());
		return newWorkflowInputData;
	}

	/**
	 * Copies every field except the id. Throws ClassCastException for anything that is not a
	 * WorkflowInput.
	 */
	public void setData(DunesObject data) {
		WorkflowInput objData = (WorkflowInput) data;
		setWorkflowTokenId(objData.getWorkflowTokenId());
		setName(objData.getName());
		setLdapGroupName(objData.getLdapGroupName());
		setCreationDate(objData.getCreationDate());
		// Reverse of the inputState to state mapping in getData. The two methods must list the
		// same fields, or a field is lost on a round trip.
		setInputState(objData.getState());
		setDescription(objData.getDescription());
	}

	/**
	 * Deletes this Entity.
	 * In addition this method removes all WorkflowInputContent entries.
	 */
	public void delete() {
		// Content rows are removed before this entity, because getId() can't be read after
		// remove(). An exception at any step skips the steps after it.
		try {
			// Delete all relational entities first.
			WorkflowInputContentLocalHome contentHome = (WorkflowInputContentLocalHome) 
				EJBHomeFactory.getFactory().lookUpHome(
						WorkflowInputContentLocalHome.class, "vso-local/WorkflowInputContent");
			Collection contentRows = contentHome.findAllForWorkflowInputId(this.getId());
			// A null finder result is treated as having no content rows.
			if (contentRows != null) {
				Iterator contents = contentRows.iterator();
				while (contents.hasNext()) {
					((WorkflowInputContentLocal)contents.next()).delete();
				}
			}
			
			// Delete 'this' object.
			this.ejbContext.getEJBLocalObject().remove();
		} catch (Exception ex) {
			// Errors during deletion are passed to the caller.
			throw new EJBException(ex);
		}
	}

	/**
	 * EJB needs one ejbPostCreate to match each ejbCreate signature.
	 */
	public void ejbPostCreate(WorkflowInput data) throws CreateException {
		// Do nothing. Required.
	}

	public void ejbPostCreate(WorkflowInput data, String id) throws CreateException {
		// Do nothing. Required.
	}

	/** Executes the given query on WorkflowInput entities. */
	public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
        return super.executeQuery("WorkflowInput", query);
    }

}
