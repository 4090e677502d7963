/*
 * Local home for workflow category entities: it creates them from a WorkflowCategory value and
 * finds them by key, by parent id, by name, or at the root level. Callers in the same container
 * look it up under COMP_NAME or JNDI_NAME and get WorkflowCategoryLocal references back.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.workflow.WorkflowCategory;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface WorkflowCategoryLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/WorkflowCategoryLocal";
    public static final String JNDI_NAME = "vso-local/WorkflowCategory";

    public WorkflowCategoryLocal create(WorkflowCategory _value) throws CreateException;

    public WorkflowCategoryLocal create(WorkflowCategory _value, String _id)
            throws CreateException;

    @Override
    public Collection findAll() throws FinderException;

    public Collection findAllRoot() throws FinderException;

    public Collection findAllForParentCategoryId(String _parentId)
            throws FinderException;

    public Collection findAllForName(String _name) throws FinderException;

    /**
     * Declared as a finder, so the count comes back inside a Collection rather than as a number
     * the caller can read directly.
     */
    public Collection findCountForParentCategoryId(String _parentCategoryId)
            throws FinderException;

    WorkflowCategoryLocal findByPrimaryKey(String _id) throws FinderException;
}
