/*
 * Local EJB home for resource element content records. It creates them from a
 * ResourceElementContent model object and finds them by id, all at once, or by the resource
 * element they point to.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.resource.ResourceElementContent;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface ResourceElementContentLocalHome extends IDunesObjectLocalHome {

    public static final String COMP_NAME = "java:comp/env/ejb/ResourceElementContentLocal";
    public static final String JNDI_NAME = "vso-local/ResourceElementContent";

    public ResourceElementContentLocal create(ResourceElementContent resourceElementContent) throws CreateException;
    /**
     * Passes a caller-chosen newEntityId along with the model object; a key clash ends in
     * DuplicateKeyException.
     */
    public ResourceElementContentLocal create(ResourceElementContent resourceElementContent, String newEntityId) throws CreateException;
    public ResourceElementContentLocal findByPrimaryKey(String id) throws FinderException;
    public Collection findAll() throws FinderException;
    /**
     * Because it returns a Collection, a caller must not assume exactly one content record per
     * element id; an empty Collection means none.
     */
    public Collection findAllForResourceElementId(String resourceElementId) throws FinderException;
}
