/*
 * Local entity interface for a configuration category: a String key plus a settable name and
 * description.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface ConfigCategoryLocal extends IDunesObjectLocalEntity {

	// getter methods
	public String getId();
	
	public String getName();
	
	public String getDescription();
	
	// setter methods 
	public void setName(String name);
	
	public void setDescription(String description);

}
