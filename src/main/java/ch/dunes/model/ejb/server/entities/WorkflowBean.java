package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocal;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocalHome;
import ch.dunes.model.ejb.client.entities.local.WorkflowContentLocal;
import ch.dunes.model.ejb.client.entities.local.WorkflowContentLocalHome;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

import org.jboss.logging.Logger;

/**
 * Implements an EJB for directly accessing a persistent Workflow object from a
 * DB.
 */
public abstract class WorkflowBean extends AbstractUUIDEntityBean implements EntityBean, IDunesObjectEntitiy {

	private Logger log = Logger.getLogger(this.getClass().getName());
	
	/**
	 * The id inside data is never copied. The primary key always comes from provideObjectUUID().
	 */
	public String ejbCreate(Workflow data) throws CreateException {
		setData(data);
		setId(provideObjectUUID());
		// Container-managed persistence: return null
		return null;
	}

	/**
	 * The caller's id becomes the primary key as given, even if data carries a different id.
	 */
	public String ejbCreate(Workflow data, String id) throws CreateException {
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
	 * @return Returns the workflowCategoryId.
	 */
	public abstract String getWorkflowCategoryId();

	public abstract void setWorkflowCategoryId(String workflowCategoryId);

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
	 * @return Returns the objectName.
	 */
	public abstract String getObjectName();

	/**
	 * @param objectName
	 *            The objectName to set.
	 */
	public abstract void setObjectName(String objectName);

	/**
	 * @return Returns the objVersion.
	 */
	public abstract String getObjVersion();

	/**
	 * @param version
	 *            The object version to set.
	 */
	public abstract void setObjVersion(String version);

	/**
	 * @return Returns the description.
	 */
	public abstract String getDescription();

	/**
	 * @param description
	 *            The description to set.
	 */
	public abstract void setDescription(String description);

	/**
	 * @return Returns the allowedOperations.
	 */
	public abstract String getAllowedOperations();

	public abstract void setAllowedOperations(String allowedOperations);

	/**
	 * @return Returns all referenceTypes
	 */
	public abstract String getReferenceTypes();

	public abstract void setReferenceTypes(String referenceTypes);

	/**
	 * @return Returns the restartMode.
	 */
	public abstract int getRestartMode();

	/**
	 * @param restartMode
	 *            The restartMode to set.
	 */
	public abstract void setRestartMode(int restartMode);

	/**
	 * @return Returns the lockedAsInt.
	 */
	public abstract int getObjLocked();

	/**
	 * @param lockedAsInt
	 *            The lockedAsInt to set.
	 */
	public abstract void setObjLocked(int lockedAsInt);

	/**
	 * Returns a new detached Workflow on each call. Changes to it are only stored through setData.
	 */
	public DunesObject getData() {
		Workflow newWorkflowData = new Workflow(getId());
		newWorkflowData.setWorkflowCategoryId(getWorkflowCategoryId());
		newWorkflowData.setName(getName());
		newWorkflowData.setObjectName(getObjectName());
		// The persistent field objVersion maps to the model's version.
		newWorkflowData.setVersion(getObjVersion());
		newWorkflowData.setDescription(getDescription());
		newWorkflowData.setAllowedOperations(getAllowedOperations());
		newWorkflowData.setReferenceTypes(getReferenceTypes());
		newWorkflowData.setRestartMode(getRestartMode());
		// The persistent field objLocked maps to the model's lockedAsInt. Any new field must be
		// added here and in setData, or it is lost on a round trip.
		newWorkflowData.setLockedAsInt(getObjLocked());
		return newWorkflowData;
	}

	/**
	 * Copies every field except the id. Throws ClassCastException for anything that is not a
	 * Workflow.
	 */
	public void setData(DunesObject data) {
		Workflow objData = (Workflow) data;
		setWorkflowCategoryId(objData.getWorkflowCategoryId());
		setName(objData.getName());
		setObjectName(objData.getObjectName());
		setObjVersion(objData.getVersion());
		setDescription(objData.getDescription());
		setAllowedOperations(objData.getAllowedOperations());
		setReferenceTypes(objData.getReferenceTypes());
		setRestartMode(objData.getRestartMode());
		setObjLocked(objData.getLockedAsInt());
	}

	/**
	 * Deletes this Entity.
	 * In addition this method removes all WorkflowContent entries and all 
	 * VersionHistory entries.
	 */
	public void delete() {
		// Child rows are removed before this entity, because getId() can't be read after remove().
		// An exception at any step skips the steps after it.
		try {
			// Delete all relational entities first.
			WorkflowContentLocalHome contentHome = (WorkflowContentLocalHome) 
				EJBHomeFactory.getFactory().lookUpHome(
						WorkflowContentLocalHome.class, "vso-local/WorkflowContent");
			Collection contentRows = contentHome.findAllForWorkflowId(this.getId());
			// A null finder result is treated as having no content rows.
			if (contentRows != null) {
				Iterator contents = contentRows.iterator();
				while (contents.hasNext()) {
					((WorkflowContentLocal)contents.next()).delete();
				}
			}
			// Runs only after every content row is deleted. If one of those deletes throws, the
			// history rows and this entity stay.
			VersionHistoryLocalHome versionHome = (VersionHistoryLocalHome) 
				EJBHomeFactory.getFactory().lookUpHome(
						VersionHistoryLocalHome.class, "vso-local/VersionHistory");
			Collection versionRows = versionHome.findAllForDunesObjectId(this.getId());
			if (versionRows != null) {
				Iterator versions = versionRows.iterator();
				while (versions.hasNext()) {
					((VersionHistoryLocal)versions.next()).delete();
				}
			}
			
			// Delete 'this' object.
			this.ejbContext.getEJBLocalObject().remove();
		} catch (Exception ex) {
			// Errors during deletion are logged and passed on to the caller.
			log.error("Failed to delete workflow", ex);
			throw new EJBException(ex);
		}
	}

	/**
	 * EJB needs one ejbPostCreate to match each ejbCreate signature.
	 */
	public void ejbPostCreate(Workflow data) throws CreateException {
		// Do nothing. Required.
	}

	public void ejbPostCreate(Workflow data, String id) throws CreateException {
		// Do nothing. Required.
	}

	/** Executes the given query on Workflow entities. */
	public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
		// The name passed selects which entity executeQuery searches, so it must stay equal to
		// this bean's entity name.
		return super.executeQuery("Workflow", query);
	}

}
