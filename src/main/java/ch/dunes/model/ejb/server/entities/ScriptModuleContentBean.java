package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocal;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocalHome;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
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
 * Dunes objects: ScriptModuleContentBean
 * 
 */
public abstract class ScriptModuleContentBean extends AbstractUUIDEntityBean
        implements EntityBean, IDunesObjectEntitiy {

    /**
     * constructor
     */
    public ScriptModuleContentBean() {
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
	public String ejbCreate(ScriptModuleContent data) throws CreateException {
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
	public String ejbCreate(ScriptModuleContent data, String id)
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
        ScriptModuleContent newScriptModuleContentData;
        // reconstruct the correct model
        newScriptModuleContentData = new ScriptModuleContent(getId());
        newScriptModuleContentData.setScriptModuleId(getScriptModuleId());
        // The model's script is kept in the xmlContent field; the names differ but they hold the
        // same value.
        newScriptModuleContentData.setScript(getXmlContent());
        newScriptModuleContentData.setObfuscationOwner(getObfuscationOwner());
        return newScriptModuleContentData;
    }

    /**
	 * sets the data fields
	 * 
	 * @param data DunesObject
	 */
	public void setData(DunesObject data) {
        ScriptModuleContent objData;

        // cast correct model
        objData = (ScriptModuleContent) data;
        // Mirrors getData: both methods must list the same three fields, or a field is lost when
        // data goes through a round trip.
        setScriptModuleId(objData.getScriptModuleId());
        setXmlContent(objData.getScript());
        setObfuscationOwner(objData.getObfuscationOwner());
    }

    /** cmp fields **/
    /**
	 * id
	 * 
	 * @return String
	 */
    public abstract String getId();

    /**
	 * sets id
	 * 
	 * @param id String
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
	public void ejbPostCreate(ScriptModuleContent data) throws CreateException {
    }

    /**
	 * postcreate
	 * 
	 * @param data data
	 * @param id id
	 * @throws CreateException CreateException
	 */
	public void ejbPostCreate(ScriptModuleContent data, String id)
            throws CreateException {
    }

    /**
     * Deletes the EJBLocalObject
     */
	public void delete() {

        // Content signatures are found by this content's id, so they are deleted before the
        // removal below, after which getId() can no longer be read.
        try {
            // delete all content signatures - without checking
            ContentSignatureLocalHome contentSigHome = (ContentSignatureLocalHome) EJBHomeFactory
                    .getFactory().lookUpHome(ContentSignatureLocalHome.class,
                            "vso-local/ContentSignature");
            Collection<?> contentSigRows = contentSigHome
                    .findAllForDunesObjectId(getId());
            // A null result skips straight to removing this bean.
            if (contentSigRows != null) {
                Iterator<?> contentSigs = contentSigRows.iterator();
                while (contentSigs.hasNext()) {
                    ContentSignatureLocal contentSig = (ContentSignatureLocal) contentSigs
                            .next();
                    contentSig.delete();
                }
            }
            // delete itself
            EJBLocalObject obj = this.ejbContext.getEJBLocalObject();
            // Reached only if the lookup, the finder and every signature delete return normally.
            // Any exception skips this removal and is passed on to the caller as an
            // EJBException.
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
        return super.executeQuery("ScriptModuleContent", query);
    }

    /**
     * retrieves the ScriptModuleId
     * 
     * @return the ScriptModuleId
     */
    public abstract String getScriptModuleId();

    /**
     * Sets the ScriptModuleId
     * 
     * @param scriptModuleId the scriptModuleId
     */
    public abstract void setScriptModuleId(String scriptModuleId);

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
     * gets the obfuscationOwner
     * 
     * @return the obfuscationOwner
     */
    public abstract String getObfuscationOwner();

    /**
     * sets the obfuscationOwner
     * 
     * @param obfuscationOwner the obfuscationOwner
     */
    public abstract void setObfuscationOwner(String obfuscationOwner);

    /** cmp fields end **/
}
