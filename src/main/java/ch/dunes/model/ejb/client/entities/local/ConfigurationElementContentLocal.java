/*
 * Local entity interface for stored content of a configuration element: the owning element's
 * String id and an XML content string, both settable.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface ConfigurationElementContentLocal extends IDunesObjectLocalEntity {

	// getter methods
	public String getId();
	
	public String getConfigurationElementId();
	
	public String getXmlContent();
	
	// setter methods
	public void setConfigurationElementId(String configurationElementId);
	
	public void setXmlContent(String xmlContent);
}
