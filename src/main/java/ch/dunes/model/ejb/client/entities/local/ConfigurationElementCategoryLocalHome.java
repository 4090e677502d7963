/*
 * Local home for configuration element categories: it creates them from a
 * ConfigurationElementCategory model object and finds them by key, all, name, parent id, or as
 * root categories.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface ConfigurationElementCategoryLocalHome extends IDunesObjectLocalHome{

	String COMP_NAME="java:comp/env/ejb/ConfigurationElementCategoryLocal";
	String JNDI_NAME="vso-local/ConfigurationElementCategory";

	public ConfigurationElementCategoryLocal create(ConfigurationElementCategory entity) throws CreateException;

	public ConfigurationElementCategoryLocal create(ConfigurationElementCategory entity, String id) throws CreateException;

	public ConfigurationElementCategoryLocal findByPrimaryKey(String id) throws FinderException;

	public Collection findAll() throws FinderException;

	/**
	 * Takes no argument, unlike findAllForParentCategoryId below.
	 */
	public Collection findAllRoot() throws FinderException;
	
	public Collection findAllForName(String name) throws FinderException;
	
	public Collection findAllForParentCategoryId(String parentCategoryId) throws FinderException;
	
	/**
	 * Declared as a Collection finder like the others, so a caller gets a Collection back, not an
	 * int.
	 */
	public Collection findCountForParentCategoryId(String parentCategoryId) throws FinderException;
}
