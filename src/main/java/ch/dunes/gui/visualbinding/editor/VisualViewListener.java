/*
 * Receives the same six additions as VisualTableModelListener, but with a VisualView as the source
 * instead of the concrete table model that holds the item.
 */
package ch.dunes.gui.visualbinding.editor;

import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;

import java.util.EventListener;

public interface VisualViewListener extends EventListener {

	void addInAttribute(VisualView source, Attribute parameter);
	void addOutAttribute(VisualView source, Attribute parameter);
	
	
	void addInParameter(VisualView source, ScriptModuleParameter paramerer);
	void addOutParameter(VisualView source, ScriptModuleParameter paramerer);
	
	void addInBinding(VisualView source, BindingElement el);
	void addOutBinding(VisualView source, BindingElement el);

}
