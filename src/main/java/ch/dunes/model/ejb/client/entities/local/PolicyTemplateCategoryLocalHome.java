/*
 * Local EJB home for category entities that can nest under a parent category id. Callers look the
 * home up by COMP_NAME or JNDI_NAME, then create an entity from a PolicyTemplateCategory model
 * object or find existing ones by id, name or parent.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface PolicyTemplateCategoryLocalHome extends IDunesObjectLocalHome {
    /**
     * Resolved relative to the calling component's own java:comp/env context, so it only works
     * where the deployment declares a matching EJB reference.
     */
    public static final String COMP_NAME = "java:comp/env/ejb/PolicyTemplateCategoryLocal";
    /**
     * Global name under which the container binds this home, for lookups that bypass the component
     * environment.
     */
    public static final String JNDI_NAME = "vso-local/PolicyTemplateCategory";

    public PolicyTemplateCategoryLocal create(PolicyTemplateCategory templateCategory) throws CreateException;
    /**
     * Same as the one-argument create, but also passes a caller-supplied newEntityId. Under the
     * EJB contract, a clash with an existing primary key fails with DuplicateKeyException, a
     * subclass of CreateException.
     */
    public PolicyTemplateCategoryLocal create(PolicyTemplateCategory templateCategory, String newEntityId) throws CreateException;
    public Collection findAll() throws FinderException;
    public Collection findAllRoot() throws FinderException;
    public Collection findAllForParentCategoryId(String parentCategoryId) throws FinderException;
    public Collection findAllForName(String name) throws FinderException;
    /**
     * Despite the name, this finder is declared to return a Collection, not a number.
     */
    public Collection findCountForParentCategoryId(String parentCategoryId) throws FinderException;
    public PolicyTemplateCategoryLocal findByPrimaryKey(String id) throws FinderException;
}
