/*
 * Local home that creates workflow entities from a Workflow value and finds them by key, by
 * category id or by name.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.workflow.Workflow;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface WorkflowLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/WorkflowLocal";
    public static final String JNDI_NAME = "vso-local/Workflow";

    public WorkflowLocal create(Workflow _value) throws CreateException;

    public WorkflowLocal create(Workflow _value, String _id)
            throws CreateException;

    @Override
    public Collection findAll() throws FinderException;

    public Collection findAllForCategoryId(String _categoryid)
            throws FinderException;

    /**
     * Names are not the key, so a name lookup returns a Collection that may hold several workflows
     * or none.
     */
    public Collection findAllForName(String _name) throws FinderException;

    /**
     * Count finder that returns a Collection, like the one in WorkflowCategoryLocalHome.
     */
    public Collection findCountForCategoryId(String _categoryId)
            throws FinderException;

    WorkflowLocal findByPrimaryKey(String _id) throws FinderException;
}
