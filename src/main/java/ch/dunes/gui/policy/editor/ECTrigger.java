package ch.dunes.gui.policy.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;
import ch.dunes.vso.script.editor.ScriptEditorView;

import javax.swing.Icon;

/**
 * Editor of a trigger event of a policy or of one of its items: its script.
 */
public class ECTrigger extends ECEvent {

	private Icon icon = UIUtils.getIconImage(this, VCOIcons.TRIGGER);

	public PolicyTriggerEventDescriptor getPolicyTriggerEventDescriptor() {
		return (PolicyTriggerEventDescriptor) getEditedObject();
	}

	protected void initizlize() {
		super.initizlize();
		scriptEditor = new ScriptEditorView();
		scriptEditor.setEditable(true);
		registerComponentEdition(scriptEditor);
		addTab(getResourceString("SCRIPTING_TAB"), scriptEditor);
	}

	public Icon getTreeIcon() {
		return icon;
	}

	/**
	 * The title is the event name, which cannot be changed from the tree.
	 */
	public void setTreeTitle(String value) {
	}

	public boolean isTreeCellEditable() {
		return false;
	}
}
