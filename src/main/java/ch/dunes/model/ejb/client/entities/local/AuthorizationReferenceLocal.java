/*
 * Local entity interface for an authorization reference: it points at an authorization element by
 * String id and carries return type, object type, object string form and relation name, all
 * settable strings.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface AuthorizationReferenceLocal extends IDunesObjectLocalEntity {

	// getter methods
	public String getId();
	
	public String getAuthElementId();
	
	public String getReturnType();
	
	public String getObjType();
	
	public String getObjStringRep();
	
	public String getRelationName();
	
	// setter methods
	public void setAuthElementId(String id);
	
	public void setReturnType(String returnType);
	
	public void setObjType(String objType);
	
	public void setObjStringRep(String objStringRep);
	
	public void setRelationName(String relationName);
}
