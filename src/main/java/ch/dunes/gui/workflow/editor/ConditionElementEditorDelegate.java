package ch.dunes.gui.workflow.editor;

import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;

/**
 * Told when a {@link ConditionElementEditor} creates a new attribute or parameter for the
 * condition, so the owner can add it to the workflow.
 */
public interface ConditionElementEditorDelegate {

	void didAddAttribute(ConditionElementEditor editor, Attribute att);

	void didAddParameter(ConditionElementEditor editor, ScriptModuleParameter param);
}
