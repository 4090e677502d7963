package ch.dunes.gui.policy.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOButtons;
import ch.dunes.gui.policy.triggers.TriggerChooser;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;
import ch.dunes.model.sdk.FinderEvent;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Base editor of the items of a policy: their tag and description, and the trigger events added
 * to them. Subclasses create tfTag and taDescription in their initizlize and give the events the
 * item can be triggered by.
 */
public abstract class ECPolicyItem extends EditorComponent {

	protected JTextField tfTag;
	protected JTextArea taDescription;

	protected Action action_addTrigger = new AbstractAction(getResourceString("ADD_TRIGGER_EVENT"),
			UIUtils.getIconImage(EditorComponent.class, VCOButtons.POLICIES.ADDTRIGGER)) {
		public void actionPerformed(ActionEvent e) {
			addTrigger();
		}
	};

	public PolicyItem getPolicyItem() {
		return (PolicyItem) getEditedObject();
	}

	protected void initizlize() {
		super.initizlize();
		addMenuItem(action_addTrigger, null);
		addMenuSeparation();
		addToolButton(action_addTrigger, null);
	}

	/**
	 * The events the item may be triggered by, or null when none can be had.
	 */
	protected abstract Collection<FinderEvent> getPossibleTriggers();

	/**
	 * The possible triggers less those the item already has, in a new collection: the possible
	 * triggers may be a shared list.
	 */
	protected Collection<FinderEvent> getUnusedTriggers() {
		Collection<FinderEvent> possible = getPossibleTriggers();
		if (possible != null) {
			possible = new Vector<FinderEvent>(possible);
			Iterator<FinderEvent> it = possible.iterator();
			while (it.hasNext()) {
				if (getPolicyItem().getEventForName(it.next().getEventName()) != null) {
					it.remove();
				}
			}
		}
		return possible;
	}

	private void addTrigger() {
		Collection<FinderEvent> unused = getUnusedTriggers();
		if (unused == null || unused.isEmpty()) {
			return;
		}
		Frame f = UIUtils.getParentFrame(this);
		FinderEvent ret = TriggerChooser.chooseTrigger(f, unused);
		if (ret != null) {
			PolicyTriggerEventDescriptor te = new PolicyTriggerEventDescriptor(ret.getEventName());
			getPolicyItem().addEvent(te);
			EditorTreeNode node = new EditorTreeNode(te);
			getEditedTreeNode().insert(node, 0);
			getEditionPanel().selectElement(node);
		}
	}

	public String getTreeTitle() {
		return getPolicyItem().getTag();
	}

	public void setTreeTitle(String value) {
		getPolicyItem().setTag(value);
		getPolicyItem().setPolicyTouched(true);
	}

	public void updateField() {
		if (tfTag != null) {
			tfTag.setText(getPolicyItem().getTag());
		}
		if (taDescription != null) {
			String desc = getPolicyItem().getDescription();
			taDescription.setText(desc == null ? "" : desc);
		}
	}

	/**
	 * Writes tag and description back; the policy is marked touched when one of them changed.
	 */
	public Object updateObject() {
		PolicyItem item = getPolicyItem();
		boolean touched = false;
		if (tfTag != null && !tfTag.getText().equals(item.getTag())) {
			item.setTag(tfTag.getText());
			touched = true;
		}
		if (taDescription != null) {
			String old = item.getDescription() == null ? "" : item.getDescription();
			if (!taDescription.getText().equals(old)) {
				item.setDescription(taDescription.getText());
				touched = true;
			}
		}
		if (touched) {
			item.setPolicyTouched(true);
		}
		return item;
	}

	public void setEditable(boolean b) {
		super.setEditable(b);
		Collection<FinderEvent> unused = b ? getUnusedTriggers() : null;
		action_addTrigger.setEnabled(b && unused != null && !unused.isEmpty());
	}
}
