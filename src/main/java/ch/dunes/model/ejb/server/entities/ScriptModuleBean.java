/*
 * Maps one script module onto container-managed persistent fields and converts it to and from the
 * ScriptModule value object. This covers its parameter XML, result type, mode, version, allowed
 * operations, lock flag and action purpose. Creation copies fields through setData and then sets a
 * generated or supplied key. delete removes the module's content entities, then its
 * version-history entries, then the module, and any failure is rethrown as an EJBException. Home
 * queries go to the inherited executeQuery under the name ScriptModule.
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.ejb.client.entities.local.ScriptModuleContentLocal;
import ch.dunes.model.ejb.client.entities.local.ScriptModuleContentLocalHome;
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

public abstract class ScriptModuleBean extends AbstractUUIDEntityBean
		implements EntityBean, IDunesObjectEntitiy {
	
	/**
	 * Under container-managed persistence the container takes the key from the id field, so null
	 * is returned. setData runs first and leaves the id alone.
	 */
	public String ejbCreate(ScriptModule data) throws CreateException {
		setData(data);
		setId(provideObjectUUID());
		
		return null;
	}

	/**
	 * Same as the one-argument form, except that the key is the caller's id instead of a generated
	 * one.
	 */
	public String ejbCreate(ScriptModule data, String id) throws CreateException {
		setData(data);
		setId(id);
		
		return null;
	}

	/**
	 * Required partner of each ejbCreate; no relationships or follow-up work are set after
	 * creation.
	 */
	public void ejbPostCreate(ScriptModule data) throws CreateException {
	}
	
	public void ejbPostCreate(ScriptModule data, String id) throws CreateException {
	}

	/**
	 * Several stored names differ from the value object's: xmlParameter feeds xmlParameterString,
	 * returnType feeds resultType, scriptMode feeds mode and objVersion feeds version. Keep
	 * getData and setData in step when adding a field.
	 */
	public DunesObject getData() {
		ScriptModule newScriptModuleData;

		newScriptModuleData = new ScriptModule(getId());
		newScriptModuleData.setScriptModuleCategoryId(getScriptModuleCategoryId());
		newScriptModuleData.setName(getName());
		newScriptModuleData.setXmlParameterString(getXmlParameter());
		newScriptModuleData.setResultType(getReturnType());
		newScriptModuleData.setMode(getScriptMode());
		newScriptModuleData.setVersion(getObjVersion());
		newScriptModuleData.setDescription(getDescription());
		newScriptModuleData.setAllowedOperations(getAllowedOperations());
		// The lock state is stored as an int and is passed through the value object's int form in
		// both directions.
		newScriptModuleData.setLockedAsInt(getObjLocked());
		newScriptModuleData.setActionPurpose(getActionPurpose());
		
		return newScriptModuleData;
	}

	/**
	 * Copies every field except the id, so an existing module keeps its key. Passing another
	 * DunesObject type fails the cast, and null fails on the first getter.
	 */
	public void setData(DunesObject data) {
		ScriptModule objData;

		objData = (ScriptModule) data;
		
		setScriptModuleCategoryId(objData.getScriptModuleCategoryId());
		setName(objData.getName());
		setXmlParameter(objData.getXmlParameterString());
		setReturnType(objData.getResultType());
		setScriptMode(objData.getMode());
		setObjVersion(objData.getVersion());
		setDescription(objData.getDescription());
		setAllowedOperations(objData.getAllowedOperations());
		setObjLocked(objData.getLockedAsInt());
		setActionPurpose(objData.getActionPurpose());
	}
	

	/** 
	* Deletes the contents and version history of this module, then the entity itself.
	*/
	public void delete() {
		ScriptModuleContentLocalHome contentHome;
		Collection contentRows;
		Iterator contents;
		ScriptModuleContentLocal contentLocal;
		
		VersionHistoryLocalHome versionHome;
		Collection versionRows;
		Iterator versions;
		VersionHistoryLocal versionHistLocal;
		
		try {
			contentHome = (ScriptModuleContentLocalHome)EJBHomeFactory.getFactory().lookUpHome(ScriptModuleContentLocalHome.class, "vso-local/ScriptModuleContent");

			// Content rows are found by this module's id, and a null collection counts as none.
			contentRows = contentHome.findAllForScriptModuleId(getId());
			if (contentRows != null) {		
				contents = contentRows.iterator();
				while (contents.hasNext()) {
					contentLocal = (ScriptModuleContentLocal)contents.next();
					contentLocal.delete();
				}
			}
			
			// Version entries are found with the finder that takes any object id, using this
			// module's id.
			versionHome = (VersionHistoryLocalHome)EJBHomeFactory.getFactory().lookUpHome(VersionHistoryLocalHome.class, "vso-local/VersionHistory");
			versionRows = versionHome.findAllForDunesObjectId(getId());
			if (versionRows != null) {		
				versions = versionRows.iterator();
				while (versions.hasNext()) {
					versionHistLocal = (VersionHistoryLocal)versions.next();
					versionHistLocal.delete();
				}
			}
			
			// The module is removed last. An exception at any earlier step skips this and is
			// passed on to the caller.
			ejbContext.getEJBLocalObject().remove();
		}
		catch (Exception ex) {
			// errors while deleting are passed on so the caller and container see the failure
			throw new EJBException(ex);
		}
	}
	

	public abstract String getId();
	public abstract void setId(String id);

	public abstract String getScriptModuleCategoryId();
	public abstract void setScriptModuleCategoryId(String catId);
	
	public abstract String getName();
	public abstract void setName(String name);

	public abstract String getXmlParameter();
	public abstract void setXmlParameter(String xmlParameter);

	public abstract String getReturnType();
	public abstract void setReturnType(String returnType);

	public abstract int getScriptMode();
	public abstract void setScriptMode(int scriptMode);

	public abstract String getObjVersion();
	public abstract void setObjVersion(String objVersion);
	
	public abstract String getDescription();
	public abstract void setDescription(String description);

	public abstract String getAllowedOperations();
	public abstract void setAllowedOperations(String allowedOperations);

	/**
	 * Persistent int form of the lock flag, which getData and setData read and write through the
	 * value object's locked-as-int accessors.
	 */
	public abstract int getObjLocked();
	public abstract void setObjLocked(int objLocked);
	
	public abstract int getActionPurpose();
	public abstract void setActionPurpose(int actionPurpose);
	
	/**
	 * Query-Methoden
	 * ==============
	 */
	
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
		return super.executeQuery("ScriptModule", query);
    }
}
