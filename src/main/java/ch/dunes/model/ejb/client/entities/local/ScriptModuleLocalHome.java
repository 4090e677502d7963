/*
 * Local EJB home for script modules. It is reached through COMP_NAME or JNDI_NAME, creates modules
 * from a ScriptModule model object, and finds them by id, category, name, or category and name
 * together.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface ScriptModuleLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/ScriptModuleLocal";
    public static final String JNDI_NAME = "vso-local/ScriptModule";

    public ScriptModuleLocal create(ScriptModule scriptModule) throws CreateException;
    public ScriptModuleLocal create(ScriptModule scriptModule, String newEntityId) throws CreateException;
    public Collection findAll() throws FinderException;
    public Collection findAllForCategoryId(String categoryId) throws FinderException;
    public Collection findAllForName(String name) throws FinderException;
    /**
     * Declared with a Collection result, not an int count.
     */
    public Collection findCountForCategoryId(String categoryId) throws FinderException;
    /**
     * Filters on category id and module name in one finder call, so callers need not narrow the
     * findAllForCategoryId result themselves. More than one match is still possible.
     */
    public Collection findAllForCategoryIdAndName(String categoryId, String scriptModuleName) throws FinderException;
    public ScriptModuleLocal findByPrimaryKey(String id) throws FinderException;
}
