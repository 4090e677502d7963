/*
 * Lets the user pick a policy template and apply it. A chooser lists the templates from the
 * factory, and the first chosen one is loaded into a PolicyApplyDialog. On confirmation a policy
 * is created, the policy viewer is invalidated, and the new policy is then selected.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.policy.input.PolicyApplyDialog;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.IPolicyHolder;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.VSOApplicationFrame;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.PolicyTemplateFinderListPanel;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Action_ApplyPolicyTemplate {

	protected static Localizator _localizator = new Localizator(Action_CreateTask.class.getClassLoader(),
			"ch/dunes/vso/app/resources/VSO");
	
	public static void applyPolicyTemplate(VSOApplicationFrame frame, IPolicyHolder holder, VSOFactoryClient factory, boolean changeUser) {
		try {
			// Any exception from choosing or applying the template goes to the viewer pane's error
			// handler.
			PolicyTemplate pt = choosePolicyTemplate(frame, holder, factory);
			if (pt != null) {
				applyPolicyTemplate(frame.getViewerPane(), pt, changeUser);
			}
		} catch (Exception e) {
			frame.getViewerPane().errorHandler(e);
		}
	}

	private static PolicyTemplate choosePolicyTemplate(ApplicationFrame frame, IPolicyHolder holder, VSOFactoryClient factory)
			throws RemoteException, DunesServerException {
		PolicyTemplateFinderListPanel list = new PolicyTemplateFinderListPanel();
		list.setVSOFactory(factory);
		GenericChooser chooser = new GenericChooser(list, false, _localizator.getResourceString("APPLY_POLICY")); //$NON-NLS-1$
		Collection result = chooser.show(frame);
		// Returns the first selected template, or null when the chooser returned null or an empty
		// collection; in that case nothing is applied.
		if (result != null && result.size() > 0) {
			Iterator iter = result.iterator();
			if (iter.hasNext()) {
				return (PolicyTemplate) iter.next();
			}
		}
		return null;
	}
	
	public static void applyPolicyTemplate(final ViewerPane viewerPane, PolicyTemplate policyTemplate, boolean changeUser) {
		JFrame frame = (JFrame) UIUtils.getParentFrame(viewerPane);

		// The template content is loaded before the dialog is built from it.
		policyTemplate.loadContent();
		
		PolicyApplyDialog dialog = new PolicyApplyDialog(frame, policyTemplate, changeUser);
		String desc = policyTemplate.getName();
		dialog.setTitle(desc);
		int ret = dialog.showDialog();
		// Only result 1 creates a policy; any other result leaves the viewer untouched.
		if (ret == 1) {
			try {
				final Policy policy = dialog.createPolicyOnHolder(null);
				viewerPane.invalidateViewer("policy");
				
				// The selection is queued on the event thread, so it runs in a later event-queue
				// turn than the invalidation above.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ViewerSelection selection = new ViewerSelection(
								"policy", policy, null);
						viewerPane.setSelection(selection);
					}
				});
			} catch (Exception ex) {
				// Failures are logged and reported through the viewer pane.
				viewerPane.getLogger().error("executeWorkflow() -->", ex);
				viewerPane.errorHandler(ex);
			};
		}
	}
}
