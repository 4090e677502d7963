/*
 * Lets the current user answer a pending workflow input. It first checks group membership or admin
 * rights, then opens an input dialog titled with a formatted description. On confirmation, it
 * sends the entered attributes to the server inside a progress dialog.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.workflow.input.WorkflowInputDialog;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.presentation.PresentationDescriptionFormat;
import ch.dunes.model.presentation.PresentationDescriptionFormatDelegate;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.vso.app.DialogHelper;

import java.util.Collection;

import javax.swing.JFrame;

public class Action_AnswerWorkflowInput {

	public static void anserwWorkflowInput(ViewerPane viewerPane,
			final WorkflowInput workflowInput) {
		JFrame frame = (JFrame) UIUtils.getParentFrame(viewerPane);
		
		final VSOFactoryClient factory = (VSOFactoryClient) workflowInput.getFactory();

		// Only members of the input's group, or administrators, may answer it.
		boolean allowed = true;
		LdapGroup group = (LdapGroup) workflowInput.getLdapElement();
		// When the input has no group, anyone may answer; admin rights override a failed
		// membership check.
		if (group != null) {
			allowed = factory.getVSOUser().getLdapUser().isMemberOfGroup(group);
		}
		if (factory.getVSOUser().hasAdminRights()) {
			allowed = true;
		}
		if (!allowed) {
			DialogHelper.notAllowed(frame);
			return;
		}

		WorkflowInputDialog dialog = new WorkflowInputDialog(frame, workflowInput);
		final Collection<WorkflowTokenAttribute> tokenAttibutes = dialog.getCurrentStackWorkflowTokenAttributes();
		// The title falls back from the presentation description to the input description and then
		// to the name, skipping each one that is null or empty.
		String desc = workflowInput.getPresentation().getDescription();
		if (desc == null || desc.length() == 0) {
			desc = workflowInput.getDescription();
		}
		if (desc == null || desc.length() == 0) {
			desc = workflowInput.getName();
		}
		PresentationDescriptionFormat formatter = new PresentationDescriptionFormat(
				new PresentationDescriptionFormatDelegate() {
					// An argument that names a token attribute is replaced with that attribute's
					// display value; null and unknown names are returned unchanged.
					public String convertTextArgument(String value) {
						if (value != null) {
							for (WorkflowTokenAttribute att : tokenAttibutes) {
								if (att.getName().equals(value)) {
									return TypeConverter.getSharedConverter()
											.toDisplayValue(att.getType(),
													att.getStringValue());
								}
							}
						}
						return value;
					}
				});
		try {
			desc = formatter.format(desc);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		dialog.setTitle(desc);
		int ret = dialog.showDialog();
		// Only result 1 submits the answer; any other result returns without contacting the
		// server.
		if (ret == 1) {
			try {
				final Collection attributes = dialog
						.getWorkflowTokenAttributes();
				Processable process = new Processable() {
					public Object execute() throws Exception {
						factory.answerWorkflowInput(workflowInput.getId(),
								attributes);
						// After the server accepts the answer, the local input object is
						// invalidated.
						workflowInput.invalidate();
						return null;
					}
				};
				String pName = workflowInput.getName();
				String pTitle = viewerPane.getResourceString("ANSWERING_WORKFLOW");
				ProcessDialog.executeProcess(frame, process, pTitle, pName);
			} catch (Exception ex) {
				// Failures are only logged here and are not shown in a dialog.
				viewerPane.getLogger().error("answerWorkflowInput() -->", ex);
			}
		}
	}
	
}
