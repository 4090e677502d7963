/*
 * Local entity interface for a policy template category, linked to a parent category by a settable
 * String id and holding a name and description.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface PolicyTemplateCategoryLocal extends IDunesObjectLocalEntity {

	// getter methods
	public String getId();

	public String getParentCategoryId();

	public String getName();

	public String getDescription();
	
	
	// setter methods
	public void setParentCategoryId(String parentCategoryId);

	public void setName(String name);

	public void setDescription(String description);


}
