/*
 * Local EJB home for script module categories. It is looked up by COMP_NAME or JNDI_NAME, creates
 * categories from a ScriptModuleCategory model object, and finds them by id, by name, or all of
 * them.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface ScriptModuleCategoryLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/ScriptModuleCategoryLocal";
    public static final String JNDI_NAME = "vso-local/ScriptModuleCategory";

    public ScriptModuleCategoryLocal create(ScriptModuleCategory scriptModuleCategory) throws CreateException;
    public ScriptModuleCategoryLocal create(ScriptModuleCategory scriptModuleCategory, String newEntityId) throws CreateException;
    public Collection findAll() throws FinderException;
    /**
     * The result is a Collection, so a name may match several categories; an empty result means no
     * match.
     */
    public Collection findAllForName(String name) throws FinderException;
    public ScriptModuleCategoryLocal findByPrimaryKey(String id) throws FinderException;
}
