/*
 * Local EJB home for script module content records. It creates them from a ScriptModuleContent
 * model object and finds them by id, all at once, or by owning script module id.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface ScriptModuleContentLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/ScriptModuleContentLocal";
    public static final String JNDI_NAME = "vso-local/ScriptModuleContent";

    public ScriptModuleContentLocal create(ScriptModuleContent scriptModuleContent) throws CreateException;
    /**
     * The extra newEntityId goes with the model object; a clash with an existing key raises
     * DuplicateKeyException.
     */
    public ScriptModuleContentLocal create(ScriptModuleContent scriptModuleContent, String newEntityId) throws CreateException;
    public Collection findAll() throws FinderException;
    /**
     * Returns a Collection, which is empty if no content row refers to that module id.
     */
    public Collection findAllForScriptModuleId(String scriptModuleId) throws FinderException;
    public ScriptModuleContentLocal findByPrimaryKey(String id) throws FinderException;
}
