/*
 * Local home for configuration element content records: a caller looks it up by COMP_NAME or
 * JNDI_NAME, creates content from a ConfigurationElementContent model object, and finds it by key,
 * all, or owning element id.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.configuration.ConfigurationElementContent;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface ConfigurationElementContentLocalHome extends IDunesObjectLocalHome {

	String COMP_NAME="java:comp/env/ejb/ConfigurationElementContentLocal";

	String JNDI_NAME="vso-local/ConfigurationElementContent";

	public ConfigurationElementContentLocal create(ConfigurationElementContent entity) throws CreateException;

	public ConfigurationElementContentLocal create(ConfigurationElementContent entity, String id) throws CreateException;

	public ConfigurationElementContentLocal findByPrimaryKey(String id) throws FinderException;

	public Collection findAll() throws FinderException;
	
	/**
	 * Returns a Collection, so one element id may match several content records, or none.
	 */
	public Collection findAllForConfigurationElementId(String configurationElementId) throws FinderException;
}
