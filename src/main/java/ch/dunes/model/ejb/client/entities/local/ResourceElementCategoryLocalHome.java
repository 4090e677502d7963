/*
 * Local EJB home for resource element categories. It is reached through COMP_NAME or JNDI_NAME,
 * creates categories from a ResourceElementCategory model object, and finds them by id, name,
 * parent id, or as root entries.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.resource.ResourceElementCategory;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface ResourceElementCategoryLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/ResourceElementCategoryLocal";
    public static final String JNDI_NAME = "vso-local/ResourceElementCategory";

    public ResourceElementCategoryLocal create(ResourceElementCategory resourceElementCategory) throws CreateException;
    public ResourceElementCategoryLocal create(ResourceElementCategory resourceElementCategory, String newEntityId) throws CreateException;
    /**
     * Throws ObjectNotFoundException, a subclass of FinderException, when the id matches nothing,
     * rather than returning null.
     */
    public ResourceElementCategoryLocal findByPrimaryKey(String id) throws FinderException;
    public Collection findAll() throws FinderException;
    public Collection findAllRoot() throws FinderException;
    public Collection findAllForName(String name) throws FinderException;
    /**
     * A multi-object finder: when no child has this parent id, the result is an empty Collection
     * rather than an exception.
     */
    public Collection findAllForParentCategoryId(String parentCategoryId) throws FinderException;
    /**
     * Declared with a Collection result, not an int.
     */
    public Collection findCountForParentCategoryId(String parentCategoryId) throws FinderException;
}
