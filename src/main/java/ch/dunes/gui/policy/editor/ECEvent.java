package ch.dunes.gui.policy.editor;

import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.vso.script.editor.ScriptEditorView;

/**
 * Base editor of the events of a policy: the script run when the event fires. Subclasses create
 * the scriptEditor in their initizlize and place it.
 */
public abstract class ECEvent extends EditorComponent {

	protected ScriptEditorView scriptEditor;

	public PolicyEventDescriptor getPolicyEventDescriptor() {
		return (PolicyEventDescriptor) getEditedObject();
	}

	public String getTreeTitle() {
		return getPolicyEventDescriptor().getName();
	}

	public void updateField() {
		if (scriptEditor != null) {
			String script = getPolicyEventDescriptor().getScript();
			scriptEditor.setText(script == null ? "" : script);
		}
	}

	/**
	 * Writes the script back and marks the policy touched when it changed.
	 */
	public Object updateObject() {
		PolicyEventDescriptor desc = getPolicyEventDescriptor();
		if (scriptEditor != null) {
			String script = scriptEditor.getText();
			String old = desc.getScript();
			if (script != null && !script.equals(old == null ? "" : old)) {
				desc.setScript(script);
				PolicyGeneric policy = desc.getPolicyGeneric();
				if (policy != null) {
					policy.setTouched(true);
				}
			}
		}
		return getEditedObject();
	}
}
