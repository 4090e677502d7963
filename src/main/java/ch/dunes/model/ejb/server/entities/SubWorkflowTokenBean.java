package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.client.entities.local.SubWorkflowTokenContentLocal;
import ch.dunes.model.ejb.client.entities.local.SubWorkflowTokenContentLocalHome;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

/**
 * Dunes objects: SubWorkflowTokenBean
 * 
 */
public abstract class SubWorkflowTokenBean extends AbstractUUIDEntityBean
        implements EntityBean, IDunesObjectEntitiy {

    /** ctor **/
    public SubWorkflowTokenBean() {
        // The container creates entity beans through a public no-argument constructor, so this one
        // has to stay.
        super();
    }

    /**
	 * creates.
	 * 
	 * @param data DunesObject
	 * @return String
	 * @throws CreateException CreateException
	 */
	public String ejbCreate(SubWorkflowToken data) throws CreateException {
        // setData copies eight fields but never an id, so a new key always comes from
        // provideObjectUUID on the next line.
        setData(data);
        setId(this.provideObjectUUID());
        return null;
    }

    /**
	 * creates.
	 * 
	 * @param data DunesObject
	 * @param id String
	 * @return String
	 * @throws CreateException CreateException
	 */
	public String ejbCreate(SubWorkflowToken data, String id)
            throws CreateException {
        setData(data);
        // The caller's id is used as given; the key can only be set here, inside ejbCreate.
        setId(id);
        // With container-managed persistence ejbCreate returns null and the container builds the
        // key from the id field.
        return null;
    }

    /**
	 * retrieves the dunesObject
	 * 
	 * @return the dunesObject
	 */
	public DunesObject getData() {
        SubWorkflowToken newSubWorkflowTokenData;
        // reconstruct the correct model
        newSubWorkflowTokenData = new SubWorkflowToken(getId());
        newSubWorkflowTokenData.setWorkflowId(getWorkflowId());
        newSubWorkflowTokenData.setWorkflowTokenId(getWorkflowTokenId());
        // The model calls it parentWorkflowTokenId and the persistent field parentWfTokenId; the
        // names differ but the value is the same.
        newSubWorkflowTokenData.setParentWorkflowTokenId(getParentWfTokenId());
        newSubWorkflowTokenData.setServerUri(getServerUri());
        newSubWorkflowTokenData.setGlobalState(getGlobalState());
        newSubWorkflowTokenData.setItemName(getItemName());
        newSubWorkflowTokenData.setRunningUserName(getRunningUserName());
        // The running password passes through as given in both directions; nothing in this bean
        // changes it.
        newSubWorkflowTokenData.setRunningPassword(getRunningPassword());
        return newSubWorkflowTokenData;
    }

    /**
	 * sets the data fields
	 * 
	 * @param data DunesObject
	 */
	public void setData(DunesObject data) {
        SubWorkflowToken objData;

        // cast correct model
        objData = (SubWorkflowToken) data;
        // Same eight fields as getData, in the same order. A field added in only one of the two
        // methods is lost when data goes through a round trip.
        setWorkflowId(objData.getWorkflowId());
        setWorkflowTokenId(objData.getWorkflowTokenId());
        setParentWfTokenId(objData.getParentWorkflowTokenId());
        setServerUri(objData.getServerUri());
        setGlobalState(objData.getGlobalState());
        setItemName(objData.getItemName());
        setRunningUserName(objData.getRunningUserName());
        setRunningPassword(objData.getRunningPassword());
    }

    /** cmp fields **/
    /**
	 * id
	 * 
	 * @return String
	 */
    public abstract String getId();

	/**
	 * Primary key field: the container allows setting it only during ejbCreate.
	 */
	public abstract void setId(String id);

    /** postcreates **/
    /** postcreate method **/
    /**
	 * postcreate
	 * 
	 * @param data data
	 * @throws CreateException CreateException
	 */
	public void ejbPostCreate(SubWorkflowToken data) throws CreateException {
    }

    /**
	 * postcreate
	 * 
	 * @param data data
	 * @param id id
	 * @throws CreateException CreateException
	 */
	public void ejbPostCreate(SubWorkflowToken data, String id)
            throws CreateException {
    }

    /**
     * Deletes the EJBLocalObject
     */
	public void delete() {
        // Content rows reference this token by its id, so they are removed first; after
        // obj.remove() below, getId() can no longer be read.
        try {
            // delete each subworkflowtokencontent before
            SubWorkflowTokenContentLocalHome contentHome = (SubWorkflowTokenContentLocalHome) EJBHomeFactory
                    .getFactory()
                    .lookUpHome(SubWorkflowTokenContentLocalHome.class,
                            "vso-local/SubWorkflowTokenContent");
            Collection<?> contentRows = contentHome
                    .findAllForSubWorkflowTokenId(getId());
            // A null result skips straight to removing this token.
            if (contentRows != null) {
                Iterator<?> contents = contentRows.iterator();
                while (contents.hasNext()) {
                    SubWorkflowTokenContentLocal content = (SubWorkflowTokenContentLocal) contents
                            .next();
                    content.delete();
                }
            }
            // remove itself
            EJBLocalObject obj = this.ejbContext.getEJBLocalObject();
            // Skipped if the lookup, the finder or a content delete throws. Every exception is
            // passed on to the caller as an EJBException.
            obj.remove();
        } catch (Exception e) {
            throw new EJBException(e);
        }
    }

    /**
     * finds all elements according the query and returns them with the values
     * of the fields defined in the query
     * 
     * @param query the query
     * @return the values of the matching elements
     * @throws FinderException FinderException
     */
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query)
            throws FinderException {
        // Passes this entity's name to the shared query helper.
        return super.executeQuery("SubWorkflowToken", query);
    }

    /**
     * gets the workflowId
     * 
     * @return the workflowId
     */
    public abstract String getWorkflowId();

    /**
     * sets the workflowId
     * 
     * @param workflowId the workflowId
     */
    public abstract void setWorkflowId(String workflowId);

    /** public methods **/
    /**
     * retrieves the associated workflowToken
     * 
     * @return the associated workflowToken
     */
    public abstract String getWorkflowTokenId();

    /**
     * sets the workflowToken
     * 
     * @param workflowTokenId the workflowToken
     */
    public abstract void setWorkflowTokenId(String workflowTokenId);

    /**
     * gets the parent workflowtoken
     * 
     * @return the parent workflowtoken
     */
    public abstract String getParentWfTokenId();

    /**
     * sets the parent workflowtoken
     * 
     * @param parentWfTokenId the parent workflowtoken
     */
    public abstract void setParentWfTokenId(String parentWfTokenId);

    /**
     * gets the serverUri
     * 
     * @return the serverUri
     */
    public abstract String getServerUri();

    /**
     * sets the serverUri
     * 
     * @param serverUri the serverUri
     */
    public abstract void setServerUri(String serverUri);

    /**
     * gets the state
     * 
     * @return the state
     */
    public abstract String getGlobalState();

    /**
     * sets the state
     * 
     * @param globalState the state
     */
    public abstract void setGlobalState(String globalState);

    /**
     * gets the itemName
     * 
     * @return the itemName
     */
    public abstract String getItemName();

    /**
     * sets the itemName
     * 
     * @param itemName the itemName
     */
    public abstract void setItemName(String itemName);

    /**
     * gets the runningUserName
     * 
     * @return the runningUserName
     */
    public abstract String getRunningUserName();

    /**
     * sets the runningUserName
     * 
     * @param runningUserName the runningUserName
     */
    public abstract void setRunningUserName(String runningUserName);

    /**
     * gets the runningPassword
     * 
     * @return the runningPassword
     */
    public abstract String getRunningPassword();

    /**
     * sets the runningPassword
     * 
     * @param runningPassword the runningPassword
     */
    public abstract void setRunningPassword(String runningPassword);

    /** cmp fields end **/

}
