/*
 * Local entity interface for a configuration element: it sits in a category through a String
 * category id and holds a name, an object version string, an int configuration status and a
 * description, each settable.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface ConfigurationElementLocal extends IDunesObjectLocalEntity {

	// getter methods
	public String getId();

	public String getName();

	public String getConfigurationElementCategoryId();

	public String getObjVersion();

	public int getConfigStatus();

	public String getDescription();

	// setter methods
	public void setName(String name);

	public void setConfigurationElementCategoryId(String configurationElementCategoryId);

	public void setObjVersion(String objVersion);

	public void setConfigStatus(int configStatus);

	public void setDescription(String description);

}
