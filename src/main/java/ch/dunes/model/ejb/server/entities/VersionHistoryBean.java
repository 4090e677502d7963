package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

/**
 * Dunes objects: VersionHistoryBean
 * 
 */
public abstract class VersionHistoryBean extends AbstractUUIDEntityBean
        implements EntityBean, IDunesObjectEntitiy {

    /** ctor **/
    public VersionHistoryBean() {
        // The container creates entity beans through a public no-argument constructor, so this one
        // has to stay.
        super();
    }

    /**
	 * creates.
	 * 
	 * @param data DunesObject
	 * @return String
	 * @throws CreateException
	 *             CreateException
	 */
	public String ejbCreate(VersionHistory data) throws CreateException {
        // setData copies the object id, the XML content and the signature but never an id, so a
        // new key always comes from provideObjectUUID.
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
	 * @throws CreateException
	 *             CreateException
	 */
	public String ejbCreate(VersionHistory data, String id)
            throws CreateException {
        setData(data);
        setId(id);
        return null;
    }

    /**
	 *  retrieves the dunesObject
	 * 
	 * @return the dunesObject
	 */
	public DunesObject getData() {
        VersionHistory newVersionHistoryData;
        // reconstruct the correct model
        newVersionHistoryData = new VersionHistory(getId());
        // dunesObjectId ties this history row to the object it belongs to; WebViewBean.delete
        // finds history rows by this value.
        newVersionHistoryData.setDunesObjectId(getDunesObjectId());
        newVersionHistoryData.setXmlContent(getXmlContent());
        // The signature is a byte array, the only field here that is not a String.
        newVersionHistoryData
                .setLastContentSignature(getLastContentSignature());
        return newVersionHistoryData;
    }

    /**
	 * sets the data fields
	 * 
	 * @param data DunesObject
	 */
	public void setData(DunesObject data) {
        VersionHistory objData;

        // cast correct model
        objData = (VersionHistory) data;
        // Mirrors getData: both methods must copy the same three fields.
        setDunesObjectId(objData.getDunesObjectId());
        setXmlContent(objData.getXmlContent());
        setLastContentSignature(objData.getLastContentSignature());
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
	 * @param data  data
	 * @throws CreateException CreateException
	 */
	public void ejbPostCreate(VersionHistory data) throws CreateException {
    }

    /**
	 * postcreate
	 * 
	 * @param data  data
	 * @param id id
	 * @throws CreateException CreateException
	 */
	public void ejbPostCreate(VersionHistory data, String id)
            throws CreateException {
    }

    /**
     * Deletes the EJBLocalObject
     */
	public void delete() {
        try {
            EJBLocalObject obj = this.ejbContext.getEJBLocalObject();
            // Any exception is passed on as an EJBException, so delete returns normally only when
            // the row was removed.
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
        return super.executeQuery("VersionHistory", query);
    }

    /**
     * @return the DunesObjectId
     */
    public abstract String getDunesObjectId();

    /**
     * @param dunesObjectId the dunesObjectId
     */
    public abstract void setDunesObjectId(String dunesObjectId);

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

    /**
     * retrieves the LastContentSignature
     * 
     * @return the LastContentSignature
     */
    public abstract byte[] getLastContentSignature();

    /**
     * sets the LastContentSignature
     * 
     * @param lastContentSignature the LastContentSignature
     */
    public abstract void setLastContentSignature(byte[] lastContentSignature);

    /** cmp fields end **/

}
