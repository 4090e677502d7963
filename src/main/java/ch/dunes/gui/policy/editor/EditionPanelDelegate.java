package ch.dunes.gui.policy.editor;

import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;

/**
 * The owner of a {@link PolicyGenericEditionPanel}: creates the items the panel adds, resets their
 * objects and shows the objects the panel navigates to.
 */
public interface EditionPanelDelegate {

	/**
	 * @return the new item, or null when none is created
	 */
	PolicyItem createPolicyItem(PolicyGenericEditionPanel editionPanel, PolicyGeneric pol, String sudgestedTag);

	Object resetPolicyItem(PolicyGenericEditionPanel editionPanel, PolicyItemObject pi);

	void navigateElement(Object element);
}
