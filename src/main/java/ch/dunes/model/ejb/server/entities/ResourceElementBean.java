/*
 * Maps one resource element's metadata, including its content size, onto container-managed
 * persistent fields and converts it to and from the ResourceElement value object. The content
 * bytes live in separate content entities that point back by element id. delete removes those
 * content entities, then the element's version-history entries, then the element, and logs any
 * failure before rethrowing it. Creation copies fields through setData and then sets a generated
 * or supplied key.
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.client.entities.local.ResourceElementContentLocal;
import ch.dunes.model.ejb.client.entities.local.ResourceElementContentLocalHome;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocal;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocalHome;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

import org.jboss.logging.Logger;

public abstract class ResourceElementBean extends AbstractUUIDEntityBean
		implements EntityBean, IDunesObjectEntitiy {
	
	/**
	 * Named after the runtime class, which is the container's concrete subclass because this class
	 * is abstract. Each bean instance holds its own logger reference.
	 */
	private Logger log = Logger.getLogger(this.getClass().getName());

	/**
	 * The null return is required under container-managed persistence; the key comes from the id
	 * field set after setData.
	 */
	public String ejbCreate(ResourceElement data) throws CreateException {
		setData(data);
		setId(provideObjectUUID());
		
		return null;
	}

	public String ejbCreate(ResourceElement data, String id) throws CreateException {
		setData(data);
		setId(id);
		
		return null;
	}

	public void ejbPostCreate(ResourceElement data) throws CreateException {
	}
	
	public void ejbPostCreate(ResourceElement data, String id) throws CreateException {
	}

	/**
	 * The stored contentSize is only what the value object carried on the last setData; it is not
	 * computed from the content rows.
	 */
	public DunesObject getData() {
		ResourceElement newData;

		newData = new ResourceElement(getId());
		newData.setResourceElementCategoryId(getResourceElementCategoryId());
		newData.setName(getName());
		newData.setMimeType(getMimeType());
		newData.setVersion(getObjVersion());
		newData.setDescription(getDescription());
		newData.setContentSize(getContentSize());
		
		return newData;
	}

	/**
	 * Leaves the id unchanged so an existing element keeps its key. The bean's objVersion maps to
	 * the value object's version.
	 */
	public void setData(DunesObject data) {
		ResourceElement objData;

		objData = (ResourceElement) data;
		
		setResourceElementCategoryId(objData.getResourceElementCategoryId());
		setName(objData.getName());
		setMimeType(objData.getMimeType());
		setObjVersion(objData.getVersion());
		setDescription(objData.getDescription());
		setContentSize(objData.getContentSize());
	}
	

	/** 
	* Deletes the contents and version history of this element, then the entity itself.
	*/
	public void delete() {
		ResourceElementContentLocalHome contentHome;
		Collection contentRows;
		Iterator contents;
		ResourceElementContentLocal contentLocal;
		
		VersionHistoryLocalHome versionHome;
		Collection versionRows;
		Iterator versions;
		VersionHistoryLocal versionHistLocal;
		
		try {
			contentHome = (ResourceElementContentLocalHome)EJBHomeFactory.getFactory().lookUpHome(ResourceElementContentLocalHome.class, "vso-local/ResourceElementContent");

			// A null collection from the finder counts as no contents.
			contentRows = contentHome.findAllForResourceElementId(getId());
			if (contentRows != null) {		
				contents = contentRows.iterator();
				while (contents.hasNext()) {
					contentLocal = (ResourceElementContentLocal)contents.next();
					contentLocal.delete();
				}
			}
			
			// Looked up only after every content row has been deleted, so a failure in the content
			// step never reaches the history step.
			versionHome = (VersionHistoryLocalHome)EJBHomeFactory.getFactory().lookUpHome(VersionHistoryLocalHome.class, "vso-local/VersionHistory");
			versionRows = versionHome.findAllForDunesObjectId(getId());
			if (versionRows != null) {		
				versions = versionRows.iterator();
				while (versions.hasNext()) {
					versionHistLocal = (VersionHistoryLocal)versions.next();
					versionHistLocal.delete();
				}
			}
			
			// The element is removed last. An exception at any earlier step skips this and is
			// passed on to the caller.
			ejbContext.getEJBLocalObject().remove();
		}
		catch (Exception ex) {
			// errors while deleting are reported to the caller
			log.error("Error while deleting resource element " + getId(), ex);
			// The cause is kept inside the EJBException, so callers still get the original error
			// after it has been logged.
			throw new EJBException(ex);
		}
	}
	

	public abstract String getId();
	public abstract void setId(String id);

	public abstract String getResourceElementCategoryId();
	public abstract void setResourceElementCategoryId(String resourceCatId);
	
	public abstract String getName();
	public abstract void setName(String name);
	
	public abstract String getMimeType();
	public abstract void setMimeType(String mimeType);
	
	public abstract String getObjVersion();
	public abstract void setObjVersion(String objVersion);
	
	public abstract String getDescription();
	public abstract void setDescription(String descr);
	

	/**
	 * Stored as a long so that sizes beyond the int range fit.
	 */
	public abstract long getContentSize();
	public abstract void setContentSize(long size);
	
	
	/**
	 * Query-Methoden
	 * ==============
	 */
	
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
		return super.executeQuery("ResourceElement", query);
    }
}
