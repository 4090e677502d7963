package ch.dunes.vso.app.policy;

import ch.dunes.model.dunes.Policy;

/**
 * Runs the command (start, stop...) chosen in a PolicyCommandPanel on its policy.
 */
public interface PolicyCommandPanelDelegate {

	public void performAction(PolicyCommandPanel panel, String cmd, Policy policy);
}
