/*
 * Local EJB home for policy template entities. It is found by COMP_NAME or JNDI_NAME, builds new
 * entities from a PolicyTemplate model object, and locates existing ones by id, category, name or
 * integer type.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface PolicyTemplateLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/PolicyTemplateLocal";
    public static final String JNDI_NAME = "vso-local/PolicyTemplate";

    public PolicyTemplateLocal create(PolicyTemplate template) throws CreateException;
    /**
     * Takes the same model object plus a caller-chosen newEntityId. A duplicate key raises
     * DuplicateKeyException, which is a CreateException.
     */
    public PolicyTemplateLocal create(PolicyTemplate template, String newEntityId) throws CreateException;
    public Collection findAll() throws FinderException;
    public Collection findAllForCategoryId(String categoryId) throws FinderException;
    public Collection findAllForName(String name) throws FinderException;
    /**
     * Matches against the same int that PolicyTemplateLocal exposes through getPolicyType.
     */
    public Collection findAllForType(int type) throws FinderException;
    /**
     * Yields a Collection rather than a numeric count, as its declaration shows.
     */
    public Collection findCountForCategoryId(String categoryId) throws FinderException;
    /**
     * A single-object finder: under the EJB contract it throws ObjectNotFoundException, a
     * FinderException subclass, when no row has this id.
     */
    public PolicyTemplateLocal findByPrimaryKey(String id) throws FinderException;
}
