package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

/**
 * Dunes objects: SubWorkflowTokenContentBean
 * 
 */
public abstract class SubWorkflowTokenContentBean extends
        AbstractUUIDEntityBean implements EntityBean, IDunesObjectEntitiy {

    /** ctor**/
    public SubWorkflowTokenContentBean() {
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
	public String ejbCreate(SubWorkflowTokenContent data) throws CreateException {
        // setData copies the token id and the XML but never an id, so a new key always comes from
        // provideObjectUUID.
        setData(data);
        setId(this.provideObjectUUID());
        // With container-managed persistence ejbCreate returns null and the container builds the
        // key from the id field.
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
	public String ejbCreate(SubWorkflowTokenContent data, String id)
            throws CreateException {
        setData(data);
        setId(id);
        return null;
    }

    /**
	 * retrieves the dunesObject
	 * 
	 * @return the dunesObject
	 */
	public DunesObject getData() {
        SubWorkflowTokenContent newSubWorkflowTokenContentData;
        // reconstruct the correct model
        newSubWorkflowTokenContentData = new SubWorkflowTokenContent(getId());
        newSubWorkflowTokenContentData.setSubWorkflowTokenId(getSubWorkflowTokenId());
        // The model's xmlAttributeStacks is kept in the xmlContent field; the names differ, the
        // value is the same.
        newSubWorkflowTokenContentData.setXmlAttributeStacks(getXmlContent());
        return newSubWorkflowTokenContentData;
    }

    /**
	 * sets the data fields
	 * 
	 * @param data DunesObject
	 */
	public void setData(DunesObject data) {
        SubWorkflowTokenContent objData;

        // cast correct model
        objData = (SubWorkflowTokenContent) data;
        // Mirrors getData: both methods must copy the same two fields.
        setSubWorkflowTokenId(objData.getSubWorkflowTokenId());
        setXmlContent(objData.getXmlAttributeStacks());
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
	public void ejbPostCreate(SubWorkflowTokenContent data)
            throws CreateException {
    }

    /**
	 * postcreate
	 * 
	 * @param data data
	 * @param id id
	 * @throws CreateException CreateException
	 */
	public void ejbPostCreate(SubWorkflowTokenContent data, String id)
            throws CreateException {
    }

    /**
     * Deletes the EJBLocalObject
     */
	public void delete() {
        try {
            EJBLocalObject obj = this.ejbContext.getEJBLocalObject();
            // Any exception is rethrown as an EJBException, so the caller learns the row was not
            // removed.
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
        return super.executeQuery("SubWorkflowTokenContent", query);
    }

    /**
     * gets the subWorkflowTokenId
     * 
     * @return the subWorkflowTokenId
     */
    public abstract String getSubWorkflowTokenId();

    /**
     * sets the subWorkflowTokenId
     * 
     * @param subWorkflowTokenId the subWorkflowTokenId
     */
    public abstract void setSubWorkflowTokenId(String subWorkflowTokenId);

    /** public methods **/
    /**
     * retrieves the xmlContent
     * 
     * @return the xmlContent
     */
    public abstract String getXmlContent();

    /**
     * sets the xmlContent
     * 
     * @param xmlContent the xmlContent
     */
    public abstract void setXmlContent(String xmlContent);

    /** cmp fields end **/
}
