/*
 * Schedules a workflow as a server task from the viewer. A WorkflowExecuteDialog, parented to the
 * focused window, is prefilled with the inputs that the shared WorkflowParameterKeeper last kept
 * for this workflow. When the dialog returns 1, its inputs, task name, dates, recurrence and
 * running user become a Task. A process dialog inserts that task on the server together with
 * access rights for the current user, and the viewer then selects the new task. Whatever the
 * dialog returned, its inputs are stored back in the keeper afterwards.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.workflow.input.WorkflowExecuteDialog;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.task.Task;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.RecurrencePattern;
import ch.dunes.util.UserToken;

import java.awt.Window;
import java.util.Collection;
import java.util.Date;

import javax.swing.FocusManager;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.jboss.logging.Logger;

public class Action_ScheduleWorkflow {

    protected static final Logger log = Logger.getLogger(Action_ScheduleWorkflow.class);


	public static void scheduleWorkflow(ViewerPane viewerPane, final Workflow workflow, final VSOFactoryClient factory, boolean changeUser) {
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		workflow.getWorkflowContent(); // loads the workflow content
		WorkflowExecuteDialog dialog = null;

		if (win instanceof JFrame) {
			dialog = new WorkflowExecuteDialog((JFrame) win, workflow,
					changeUser, true, null);
		} else if (win instanceof JDialog) {
			dialog = new WorkflowExecuteDialog((JDialog) win, workflow,
					changeUser, true, null);
		} else {
			// When the focused window is neither a JFrame nor a JDialog, for example when no
			// window has focus, the viewer's parent frame is used.
			dialog = new WorkflowExecuteDialog((JFrame) UIUtils.getParentFrame(viewerPane), workflow,
					changeUser, true, null);
		}
		
		Collection workflowTokenAttributes = WorkflowParameterKeeper.getSharedKeeper().getPreviousExecutionValues(workflow.getId());
		dialog.setPreviousValues(workflowTokenAttributes);
		dialog.setTitle(workflow.getName());
		// The presentation's description is used first; the workflow's own description applies
		// only when that one is null or empty.
		String desc = workflow.getPresentation().getDescription();
		if(desc == null || desc.length() == 0) {
			desc = workflow.getDescription();
		}
		dialog.setDescription(desc);
		int ret = dialog.showDialog();
		if(ret == 1) {
			
			try {
				final Collection attributes = dialog.getWorkflowTokenAttributes();
				UserToken userToken = factory.getUserToken();
				// A new UserToken is built from the factory token's name and password, so the
				// factory's own token object is not the one given to the task; with changeUser,
				// the dialog's token replaces it.
				userToken = new UserToken(userToken.getUserName(), userToken.getPassword());
				if(changeUser) {
					userToken = dialog.getUserToken();
				}
				final UserToken executionUserToken = userToken; 
				final String taskName = dialog.getWorkflowTaskName();
				final RecurrencePattern pattern  = dialog.getRecurrencePattern();
				final Date executionDate = dialog.getExecutionDate();
				final Date lastExecutionDate = dialog.getLastExecutionDate();
				
				Processable process = new Processable() {
					public Object execute() throws Exception {

						Task task = new Task(null);
						task.setName(taskName);
						task.setExecutionDate(executionDate);
						task.setRecurrencePattern(pattern.getPattern());
						task.setRecurrenceCycle(pattern.getCycle());
						task.setWorkflow(workflow);
						task.setRunningUserName(executionUserToken.getUserName());
						task.setRecurrenceEndDate(lastExecutionDate);
						String encoded = null;
						// A null password leaves the task's running password null instead of
						// encoding it.
						if(executionUserToken.getPassword() != null) {
							encoded = UserToken.encodePassword(String.valueOf(executionUserToken.getPassword()));
						}
						task.setRunningPassword(encoded);
						task.setParameters(attributes);
						// The task returned by the server replaces the local one before it is
						// added to the factory's task list and announced to the server object, so
						// every later step works on the returned instance.
						task = factory.insertTask(task);
						factory.getAllTasks().add(task);
						factory.getServerObject().objectInserted(task);

						// create access rights for the task. 
						LdapUser user = factory.getVSOUser().getLdapUser();
						AccessRights ar = new AccessRights(null,null);
						ar.setLdapElement(user);
						ar.setRights("rxica");
						ar.setOwner(task);
						ar = factory.insertAccessRights(ar);
						task.invalidateAccessRights();

						viewerPane.didModifyObject(factory.getServerObject());
						ViewerSelection selection = new ViewerSelection("task", task);
						viewerPane.setSelection(selection);
						return null;
					}
				};
				String pName = workflow.getName();
				String pTitle = viewerPane.getResourceString("SCHEDULING_WORKFLOW");
				ProcessDialog.executeProcess(win, process, pTitle, pName);
			}catch(Exception ex) {
				log.error("scheduleWorkflow() -->",ex);
			}
		}
		// store input values for that workflow
		WorkflowParameterKeeper.getSharedKeeper().setPreviousExecutionValues(workflow.getId(), dialog.getWorkflowTokenAttributes());
	}

}
