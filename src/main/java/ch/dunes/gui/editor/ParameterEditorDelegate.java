package ch.dunes.gui.editor;

import ch.dunes.model.IParameter;

/**
 * Checks the name a ParameterEditor is about to give a parameter.
 */
public interface ParameterEditorDelegate {
    /**
     * @return why the name may not be used (shown to the user), or null when it is accepted
     */
    public String reasonForParameterNameValueNotValid(IParameter parameter, String value);
}
