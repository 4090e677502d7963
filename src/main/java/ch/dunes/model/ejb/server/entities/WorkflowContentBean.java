package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocal;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocalHome;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.workflow.WorkflowContent;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

/**
 * Implements an EJB for directly accessing a persistent WorkflowContent object
 * from a DB.
 */
public abstract class WorkflowContentBean extends AbstractUUIDEntityBean implements EntityBean, IDunesObjectEntitiy {

	/**
	 * The id inside data is never copied. The primary key always comes from provideObjectUUID().
	 */
	public String ejbCreate(WorkflowContent data) throws CreateException {
		setData(data);
		setId(provideObjectUUID());
		// Container-managed persistence: return null
		return null;
	}

	/**
	 * The caller's id becomes the primary key as given, even if data carries a different id.
	 */
	public String ejbCreate(WorkflowContent data, String id) throws CreateException {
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
	 * @return Returns the workflowId.
	 */
	public abstract String getWorkflowId();

	/**
	 * @param workflowId
	 *            The workflowId to set.
	 */
	public abstract void setWorkflowId(String workflowId);

	/**
	 * @return Returns the xmlContent.
	 */
	public abstract String getXmlContent();

	/**
	 * @param xmlContent
	 *            The xmlContent to set.
	 */
	public abstract void setXmlContent(String xmlContent);

	/**
	 * @return Returns the obfuscationOwner.
	 */
	public abstract String getObfuscationOwner();
	
	/**
	 * @param obfuscationOwner
	 * 			The obfuscationOwner to set.
	 */
	public abstract void setObfuscationOwner(String obfuscationOwner);
	
	/**
	 * Returns a new detached WorkflowContent on each call. Changes to it are only stored through
	 * setData.
	 */
	public DunesObject getData() {
		WorkflowContent newWorkflowContentData = new WorkflowContent(getId());
		newWorkflowContentData.setWorkflowId(getWorkflowId());
		newWorkflowContentData.setXmlContent(getXmlContent());
		newWorkflowContentData.setObfuscationOwner(getObfuscationOwner());
		return newWorkflowContentData;
	}

	/**
	 * Copies every field except the id. Throws ClassCastException for anything that is not a
	 * WorkflowContent.
	 */
	public void setData(DunesObject data) {
		WorkflowContent objData = (WorkflowContent) data;
		setWorkflowId(objData.getWorkflowId());
		setXmlContent(objData.getXmlContent());
		setObfuscationOwner(objData.getObfuscationOwner());
	}
	
	/**
	 * Deletes this Entity.
	 * In addition this method removes all ContentSignature entries of this WorkflowContent
	 *
	 */
	public void delete() {
		// Signatures are removed first because the lookup needs getId(), which can't be read after
		// remove(). An exception at any step skips the steps after it.
		try {
			// Delete all relational entities first.
			ContentSignatureLocalHome contentSigHome = (ContentSignatureLocalHome) 
				EJBHomeFactory.getFactory().lookUpHome(
						ContentSignatureLocalHome.class, "vso-local/ContentSignature");
			Collection contentSigRows = contentSigHome.findAllForDunesObjectId(this.getId());
			// A null finder result is treated as having no signatures.
			if (contentSigRows != null) {
				Iterator contentSigs = contentSigRows.iterator();
				while (contentSigs.hasNext()) {
					((ContentSignatureLocal)contentSigs.next()).delete();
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
	public void ejbPostCreate(WorkflowContent data) throws CreateException {
		// Do nothing. Required.
	}

	public void ejbPostCreate(WorkflowContent data, String id) throws CreateException {
		// Do nothing. Required.
	}
	/** Executes the given query on WorkflowContent entities. */
	public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
		return super.executeQuery("WorkflowContent", query);
	}
}
