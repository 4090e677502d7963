/*
 * Callbacks for added attributes, parameters or bindings. Each receives the concrete table model
 * that raised the event along with the added item. InParameterTableModel's fireParameterAdded
 * calls addInParameter with itself as the source.
 */
package ch.dunes.gui.visualbinding.editor;

import ch.dunes.gui.visualbinding.attribute.InAttributeTableModel;
import ch.dunes.gui.visualbinding.attribute.OutAttributeTableModel;
import ch.dunes.gui.visualbinding.bindings.InBindingTableModel;
import ch.dunes.gui.visualbinding.bindings.OutBindingTableModel;
import ch.dunes.gui.visualbinding.parameter.InParameterTableModel;
import ch.dunes.gui.visualbinding.parameter.OutParameterTableModel;
import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;

import java.util.EventListener;

public interface VisualTableModelListener extends EventListener {

	void addInAttribute(InAttributeTableModel model, Attribute parameter);
	void addOutAttribute(OutAttributeTableModel model, Attribute parameter);
	
	
	void addInParameter(InParameterTableModel source, ScriptModuleParameter paramerer);
	void addOutParameter(OutParameterTableModel source, ScriptModuleParameter paramerer);
	
	/**
	 * In and out directions are separate methods, each typed to its own model class, so the
	 * direction is fixed by which callback is called.
	 */
	void addInBinding(InBindingTableModel source, BindingElement el);
	void addOutBinding(OutBindingTableModel source, BindingElement el);

}
