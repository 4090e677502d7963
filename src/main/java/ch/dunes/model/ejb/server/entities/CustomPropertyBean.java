/*
 * Stores a key/value property that belongs to an owner object, as a container-managed entity.
 * ejbCreate copies an incoming CustomProperty into the abstract persistent fields through setData
 * and then assigns the id. getData does the reverse and builds a fresh CustomProperty from those
 * fields. delete removes the entity through its local object, and generic queries are passed to
 * the inherited executeQuery under the entity name "CustomProperty".
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.CustomProperty;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

public abstract class CustomPropertyBean extends AbstractUUIDEntityBean implements EntityBean, IDunesObjectEntitiy{

    /*
     *   CI/M Methods
     */

    public String ejbCreate(CustomProperty data) throws CreateException {
        // setData never writes the id, so the id has to be assigned as a separate step; here
        // provideObjectUUID supplies a new one.
        setData(data);
        setId(provideObjectUUID());
        // Under EJB 2.x container-managed persistence, ejbCreate returns null and the container
        // derives the primary key from the persisted fields.
        return null;
    }

    /**
     * Same as the other ejbCreate, but it keeps the id the caller passes in instead of generating
     * one.
     */
    public String ejbCreate(CustomProperty data, String id) throws CreateException {
        setData(data);
        setId(id);
        return null;
    }    
    
    /**
     * @see IDunesObjectEntitiy#getData()
     */
    public DunesObject getData(){
        // A new object is built on every call, so changes made to the returned CustomProperty are
        // not persisted unless it is passed back through setData.
        CustomProperty newCustomPropertyData = new CustomProperty(getId());
        newCustomPropertyData.setOwnerId(getRefObjId());
        newCustomPropertyData.setOwnerType(getRefObjType());
        newCustomPropertyData.setKey(getPropKey());
        newCustomPropertyData.setContentType(getPropType());
        newCustomPropertyData.setContentString(getPropValue());
        return newCustomPropertyData;
    }

    /**
     * @see IDunesObjectEntitiy#setData(DunesObject)
     */
    public void setData(DunesObject data){
        // The owner id and type are stored in the refObj fields. The cast throws
        // ClassCastException if another DunesObject subtype is passed.
        CustomProperty objData = (CustomProperty)data;
        setRefObjId(objData.getOwnerId());
        setRefObjType(objData.getOwnerType());
        setPropKey(objData.getKey());
        setPropType(objData.getContentType());
        setPropValue(objData.getContentString());
    }
    
    public void delete(){
        try {
            // Checked exceptions from remove, such as RemoveException, are rethrown as the
            // unchecked EJBException.
            ejbContext.getEJBLocalObject().remove();
        } catch (Exception ex){
            //removal failed -> report it to the caller
            throw new EJBException(ex);
        }
    }    

    /*
     *   cmp-fields
     */
    
    public abstract String getId();
    public abstract void setId(String id);
    
    public abstract String getRefObjId();
    public abstract void setRefObjId(String refObjId);
    
    public abstract String getRefObjType();
    public abstract void setRefObjType(String refObjType);

    public abstract String getPropKey();
    public abstract void setPropKey(String propKey);
    
    public abstract String getPropType();
    public abstract void setPropType(String propType);

    public abstract String getPropValue();
    public abstract void setPropValue(String propValue);

    /**
     * Each ejbPostCreate must match an ejbCreate signature under the EJB contract. Neither one has
     * work to do after creation.
     */
    public void ejbPostCreate(CustomProperty data) throws CreateException { }
    public void ejbPostCreate(CustomProperty data, String id) throws CreateException {}

    /**
     * @see IDunesObjectEntitiy#ejbHomeSelectForQuery(DunesQuery)
     */
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
        return super.executeQuery("CustomProperty", query);
    }    
}
