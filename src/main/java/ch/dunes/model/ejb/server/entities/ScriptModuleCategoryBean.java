package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.ScriptModuleCategory;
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
 * Dunes objects: ScriptModuleCategoryBean
 * 
 */
public abstract class ScriptModuleCategoryBean extends
		AbstractUUIDEntityBean implements EntityBean, IDunesObjectEntitiy {

	/** ctor**/
	public ScriptModuleCategoryBean() {
		// The container creates entity beans through a public no-argument constructor, so this one
		// has to stay.
		super();
	}

	/**
	 * creates.
	 * 
	 * @param data
	 *            DunesObject
	 * @return String
	 * @throws CreateException
	 *             CreateException
	 */
	public String ejbCreate(ScriptModuleCategory data)
			throws CreateException {
		// setData copies only name and description and never reads an id, so the key comes only
		// from the next line.
		setData(data);
		// The primary key can be set only inside ejbCreate; the container refuses a change to it
		// afterwards.
		setId(provideObjectUUID());
		// With container-managed persistence ejbCreate returns null and the container builds the
		// key from the id field.
		return null;
	}

	/**
	 * creates.
	 * 
	 * @param data
	 *            DunesObject
	 * @param id
	 *            String
	 * @return String
	 * @throws CreateException
	 *             CreateException
	 */
	public String ejbCreate(ScriptModuleCategory data, String id)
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
		// Each call builds a new ScriptModuleCategory, so edits to the returned object reach the
		// row only through setData.
		ScriptModuleCategory newScriptModuleCategoryData;
		// reconstruct the correct model
		newScriptModuleCategoryData = new ScriptModuleCategory(getId());
		newScriptModuleCategoryData.setName(getName());
		newScriptModuleCategoryData.setDescription(getDescription());
		return newScriptModuleCategoryData;
	}

	/**
	 * sets the data fields
	 * 
	 * @param data
	 *            DunesObject
	 */
	public void setData(DunesObject data) {
		ScriptModuleCategory objData;

		// cast correct model
		objData = (ScriptModuleCategory) data;
		// The cast above throws ClassCastException for any other DunesObject type, and
		// NullPointerException for null, before any field is written.
		setName(objData.getName());
		setDescription(objData.getDescription());
	}

	/** cmp fields **/
	/**
	 * id
	 * 
	 * @return String
	 */
	public abstract String getId();
	public abstract void setId(String id);

	/** postcreates **/
	/** postcreate method **/
	/**
	 * postcreate
	 * 
	 * @param data
	 *            data
	 * @throws CreateException
	 *             CreateException
	 */
	public void ejbPostCreate(ScriptModuleCategory data) throws CreateException {
	}

	/**
	 * postcreate
	 * 
	 * @param data
	 *            data
	 * @param id
	 *            id
	 * @throws CreateException
	 *             CreateException
	 */
	public void ejbPostCreate(ScriptModuleCategory data, String id)
			throws CreateException {
	}

	/**
	 * Deletes the EJBLocalObject
	 */
	public void delete() {
		try {
			EJBLocalObject obj = this.ejbContext.getEJBLocalObject();
			// Any exception from the context or the removal is passed on as an EJBException, so the
			// caller can tell whether the row is gone.
			obj.remove();
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	/**
	 * finds all elements according the query and returns them with the values
	 * of the fields defined in the query
	 * 
	 * @param query
	 *            the query
	 * @return the values of the matching elements
	 * @throws FinderException
	 *             FinderException
	 */
	public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query)
			throws FinderException {
		// Passes this entity's name to the shared query helper; each bean passes its own name
		// here.
		return super.executeQuery("ScriptModuleCategory", query);
	}

    /** public methods **/

	/**
	 * retrieves the name
	 * @return the name
	 */
	public abstract String getName();
	
	/**
	 * sets the name 
	 * @param name the name
	 */
	public abstract void setName(String name);
	
	/**
	 * retrieves the description
	 * @return the description
	 */
	public abstract String getDescription();
	
	/**
	 * sets the description
	 * @param description the description
	 */
	public abstract void setDescription(String description);
	
	
	/** cmp fields end**/
}
