/*
 * Builds five synchronizer items from pairs of workflows, with one side null where only one side
 * holds the element, and passes them to the panel builder, which sets each item's default action.
 * The pairs cover a newer first side, a newer second side, equal versions and each side alone.
 */
package ch.dunes.vso.app.synch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.dunes.model.workflow.Workflow;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Synchronizing with another server: the action each element gets by default when the
 * comparison panel is built, from which side holds it and which version is newer.
 */
class SynchronizerPanelTest {

	/**
	 * The workflow's name is "wf " plus its id, which is the text the operation text later quotes.
	 */
	private static Workflow workflow(String id, String version) {
		Workflow wf = new Workflow(id);
		wf.initWorkflowContent();
		wf.setName("wf " + id);
		wf.setVersion(version);
		return wf;
	}

	@Test
	void defaultActionFollowsSidesAndVersions() {
		// The first argument is the side the test names local and the second the remote one: here
		// 1.2.0 against 1.1.0.
		SynchronizerItem localNewer = SynchronizerItem.forTest(workflow("a", "1.2.0"), workflow("a", "1.1.0"));
		SynchronizerItem remoteNewer = SynchronizerItem.forTest(workflow("b", "1.0.0"), workflow("b", "2.0.0"));
		SynchronizerItem same = SynchronizerItem.forTest(workflow("c", "1.0.0"), workflow("c", "1.0.0"));
		SynchronizerItem localOnly = SynchronizerItem.forTest(workflow("d", "1.0.0"), null);
		SynchronizerItem remoteOnly = SynchronizerItem.forTest(null, workflow("e", "1.0.0"));

		// The returned panel is not used; the call matters only because it sets each item's
		// action.
		SynchronizerPanel.createSynchronizationPanel(Arrays.asList(localNewer, remoteNewer, same, localOnly, remoteOnly), true);

		assertEquals(SynchronizerAction.commit, localNewer.getAction());
		assertEquals(SynchronizerAction.update, remoteNewer.getAction());
		assertEquals(SynchronizerAction.none, same.getAction());
		assertEquals(SynchronizerAction.commit, localOnly.getAction());
		assertEquals(SynchronizerAction.update, remoteOnly.getAction());
		// For the remote-only item "e", the text joins the action, the element kind and the name
		// built by workflow(), giving "update Workflow 'wf e'".
		assertEquals("update Workflow 'wf e'", remoteOnly.getOperationText());
	}
}
