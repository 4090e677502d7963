/*
 * Maps one policy content record, holding a policy id and XML text, onto container-managed
 * persistent fields and converts it to and from the PolicyContent value object. Creation copies
 * the value object through setData and then sets the key, either generated by provideObjectUUID or
 * given by the caller. delete removes every content signature found for this id before removing
 * the entity itself.
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.PolicyContent;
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
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

public abstract class PolicyContentBean extends AbstractUUIDEntityBean
		implements EntityBean, IDunesObjectEntitiy {
	
	/**
	 * Container-managed persistence takes the key from the id field, so null is the expected
	 * return. setData runs first and leaves the id alone.
	 */
	public String ejbCreate(PolicyContent data) throws CreateException {
		setData(data);
		setId(provideObjectUUID());
		
		return null;
	}

	public String ejbCreate(PolicyContent data, String id) throws CreateException {
		setData(data);
		setId(id);
		
		return null;
	}

	/**
	 * Each ejbCreate needs a matching ejbPostCreate; nothing is done once the entity has its
	 * identity.
	 */
	public void ejbPostCreate(PolicyContent data) throws CreateException {
	}
	
	public void ejbPostCreate(PolicyContent data, String id) throws CreateException {
	}

	/**
	 * Builds a new value object on each call, so edits to it reach the stored row only through
	 * setData.
	 */
	public DunesObject getData() {
		PolicyContent newPolicyContentData;

		newPolicyContentData = new PolicyContent(getId());
		newPolicyContentData.setPolicyId(getPolicyId());
		newPolicyContentData.setXmlContent(getXmlContent());
		newPolicyContentData.setObfuscationOwner(getObfuscationOwner());
		
		return newPolicyContentData;
	}

	/**
	 * The id is not copied, so an existing entity keeps its key. A DunesObject of another type
	 * fails the cast, and null fails on the first getter.
	 */
	public void setData(DunesObject data) {
		PolicyContent objData;

		objData = (PolicyContent) data;
		
		setPolicyId(objData.getPolicyId());
		setXmlContent(objData.getXmlContent());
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
		
			// Signatures are found by this content's id with the general object-id finder, and a
			// null result is treated as none.
			contentSigRows = contentSigHome.findAllForDunesObjectId(getId());

			if (contentSigRows != null) {
				contentSigs = contentSigRows.iterator();
				while (contentSigs.hasNext()) {
					contentSigLocal = (ContentSignatureLocal)contentSigs.next();
					
					contentSigLocal.delete();
				}
			}
			
			// Any exception above is passed on. A failed lookup or signature delete leaves this
			// entity in place and is reported to the caller as an EJBException.
			ejbContext.getEJBLocalObject().remove();
		}
		catch (Exception ex) {
			// errors while deleting are passed on to the caller
			throw new EJBException(ex);
		}
	}
	

	public abstract String getId();
	public abstract void setId(String id);

	public abstract String getPolicyId();
	public abstract void setPolicyId(String policyId);
	
	public abstract String getXmlContent();
	public abstract void setXmlContent(String xmlContent);
	
	public abstract String getObfuscationOwner();
	public abstract void setObfuscationOwner(String obfuscationOwner);
	
	/**
	 * Query-Methoden
	 * ==============
	 */
	
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
		return super.executeQuery("PolicyContent", query);
    }
}
