package ch.dunes.gui.workflow.param;

import ch.dunes.model.IParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.WorkflowItem;

/**
 * Shows, on behalf of a {@link ParameterReferenceView}, where a selected reference is defined or
 * used.
 */
public interface ParameterReferenceViewDelegate {

    void navigateParameter(ParameterReferenceView view, IParameter parameter);

    void navigatePresentation(ParameterReferenceView view, IParameter parameter);

    /**
     * @param element the binding of the item, or null for its exception binding
     */
    void navigateBinding(ParameterReferenceView view, WorkflowItem item, BindingElement element);
}
