/*
 * Local home for configuration elements: it creates them from a ConfigurationElement model object
 * and finds them by key, all, category id or name, plus a per-category count finder.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface ConfigurationElementLocalHome extends IDunesObjectLocalHome {

	String COMP_NAME="java:comp/env/ejb/ConfigurationElementLocal";

	String JNDI_NAME="vso-local/ConfigurationElement";

	public ConfigurationElementLocal create(ConfigurationElement entity) throws CreateException;

	public ConfigurationElementLocal create(ConfigurationElement entity, String id) throws CreateException;

	public ConfigurationElementLocal findByPrimaryKey(String id) throws FinderException;

	public Collection findAll() throws FinderException;

	public Collection findAllForCategoryId(String categoryId) throws FinderException;

	public Collection findAllForName(String name) throws FinderException;
	
	/**
	 * Declared as a Collection finder like the others, so it yields a Collection rather than an
	 * int.
	 */
	public Collection findCountForCategoryId(String categoryId) throws FinderException;
}
