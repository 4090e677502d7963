/*
 * Local home for configuration categories: after lookup by COMP_NAME or JNDI_NAME it creates a
 * category from a ConfigCategory model object, with or without an extra String id argument, or
 * finds by key or all.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.config.ConfigCategory;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface ConfigCategoryLocalHome extends IDunesObjectLocalHome {

	String COMP_NAME="java:comp/env/ejb/ConfigCategoryLocal";

	String JNDI_NAME="vso-local/ConfigCategory";

	public ConfigCategoryLocal create(ConfigCategory entity) throws CreateException;

	public ConfigCategoryLocal create(ConfigCategory entity, String id) throws CreateException;

	public Collection findAll() throws FinderException;

	public ConfigCategoryLocal findByPrimaryKey(String id) throws FinderException;
}
