package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.client.entities.local.WorkflowTokenContentLocal;
import ch.dunes.model.ejb.client.entities.local.WorkflowTokenContentLocalHome;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.workflow.WorkflowToken;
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
 * Implements an EJB for directly accessing a persistent WorkflowToken object from a DB.
 */
public abstract class WorkflowTokenBean extends AbstractUUIDEntityBean implements EntityBean, IDunesObjectEntitiy {

	/**
	 * The id inside data is never copied. The primary key always comes from provideObjectUUID().
	 */
	public String ejbCreate(WorkflowToken data) throws CreateException {
		setData(data);
		setId(provideObjectUUID());
		// Container-managed persistence: return null
		return null;
	}

	/**
	 * The caller's id becomes the primary key as given, even if data carries a different id.
	 */
	public String ejbCreate(WorkflowToken data, String id) throws CreateException {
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
	 * @return Returns the taskId.
	 */
	public abstract String getTaskId();

	public abstract void setTaskId(String taskId);

	/**
	 * @return Returns the wfExecutionStack.
	 */
	public abstract String getWfExecutionStack();

	/**
	 * @param wfExecutionStack The wfExecutionStack to set.
	 */
	public abstract void setWfExecutionStack(String wfExecutionStack);

	/**
	 * @return Returns the itemNameStack.
	 */
	public abstract String getItemNameStack();

	/**
	 * @param itemNameStack The itemNameStack to set.
	 */
	public abstract void setItemNameStack(String itemNameStack);

	/**
	 * @return Returns the itemDisplayNameStack.
	 */
	public abstract String getItemDisplayNameStack();

	/**
	 * @param itemDisplayNameStack The itemDisplayNameStack to set.
	 */
	public abstract void setItemDisplayNameStack(String itemDisplayNameStack);

	/**
	 * @return Returns the itemStackForDisplay.
	 */
	public abstract String getItemStackForDisplay();

	/**
	 * @param itemStackForDisplay The itemStackForDisplay to set.
	 */
	public abstract void setItemStackForDisplay(String itemStackForDisplay);
	
	/**
	 * @return Returns the currentItemState.
	 */
	public abstract String getCurrentItemState();

	/**
	 * @param currentItemState The currentItemState to set.
	 */
	public abstract void setCurrentItemState(String currentItemState);

	/**
	 * @return Returns the globalState.
	 */
	public abstract String getGlobalState();

	/**
	 * @param globalState The globalState to set.
	 */
	public abstract void setGlobalState(String globalState);

	/**
	 * @return Returns the businessState.
	 */
	public abstract String getBusinessState();

	/**
	 * @param businessState The businessState to set.
	 */
	public abstract void setBusinessState(String businessState);

	/**
	 * @return Returns the startDate.
	 */
	public abstract Date getStartDate();

	/**
	 * @param startDate The startDate to set.
	 */
	public abstract void setStartDate(Date startDate);

	/**
	 * @return Returns the endDate.
	 */
	public abstract Date getEndDate();

	/**
	 * @param endDate The endDate to set.
	 */
	public abstract void setEndDate(Date endDate);

	/**
	 * @return Returns the title.
	 */
	public abstract String getTitle();

	/**
	 * @param title The title to set.
	 */
	public abstract void setTitle(String title);

	/**
	 * @return Returns the runningUserName.
	 */
	public abstract String getRunningUserName();

	/**
	 * @param runningUserName The runningUserName to set.
	 */
	public abstract void setRunningUserName(String runningUserName);
	
	/**
	 * @return Returns the runningPassword.
	 */
	public abstract String getRunningPassword();
	
	/**
	 * @param runningPassword The runningPassword to set.
	 */
	public abstract void setRunningPassword(String runningPassword);
	
	/**
	 * Returns a new detached WorkflowToken on each call. Changes to it are only stored through
	 * setData. This method and setData must list the same thirteen fields, or a field is lost on a
	 * round trip.
	 */
	public DunesObject getData() {
		WorkflowToken newWorkflowTokenData = new WorkflowToken(getId());
        newWorkflowTokenData.setTaskId(getTaskId());
		newWorkflowTokenData.setWfExecutionStack(getWfExecutionStack());
		newWorkflowTokenData.setItemNameStack(getItemNameStack());
		newWorkflowTokenData.setItemDisplayNameStack(getItemDisplayNameStack());
		newWorkflowTokenData.setItemStackForDisplay(getItemStackForDisplay());
		newWorkflowTokenData.setCurrentItemState(getCurrentItemState());
		newWorkflowTokenData.setGlobalState(getGlobalState());
		newWorkflowTokenData.setBusinessState(getBusinessState());
		// The Date objects from the getters are handed over here without a copy.
		newWorkflowTokenData.setStartDate(getStartDate());
		newWorkflowTokenData.setEndDate(getEndDate());
		newWorkflowTokenData.setTitle(getTitle());
		newWorkflowTokenData.setRunningUserName(getRunningUserName());
		newWorkflowTokenData.setRunningPassword(getRunningPassword());
		return newWorkflowTokenData;
	}

	/**
	 * Copies every field except the id. Throws ClassCastException for anything that is not a
	 * WorkflowToken.
	 */
	public void setData(DunesObject data) {
		WorkflowToken objData = (WorkflowToken) data;
        setTaskId(objData.getTaskId());
		setWfExecutionStack(objData.getWfExecutionStack());
		setItemNameStack(objData.getItemNameStack());
		setItemDisplayNameStack(objData.getItemDisplayNameStack());
		setItemStackForDisplay(objData.getItemStackForDisplay());
		setCurrentItemState(objData.getCurrentItemState());
		setGlobalState(objData.getGlobalState());
		setBusinessState(objData.getBusinessState());
		setStartDate(objData.getStartDate());
		setEndDate(objData.getEndDate());
		setTitle(objData.getTitle());
		setRunningUserName(objData.getRunningUserName());
		setRunningPassword(objData.getRunningPassword());
	}

	/**
	 * Deletes this Entity.
	 * In addition this method also removes all WorkflowTokenContent entries.
	 */
	public void delete() {
		// Content rows are removed before this entity, because getId() can't be read after
		// remove(). An exception at any step skips the steps after it, and is passed on to the
		// caller.
		try {
			// Delete all relational entities first.
			WorkflowTokenContentLocalHome contentHome = (WorkflowTokenContentLocalHome) 
				EJBHomeFactory.getFactory().lookUpHome(
						WorkflowTokenContentLocalHome.class, "vso-local/WorkflowTokenContent");
			Collection contentRows = contentHome.findAllForWorkflowTokenId(this.getId());
			// A null finder result is treated as having no content rows.
			if (contentRows != null) {
				Iterator contents = contentRows.iterator();
				while (contents.hasNext()) {
					((WorkflowTokenContentLocal)contents.next()).delete();
				}
			}
			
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
	public void ejbPostCreate(WorkflowToken data) throws CreateException {
		// Do nothing. Required.
	}

	public void ejbPostCreate(WorkflowToken data, String id) throws CreateException {
		// Do nothing. Required.
	}
	/** Executes the given query on WorkflowToken entities. */
	public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
		// The name passed selects which entity executeQuery searches, so it must stay equal to
		// this bean's entity name.
		return super.executeQuery("WorkflowToken", query);
	}
}
