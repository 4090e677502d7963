/*
 * Local entity interface for a configuration element category that can refer to another category
 * through a settable parent category id, plus a name and description.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface ConfigurationElementCategoryLocal extends IDunesObjectLocalEntity {

	// getter methods
	public String getId();
	
	public String getName();

	public String getParentCategoryId();

	public String getDescription();
	
	// setter methods 
	public void setName(String name);

	public void setParentCategoryId(String parentCategoryId);

	public void setDescription(String description);
}
