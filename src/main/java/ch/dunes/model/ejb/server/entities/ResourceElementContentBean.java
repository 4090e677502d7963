/*
 * Stores one piece of a resource element's content as a byte array in container-managed persistent
 * fields, tied to its element by resourceElementId, and converts it to and from the
 * ResourceElementContent value object. Creation copies fields through setData and then sets a
 * generated or supplied key. delete first removes every content signature found for this id, then
 * the entity.
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocal;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocalHome;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

public abstract class ResourceElementContentBean extends AbstractUUIDEntityBean
		implements EntityBean, IDunesObjectEntitiy {
	
	/**
	 * Null is the required return under container-managed persistence; the key comes from the id
	 * set after setData.
	 */
	public String ejbCreate(ResourceElementContent data) throws CreateException {
		setData(data);
		setId(provideObjectUUID());
		
		return null;
	}

	public String ejbCreate(ResourceElementContent data, String id) throws CreateException {
		setData(data);
		setId(id);
		
		return null;
	}

	public void ejbPostCreate(ResourceElementContent data) throws CreateException {
	}
	
	public void ejbPostCreate(ResourceElementContent data, String id) throws CreateException {
	}

	/**
	 * Each call builds a new value object, so edits to it reach the stored row only through
	 * setData.
	 */
	public DunesObject getData() {
		ResourceElementContent newData;

		newData = new ResourceElementContent(getId());
		newData.setResourceElementId(getResourceElementId());
		newData.setContent(getContent());
		newData.setObfuscationOwner(getObfuscationOwner());
		
		return newData;
	}

	/**
	 * The id is not copied, so an existing content row keeps its key. A DunesObject of the wrong
	 * type fails the cast.
	 */
	public void setData(DunesObject data) {
		ResourceElementContent objData;

		objData = (ResourceElementContent) data;
		
		setResourceElementId(objData.getResourceElementId());
		setContent(objData.getContent());
		setObfuscationOwner(objData.getObfuscationOwner());
	}
	

	/** 
	* Deletes the content signatures of this content, then the entity itself.
	*/
	public void delete() {
		ContentSignatureLocalHome contentSigHome;
		Collection contentSigRows;
		Iterator contentSigs;
		ContentSignatureLocal contentSigLocal;

		try {
			contentSigHome = (ContentSignatureLocalHome) EJBHomeFactory.getFactory().lookUpHome(ContentSignatureLocalHome.class, "vso-local/ContentSignature");
		
			// Signatures are found with the general object-id finder using this content's id, and
			// a null result is treated as none.
			contentSigRows = contentSigHome.findAllForDunesObjectId(getId());

			if (contentSigRows != null) {
				contentSigs = contentSigRows.iterator();
				while (contentSigs.hasNext()) {
					contentSigLocal = (ContentSignatureLocal)contentSigs.next();
					
					contentSigLocal.delete();
				}
			}
			
			// An exception in the lookup or a signature delete skips this removal and is
			// rethrown so the transaction is rolled back.
			ejbContext.getEJBLocalObject().remove();
		}
		catch (Exception ex) {
			throw new EJBException(ex);
		}
	}
	

	public abstract String getId();
	public abstract void setId(String id);

	public abstract String getResourceElementId();
	public abstract void setResourceElementId(String contentId);
	
	/**
	 * The whole content is held as one byte array in the persistent field.
	 */
	public abstract byte[] getContent();
	public abstract void setContent(byte[] content);
	
	public abstract String getObfuscationOwner();
	public abstract void setObfuscationOwner(String obfuscationOwner);
	
	/**
	 * Query-Methoden
	 * ==============
	 */
	
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
		// Routes home queries to the inherited executeQuery under the name ResourceElementContent.
		return super.executeQuery("ResourceElementContent", query);
    }
}
