/*
 * Local entity interface for one configuration item: it belongs to a category through a String
 * category id, and holds a name, a String value and an int item type.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface ConfigItemLocal extends IDunesObjectLocalEntity {

	//getter methods
	public String getId();

	public String getConfigCategoryId();

	public String getName();

	public String getItemValue();

	public int getItemType();

	//setter methods
	public void setConfigCategoryId(String configCategoryId);

	public void setName(String name);

	public void setItemValue(String itemValue);

	public void setItemType(int value);
}
