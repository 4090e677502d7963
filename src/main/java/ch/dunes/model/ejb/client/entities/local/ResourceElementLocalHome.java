/*
 * Local EJB home for resource elements. After lookup by COMP_NAME or JNDI_NAME, it creates
 * elements from a ResourceElement model object and finds them by id, category id or name.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.resource.ResourceElement;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface ResourceElementLocalHome extends IDunesObjectLocalHome {

    public static final String COMP_NAME = "java:comp/env/ejb/ResourceElementLocal";
    public static final String JNDI_NAME = "vso-local/ResourceElement";

    public ResourceElementLocal create(ResourceElement resourceElement) throws CreateException;
    public ResourceElementLocal create(ResourceElement resourceElement, String newEntityId) throws CreateException;
    /**
     * Throws ObjectNotFoundException when no element has this id.
     */
    public ResourceElementLocal findByPrimaryKey(String id) throws FinderException;
    public Collection findAll() throws FinderException;
    public Collection findAllForCategoryId(String categoryId) throws FinderException;
    /**
     * Names are not treated as unique here: the result is a Collection that may hold several
     * elements or none.
     */
    public Collection findAllForName(String name) throws FinderException;
    /**
     * Returns a Collection, not a numeric count.
     */
    public Collection findCountForCategoryId(String categoryId) throws FinderException;
}
