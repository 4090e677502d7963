package ch.dunes.vso.web.webform;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.task.Task;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.RecurrencePattern;
import ch.dunes.util.StringUtil;
import ch.dunes.util.UserToken;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.vso.web.webform.components.editors.EditorCredential2;
import ch.dunes.web.webview.WebVisitor;
import ch.dunes.web.webview.WebviewHelper;
import ch.dunes.web.webview.WebviewPage;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.annotations.InjectObject;
import org.apache.tapestry.event.PageBeginRenderListener;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.multipart.ServletMultipartDecoder;
import org.apache.tapestry.request.IUploadFile;

/**
 * The web form page of every webview (system/webform.html, the page WebformLink and AnswerLink open).
 * Opened with cmd=execute and workflowId, it shows the workflow's inputs as a form; opened with
 * cmd=answer and workflowTokenId (or workflowToken, a webview attribute), the inputs of the user
 * interaction the token waits on, each input in its editor. The form is kept in the visitor's
 * session under its uuid and shows one step at a time; the posted values fill it, a valid step leads
 * to the next one (previous goes back), and once the last step is valid the workflow is started (or
 * the interaction answered) with them and the visitor goes to returnUrl. With cmd=schedule the
 * first step is the schedule (Scheduler) and the last one creates a task that runs the workflow
 * with those values; opened with taskId (or task, a webview attribute), as system/editTask.html,
 * the form is the schedule of that task, which it saves.
 */
public abstract class WebformPage extends WebviewPage implements PageBeginRenderListener {

	public abstract Webform getWebform();

	public abstract void setWebform(Webform webform);

	/** The parameter the form's loop is on. */
	public abstract WebformParameter getField();

	public abstract void setField(WebformParameter field);

	public abstract String getMessage();

	public abstract void setMessage(String message);

	/** Whether the workflow was started (or answered): the form is no longer shown. */
	public abstract boolean isDone();

	public abstract void setDone(boolean done);

	/** The task the form edits (posted back by the form), or null. */
	public abstract String getTaskId();

	public abstract void setTaskId(String taskId);

	@InjectObject("service:tapestry.multipart.ServletMultipartDecoder")
	public abstract ServletMultipartDecoder getMultipartDecoder();

	public void pageBeginRender(PageEvent event) {
		if (event.getRequestCycle().isRewinding())
			return;
		try {
			String uuid = getRequest().getParameter("webformUuid");
			if (uuid == null)
				open();
			else
				submit(getWebVisitor().getWebform(uuid));
		} catch (RemoteException e) {
			throw new ApplicationRuntimeException("Web form error: " + e.getMessage(), e);
		} catch (DunesServerException e) {
			throw new ApplicationRuntimeException("Web form error: " + e.getMessage(), e);
		} catch (FactoryException e) {
			throw new ApplicationRuntimeException("Web form error: " + e.getMessage(), e);
		} catch (ParseException e) {
			throw new ApplicationRuntimeException("Web form error: " + e.getMessage(), e);
		}
	}

	private boolean isAnswer(String cmd) {
		return Webform.CMD_ANSWER_WORKFLOW.equals(cmd) || Webform.CMD_ANSWER_WORKFLOW_IN_SYNC_MODE.equals(cmd);
	}

	private void open() throws RemoteException, DunesServerException, FactoryException, ParseException {
		IRequestCycle cycle = getRequestCycle();
		String cmd = getRequest().getParameter("cmd");
		String taskId = getRequest().getParameter("taskId");
		Webform webform;
		if (!StringUtil.isBlank(taskId) || !StringUtil.isBlank(getRequest().getParameter("task"))) {
			Task task = StringUtil.isBlank(taskId) ? (Task) getAttribute(getRequest().getParameter("task"))
					: getWebVisitor().getUserFactory().getTaskForId(taskId);
			if (task == null)
				throw new ApplicationRuntimeException("The task '" + taskId + "' doesn't exist.");
			// the task form's one step is its schedule
			webform = new Webform(task);
			webform.scheduleFormFields = new ScheduleFormFields(task);
			webform.scheduleFormVisible = true;
			setTaskId(task.getId());
		} else if (isAnswer(cmd)) {
			String tokenId = getRequest().getParameter("workflowTokenId");
			String tokenAttribute = getRequest().getParameter("workflowToken");
			if (StringUtil.isBlank(tokenId) && !StringUtil.isBlank(tokenAttribute))
				tokenId = ((WorkflowToken) getAttribute(tokenAttribute)).getId();
			WorkflowInput input = WebformUtil.getWorkflowInput(tokenId, cycle);
			if (input == null)
				throw new ApplicationRuntimeException("The workflow token '" + tokenId + "' waits on no user interaction.");
			webform = new Webform(input, getWebviewUrl());
		} else {
			String workflowId = getRequest().getParameter("workflowId");
			Workflow workflow = WebformUtil.getWorkflow(workflowId, cycle);
			if (workflow == null)
				throw new ApplicationRuntimeException("The workflow '" + workflowId + "' doesn't exist.");
			webform = new Webform(workflow, StringUtil.isBlank(cmd) ? Webform.CMD_EXECUTE_WORKFLOW : cmd, getWebviewUrl());
			if (Webform.CMD_SCHEDULE_WORKFLOW.equals(webform.getCmd()))
				webform.setScheduleFormVisible();
		}
		if (getRequest().getParameter("returnUrl") != null)
			webform.setReturnUrl(getRequest().getParameter("returnUrl"));
		if (getRequest().getParameter("cancelUrl") != null)
			webform.setCancelUrl(getRequest().getParameter("cancelUrl"));
		getWebVisitor().saveWebform(webform);
		setWebform(webform);
	}

	private void submit(Webform webform) throws RemoteException, DunesServerException, FactoryException {
		setWebform(webform);
		setTaskId(getRequest().getParameter("taskId"));
		// the editors post each value under the form name of its parameter; a file (the form is
		// multipart) becomes the MimeAttachment, a credential's password comes in its own field
		HashMap<String, String[]> values = new HashMap<String, String[]>();
		boolean multipart = getRequest().getContentType() != null && getRequest().getContentType().startsWith("multipart/");
		for (WebformParameter parameter : webform.getAllParameters()) {
			String name = parameter.getFormName();
			IUploadFile file = multipart && parameter.getType().equals("MimeAttachment")
					? getMultipartDecoder().getFileUpload(name) : null;
			String password = getRequest().getParameter(name + "_password1");
			if (file != null && file.getSize() > 0)
				parameter.setEditorValue(attachment(file));
			else if (password != null && getRequest().getParameter(name).length() > 0)
				values.put(parameter.getName(), new String[] { getRequest().getParameter(name) + ":" + UserToken.encodePassword(
						EditorCredential2.hasChanged(password, parameter) ? password : String.valueOf(((UserToken) parameter.getObjectValue()).getPassword())) });
			else if (getRequest().getParameterValues(name) != null)
				values.put(parameter.getName(), getRequest().getParameterValues(name));
		}
		webform.fillInputValues(values);
		boolean scheduleStep = webform.isScheduleFormVisible() && webform.getActiveStepIndex() == 0;
		if (scheduleStep)
			fillScheduleFormFields(webform.getScheduleFormFields());
		if (getRequest().getParameter("previous") != null) {
			webform.activePreviousStep();
			return;
		}
		webform.validActiveStepParameters(true);
		// both checks run, each marks its own fields
		if (webform.isValidationError() | (scheduleStep && !webform.getScheduleFormFields().validParameters())) {
			setMessage("Some values are missing or not valid.");
			return;
		}
		if (!webform.isLastStep()) {
			webform.activeNextStep();
			return;
		}
		Vector<WorkflowTokenAttribute> attributes = new Vector<WorkflowTokenAttribute>();
		webform.fillWorkflowTokenAttributes(attributes);
		WebVisitor visitor = getWebVisitor();
		VSOFactoryClient factory = visitor.getUserFactory();
		String started;
		if (Webform.CMD_EDIT_TASK.equals(webform.getCmd())) {
			Task task = factory.getTaskForId(getTaskId());
			setSchedule(task, webform.getScheduleFormFields());
			factory.updateTask(task);
			started = "Task " + task.getId();
		} else if (Webform.CMD_SCHEDULE_WORKFLOW.equals(webform.getCmd())) {
			Task task = new Task(null);
			setSchedule(task, webform.getScheduleFormFields());
			task.setWorkflow(factory.getWorkflowForId(webform.getWorkflowId()));
			UserToken user = visitor.getUserToken();
			task.setRunningUserName(user.getUserName());
			task.setRunningPassword(user.getPassword() == null ? null : UserToken.encodePassword(String.valueOf(user.getPassword())));
			task.setParameters(attributes);
			task = factory.insertTask(task);
			if (task == null)
				throw new ApplicationRuntimeException("Unable to schedule the workflow.");
			started = "Task " + task.getId();
		} else if (isAnswer(webform.getCmd())) {
			factory.answerWorkflowInput(WebformUtil.getWorkflowInput(webform.getWorkflowTokenId(), getRequestCycle()).getId(), attributes);
			started = "Workflow token " + webform.getWorkflowTokenId();
		} else {
			WorkflowToken token = factory.executeWorkflow(factory.getWorkflowForId(webform.getWorkflowId()), attributes, visitor.getUserToken());
			if (token == null)
				throw new ApplicationRuntimeException("Unable to start the workflow. Please check the mandatory parameters.");
			started = "Workflow token " + token.getId();
		}
		visitor.deleteWebform(webform.getUuid());
		setDone(true);
		String returnUrl = webform.getReturnUrl();
		if (StringUtil.isBlank(returnUrl)) {
			setMessage(started);
			return;
		}
		// a return URL starting with '/' is relative to the web application (e.g. "/shop/index.html")
		getRequestCycle().sendRedirect(returnUrl.startsWith("/") ? WebviewHelper.getWebAppUrl(getRequestCycle()) + returnUrl
				: getAbsoluteUrl(returnUrl));
	}

	/** The posted schedule (the Scheduler's fields) into the form's schedule. */
	private void fillScheduleFormFields(ScheduleFormFields schedule) {
		// a field not posted (or a date left blank) keeps its value
		if (getRequest().getParameter(schedule.getFormTaskName()) != null)
			schedule.setTaskName(getRequest().getParameter(schedule.getFormTaskName()));
		if (!StringUtil.isBlank(getRequest().getParameter(schedule.getFormExecutionDate())))
			schedule.getExecutionDateParameter().convertAndSetEditorValue(getRequest().getParameter(schedule.getFormExecutionDate()));
		if (!StringUtil.isBlank(getRequest().getParameter(schedule.getFormEndDate())))
			schedule.getEndDateParameter().convertAndSetEditorValue(getRequest().getParameter(schedule.getFormEndDate()));
		schedule.setSpecifiedEndDate("true".equals(getRequest().getParameter(schedule.getFormSpecifiedEndDate())));
		String mode = getRequest().getParameter(schedule.getForm() + "mode");
		String pattern = getRequest().getParameter(schedule.getForm() + "pattern");
		schedule.reinitializeRecurrenceErrorMessages();
		try {
			// parsed into a new pattern each time: a pattern that failed stays in the one it was set on
			if (mode != null) {
				schedule.setRecurrencePattern(new RecurrencePattern());
				schedule.getRecurrencePattern().setRecurrencePattern(Integer.parseInt(mode), StringUtil.isBlank(pattern) ? null : pattern);
			}
			schedule.setValidRecurrencePattern(schedule.getRecurrencePattern().isValide());
		} catch (ParseException e) {
			schedule.setValidRecurrencePattern(false);
			schedule.addRecurrenceErrorMessage(0, e.getMessage());
		}
	}

	/** The schedule's name, dates and recurrence into the task, as the client's schedule dialog sets them. */
	private static void setSchedule(Task task, ScheduleFormFields schedule) {
		task.setName(schedule.getTaskName());
		task.setExecutionDate(schedule.getExecutionDate());
		task.setRecurrencePattern(schedule.getRecurrencePattern().getPattern());
		task.setRecurrenceCycle(schedule.getRecurrencePattern().getCycle());
		task.setRecurrenceEndDate(schedule.isSpecifiedEndDate() ? schedule.getEndDate() : null);
	}

	private static MimeAttachment attachment(IUploadFile file) {
		MimeAttachment attachment = new MimeAttachment();
		attachment.setName(file.getFileName());
		attachment.setMimeType(file.getContentType());
		try (InputStream in = file.getStream()) {
			attachment.setContent(in.readAllBytes());
		} catch (IOException e) {
			throw new ApplicationRuntimeException("Cannot read the file " + file.getFileName(), e);
		}
		return attachment;
	}
}
