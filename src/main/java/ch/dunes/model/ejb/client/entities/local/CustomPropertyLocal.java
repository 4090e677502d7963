/*
 * Local entity interface for a custom property attached to another object, named by a reference id
 * and reference type, and holding a key, a type name and a value, all as settable strings.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface CustomPropertyLocal extends IDunesObjectLocalEntity {

	// getter methods
	public String getId();
	
	public String getRefObjId();
	
	public String getRefObjType();
	
	public String getPropKey();
	
	public String getPropType();
	
	public String getPropValue();
	
	// setter methods
	public void setRefObjId(String refObjId);
	
	public void setRefObjType(String refObjType);
	
	public void setPropKey(String propKey);
	
	public void setPropType(String propType);
	
	public void setPropValue(String propValue);
}
