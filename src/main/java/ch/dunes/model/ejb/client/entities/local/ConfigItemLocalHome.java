/*
 * Local home for configuration items: it creates them from a ConfigItem model object and finds
 * them by key, name, owning category id, or all; the Collection finders are raw, so callers cast
 * the elements they get back.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.config.ConfigItem;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface ConfigItemLocalHome extends IDunesObjectLocalHome {

	String COMP_NAME="java:comp/env/ejb/ConfigItemLocal";

	String JNDI_NAME="vso-local/ConfigItem";

	public ConfigItemLocal create(ConfigItem entity) throws CreateException;

	public ConfigItemLocal create(ConfigItem entity, String id) throws CreateException;

	public Collection findAll() throws FinderException;

	public Collection findAllForName(String name) throws FinderException;

	public Collection findAllForCategoryId(String categoryId) throws FinderException;

	public ConfigItemLocal findByPrimaryKey(String id) throws FinderException;

}
