/*
 * Maps one policy template onto container-managed persistent fields and converts it to and from
 * the PolicyTemplate value object. Creation copies the value object's fields through setData and
 * then sets the key, either generated by provideObjectUUID or given by the caller. delete removes
 * dependents in a fixed order: first the policy contents found by this template's id, then its
 * version-history entries, and only then the template entity itself. Home queries are passed to
 * the inherited executeQuery under the name PolicyTemplate.
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.ejb.client.entities.local.PolicyContentLocal;
import ch.dunes.model.ejb.client.entities.local.PolicyContentLocalHome;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocal;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocalHome;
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

public abstract class PolicyTemplateBean extends AbstractUUIDEntityBean
		implements EntityBean, IDunesObjectEntitiy {
	
	/**
	 * Under container-managed persistence the container builds the key from the id field, so the
	 * null return is expected. The id is set after setData because setData leaves the id alone.
	 */
	public String ejbCreate(PolicyTemplate data) throws CreateException {
		setData(data);
		setId(provideObjectUUID());
		
		return null;
	}

	/**
	 * Uses the caller's id as the key instead of generating one; the rest of creation is the same
	 * as the one-argument form.
	 */
	public String ejbCreate(PolicyTemplate data, String id) throws CreateException {
		setData(data);
		setId(id);
		
		return null;
	}

	public void ejbPostCreate(PolicyTemplate data) throws CreateException {
	}
	
	public void ejbPostCreate(PolicyTemplate data, String id) throws CreateException {
	}
	

	/**
	 * The stored field policyType feeds the value object's type, and objVersion feeds its version.
	 * The names differ between the two sides, so getData and setData must be changed together.
	 */
	public DunesObject getData() {
		PolicyTemplate newPolicyTemplateData;

		newPolicyTemplateData = new PolicyTemplate(getId());
		newPolicyTemplateData.setPolicyTemplateCategoryId(getPolicyTemplateCategoryId());
		newPolicyTemplateData.setName(getName());
		newPolicyTemplateData.setType(getPolicyType());
		newPolicyTemplateData.setVersion(getObjVersion());
		newPolicyTemplateData.setDescription(getDescription());
		newPolicyTemplateData.setAllowedOperations(getAllowedOperations());
		
		return newPolicyTemplateData;
	}

	/**
	 * Does not copy the id, so it can be used on an existing entity whose key must stay the same.
	 * An argument that is not a PolicyTemplate fails the cast.
	 */
	public void setData(DunesObject data) {
		PolicyTemplate objData;

		objData = (PolicyTemplate) data;
		
		setPolicyTemplateCategoryId(objData.getPolicyTemplateCategoryId());
		setName(objData.getName());
		setPolicyType(objData.getType());
		setObjVersion(objData.getVersion());
		setDescription(objData.getDescription());
		setAllowedOperations(objData.getAllowedOperations());
	}
	

	/** 
	* Deletes the contents and version history of this template, then the entity itself.
	*/
	public void delete() {
		PolicyContentLocalHome contentHome;
		Collection contentRows;
		Iterator contents;
		PolicyContentLocal contentLocal;
		
		VersionHistoryLocalHome versionHome;
		Collection versionRows;
		Iterator versions;
		VersionHistoryLocal versionHistLocal;
		
		try {
			contentHome = (PolicyContentLocalHome)EJBHomeFactory.getFactory().lookUpHome(PolicyContentLocalHome.class, "vso-local/PolicyContent");

			// Contents are found by this template's id through the policy-id finder, and a null
			// collection is treated as having no contents.
			contentRows = contentHome.findAllForPolicyId(getId());
			if (contentRows != null) {		
				contents = contentRows.iterator();
				while (contents.hasNext()) {
					contentLocal = (PolicyContentLocal)contents.next();
					contentLocal.delete();
				}
			}
			
			// Version entries are looked up by this template's id with the finder that takes any
			// object id, and only after every content has been deleted.
			versionHome = (VersionHistoryLocalHome)EJBHomeFactory.getFactory().lookUpHome(VersionHistoryLocalHome.class, "vso-local/VersionHistory");
			versionRows = versionHome.findAllForDunesObjectId(getId());
			if (versionRows != null) {		
				versions = versionRows.iterator();
				while (versions.hasNext()) {
					versionHistLocal = (VersionHistoryLocal)versions.next();
					versionHistLocal.delete();
				}
			}
			
			// The entity itself is removed last, after its dependents. An exception at any earlier
			// step skips this and is passed on to the caller.
			ejbContext.getEJBLocalObject().remove();
		}
		catch (Exception ex) {
			// errors while deleting are passed on so the transaction rolls back
			throw new EJBException(ex);
		}
	}
	

	public abstract String getId();
	public abstract void setId(String id);

	public abstract String getPolicyTemplateCategoryId();
	public abstract void setPolicyTemplateCategoryId(String policyTemplateCategoryId);
	
	public abstract String getName();
	public abstract void setName(String name);

	public abstract int getPolicyType();
	public abstract void setPolicyType(int policyType);

	public abstract String getObjVersion();
	public abstract void setObjVersion(String objVersion);
	
	public abstract String getDescription();
	public abstract void setDescription(String description);

	public abstract String getAllowedOperations();
	public abstract void setAllowedOperations(String allowedOperations);
	
	/**
	 * Query-Methoden
	 * ==============
	 */
	
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
		return super.executeQuery("PolicyTemplate", query);
    }
}
