/*
 * Runs a workflow in debug mode from the UI. When the application preference asks for it, the
 * workflow is validated first, and any error stops the launch with an error dialog. Otherwise an
 * execute dialog, prefilled with the values from the last run of the same workflow, collects the
 * inputs and optionally a different user. On confirmation, the server starts a debug run inside a
 * progress dialog, and the resulting token is either selected in the viewer or followed in a
 * waiting dialog. The entered values and the launch history are updated afterwards, even when the
 * dialog was cancelled.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.workflow.input.WorkflowExecuteDialog;
import ch.dunes.gui.workflow.input.WorkflowExecutionWaitingDialog;
import ch.dunes.gui.workflow.validate.WorkflowValidator;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.UserToken;
import ch.dunes.vso.app.today.WorkflowLaunchHistory;

import java.text.MessageFormat;
import java.util.Collection;

import javax.swing.JFrame;

public class Action_DebugWorkflow {
	
	public static void debugWorkflow(final ViewerPane viewerPane,
			final Workflow workflow, final IVSOFactoryClient factory,
			boolean changeUser, Collection<Attribute> starters,
			boolean autoSelect) {
		JFrame frame = (JFrame) UIUtils.getParentFrame(viewerPane);

		// The content is loaded before both the validator and the dialog read the workflow.
		workflow.loadContent();
		
		if (Application.getDefaultApplication() != null) {
			boolean checkBeforeStart = Application.getDefaultApplication().getBooleanPreference("VALIDATE_WORKFLOW_BEFORE_EXECUTE");
			if (checkBeforeStart) {
				WorkflowValidator validator = new WorkflowValidator(workflow);
				validator.validate(true);
				// A single error picks the singular text. The error count fills the first
				// argument, so for example 3 errors format the plural text with 3.
				if (validator.getErrorCount() > 0) {
					String title = viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_TITLE");
					String header =  viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_HEADER");
					String text =  viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_TEXT");
					if (validator.getErrorCount() == 1) {
						text = viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_TEXT_ONE"); 
					}
					MessageFormat format = new MessageFormat(text);
					String realText = format.format(new Object[] {validator.getErrorCount()});
					
					String[] actions = new String[] { viewerPane.getResourceString("CONTINUE") };
                    // There is one Continue button; the dialog only informs, and the method
                    // returns whatever the user clicks.
                    int[] options = new int[] { -1 };
                    
					DunesDialog2.runErrorDialog(frame, title, header, realText, actions, options);
					return;
				}
			}
		}
		
		WorkflowExecuteDialog dialog = new WorkflowExecuteDialog(frame,
				workflow, changeUser, false, starters);

		// The shared keeper stores the values per workflow id.
		Collection<WorkflowTokenAttribute> workflowTokenAttributes = WorkflowParameterKeeper
				.getSharedKeeper().getPreviousExecutionValues(workflow.getId());
		dialog.setPreviousValues(workflowTokenAttributes);

		String desc = workflow.getPresentation().getDescription();

		dialog.setTitle(desc);
		int ret = dialog.showDialog();
		if (ret == 1) {
			try {
				final Collection attributes = dialog
						.getWorkflowTokenAttributes();
				dialog.getWorkflowTokenName();

				// A fresh token is copied from the session's credentials; when changeUser is set,
				// the dialog's token replaces it.
				UserToken userToken = new UserToken(factory.getUserToken()
						.getUserName(), factory.getUserToken().getPassword());
				if (changeUser) {
					userToken = dialog.getUserToken();
				}

				final UserToken executionUserToken = userToken;

				Processable process = new Processable() {
					public Object execute() throws Exception {
						WorkflowToken token = factory.debugWorkflow(workflow,
								attributes, executionUserToken);

						// The token is added under the factory's locker and only when it is
						// absent, so the workflow's token collection holds it once.
						synchronized (((VSOFactoryClient) factory).getLocker()) {
							if (!workflow.getWorkflowTokens().contains(token))
							{
								workflow.getWorkflowTokens().add(token);
							}
						}

						return token;
					}
				};
				String pName = workflow.getName();
				String pTitle = viewerPane.getResourceString("DEBUGGING_WORKFLOW");
				final WorkflowToken token = (WorkflowToken) ProcessDialog
						.executeProcess(frame, process, pTitle, pName);

				// With autoSelect, the viewer is told the workflow changed and the new token is
				// selected; otherwise a waiting dialog follows the token.
				if (autoSelect) {
					viewerPane.didModifyObject(workflow);
					ViewerSelection selection = new ViewerSelection("workflow",
							token, null);
					viewerPane.setSelection(selection);
				} else {
					WorkflowExecutionWaitingDialog waitingDialog = new WorkflowExecutionWaitingDialog(viewerPane, token);
					waitingDialog.setVisible(true);
				}
			} catch (Exception ex) {
				viewerPane.getLogger().error("debugWorkflow() -->", ex);
				viewerPane.errorHandler(ex);
			}
		}

		// Runs whatever the dialog result was, so the values from a cancelled dialog are also
		// remembered for the next launch.
		WorkflowParameterKeeper.getSharedKeeper().setPreviousExecutionValues(
				workflow.getId(), dialog.getWorkflowTokenAttributes());
		
		viewerPane.getUserObject("workflow-launch-history");
		WorkflowLaunchHistory.getCommonWorkflowLaunchHistory().addToHistory(workflow);
	}
}
