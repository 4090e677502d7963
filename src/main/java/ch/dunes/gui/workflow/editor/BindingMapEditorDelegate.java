package ch.dunes.gui.workflow.editor;

import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;

import java.util.Collection;

/**
 * A delegate for a binding map editor. It handles module context informations
 *  + transmission of result object.
 *
 */
public interface BindingMapEditorDelegate {

    /**
     * Return a provider of binding variable.
     */
    public Collection getBindingVariables(BindingMapEditor sender, String what);

    /**
     * Returns a new name for a given data type. 
     * @param dataType
     */
    public String getNextVariableName(BindingMapEditor sender, String dataType);

    /**
     * Return a factory of object.
     */
    public IVSOFactoryClient getFactory(BindingMapEditor sender);

    /**
     * Add an attribute to the module.
     * @param att
     */
    public void doAddAttribute(BindingMapEditor sender, Attribute att);

    /**
     * Add an input parameter.
     * @param param
     */
    public void doAddInputParameter(BindingMapEditor sender, ScriptModuleParameter param);

    /**
     * Add an output parameter.
     * @param param
     */
    public void doAddOutputParameter(BindingMapEditor sender, ScriptModuleParameter param);

    /**
     * Model has been modified.
     */
    public void didModifyBindings(BindingMapEditor sender);

    /**
     * Check if a name can be used for a variable name.
     * @param name
     */
    public boolean isElementNameValid(BindingMapEditor sender, String name);
}
