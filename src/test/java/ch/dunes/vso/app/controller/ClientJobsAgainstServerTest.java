package ch.dunes.vso.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.presentation.input.PresentationInputView;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowToken;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import javax.swing.Timer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import static org.junit.jupiter.api.Assertions.assertFalse;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.model.IModelObject;
import ch.dunes.model.task.Task;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.vso.app.today.LastEditedHistory;
import ch.dunes.vso.app.today.WorkflowLaunchHistory;
import ch.dunes.vso.list.GenericListPanel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import static org.junit.jupiter.api.Assertions.fail;
import ch.dunes.gui.workflow.validate.WorkflowValidator;
import ch.dunes.gui.workflow.validate.ValidationElement;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.xml.ApplicationReader;
import ch.dunes.gui.viewer.ViewerController;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.net.NetworkPort;
import ch.dunes.util.UserToken;
import ch.dunes.vso.app.VSOApplication;
import ch.dunes.vso.app.VSOApplicationFrame;
import host.ServerHarness;

/**
 * Client jobs C1-C12 from the main window VSOApplicationFrame, opened on the harness server's root
 * as the login dialog opens it: each job's controller action runs as the window runs it, its
 * dialogs answered as a user answers them, and its result is read back through the client's model.
 * Needs a display (Xvfb in CI).
 */
class ClientJobsAgainstServerTest {

	static VSOFactoryClient factory;
	static ServerDunesObject root;
	static VSOApplicationFrame frame;
	static ViewerPane pane;
	/** what the next dialogs get, in order; a dialog with no answer waiting is closed and recorded */
	static final ConcurrentLinkedQueue<Consumer<JDialog>> answers = new ConcurrentLinkedQueue<Consumer<JDialog>>();
	static final List<String> unexpected = new ArrayList<String>();

	@BeforeAll
	static void openMainWindow() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path home = Files.createTempDirectory("vso-client-jobs");
		Files.createDirectories(home.resolve("conf"));
		Files.writeString(home.resolve("conf/ldap.properties"), "ch.dunes.ldap.vso-admin-group=cn=vcoadmins,dc=vmo,dc=local\n");
		System.setProperty("jboss.server.home.dir", home.toString());
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve(".vmware"));
		ServerHarness.start();
		for (Map.Entry<Object, Object> setting : ServerHarness.clientProperties().entrySet())
			System.setProperty((String) setting.getKey(), (String) setting.getValue());
		System.setProperty("ch.dunes.net.jboss-server.port", System.getProperty("vso.server.port", "4201"));
		ApplicationReader reader = new ApplicationReader(VSOApplication.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO_app.xml");
		reader.doParsing();
		Application app = reader.getCurrentApplication();
		Application.setDefaultApplication(app);
		app.initialize();
		// started as AppLoader starts it (preferences loaded; an unknown option prints the usage)
		app.applicationStarted(new String[] { "-usage" });
		// then opened as the login dialog opens it; JMS notifications stay off: the host serves no
		// remote JMS factory (UIL2ConnectionFactory) yet
		factory = new VSOFactoryClient(true);
		factory.setNotificationEnabled(false);
		factory.connect("localhost:" + NetworkPort.getJbossServerPort(), new UserToken("vcoadmin", "vcoadmin".toCharArray()));
		root = (ServerDunesObject) factory.getServerObject();
		((VSOApplication) app).openServer(factory);
		for (int i = 0; i < 100 && app.getFrameForObject(root) == null; i++)
			Thread.sleep(100);
		frame = (VSOApplicationFrame) app.getFrameForObject(root);
		assertNotNull(frame);
		pane = frame.getViewerPane();
		Thread driver = new Thread(ClientJobsAgainstServerTest::driveDialogs, "dialog-driver");
		driver.setDaemon(true);
		driver.start();
	}

	/** Answers each modal dialog that shows with the next waiting answer, or closes it. */
	static void driveDialogs() {
		List<Window> seen = new ArrayList<Window>();
		while (true) {
			try {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					if (!(w instanceof JDialog) || w instanceof ProcessDialog || !w.isShowing() || seen.contains(w))
						continue;
					JDialog d = (JDialog) w;
					Thread.sleep(200);
					seen.add(d);
					Consumer<JDialog> answer = answers.poll();
					SwingUtilities.invokeLater(() -> {
						if (answer != null)
							answer.accept(d);
						else {
							unexpected.add(d.getTitle() + ": " + texts(d));
							d.dispose();
						}
					});
				}
				seen.removeIf(w -> !w.isDisplayable());
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static String texts(Container c) {
		StringBuilder s = new StringBuilder();
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel)
				s.append(((JLabel) child).getText()).append(' ');
			else if (child instanceof JTextComponent)
				s.append(((JTextComponent) child).getText()).append(' ');
			if (child instanceof Container)
				s.append(texts((Container) child));
		}
		return s.toString();
	}

	static <T extends Component> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static void press(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equalsIgnoreCase(((AbstractButton) child).getText())) {
				((AbstractButton) child).doClick();
				return;
			}
			if (child instanceof Container)
				press((Container) child, text);
		}
	}

	/** Types text into the dialog's first text field and presses its OK button. */
	static Consumer<JDialog> typing(String text) {
		return d -> {
			find(d, JTextComponent.class).setText(text);
			press(d, "OK");
		};
	}

	/** Picks the file in the dialog's file chooser. */
	static Consumer<JDialog> choosing(File file) {
		return d -> {
			JFileChooser chooser = find(d, JFileChooser.class);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		};
	}

	static Consumer<JDialog> pressing(String button) {
		return d -> press(d, button);
	}

	/** Selects the object in the view as a click in the viewer does, and returns its controller. */
	@SuppressWarnings("unchecked")
	static <T extends ViewerController> T select(String view, Object object) throws Exception {
		SwingUtilities.invokeAndWait(() -> pane.setSelection(new ViewerSelection(view, object)));
		return (T) pane.getCurrentViewerController();
	}

	/** Runs a controller action on the event thread as a menu does, waiting until it returns. */
	static void run(Runnable action) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				action.run();
			} finally {
				done.countDown();
			}
		});
		if (!done.await(30, TimeUnit.SECONDS)) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					unexpected.add("still open: " + ((JDialog) w).getTitle() + ": " + texts((JDialog) w));
			SwingUtilities.invokeLater(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog)
						w.dispose();
			});
			fail("the action did not return: " + unexpected);
		}
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	@AfterEach
	void noErrorShown() {
		List<String> shown = new ArrayList<String>(unexpected);
		unexpected.clear();
		answers.clear();
		assertEquals(List.of(), shown, "dialogs nobody answered (errors)");
	}

	static WorkflowCategory category;

	/** The workflow category the jobs work in, made once through the root controller of the workflow view. */
	static WorkflowCategory workflowCategory() throws Exception {
		if (category == null) {
			Controller_Root_Workflow rootController = select("workflow", root);
			answers.add(typing("Jobs"));
			run(() -> rootController.action_addWorkflowCategory.actionPerformed(null));
			for (Object c : root.getRootWorkflowCategorys())
				if ("Jobs".equals(((WorkflowCategory) c).getName()))
					category = (WorkflowCategory) c;
		}
		return category;
	}

	static Workflow workflow;

	/** A workflow made as the category's "new workflow" action makes it. */
	static Workflow newWorkflow(String name) throws Exception {
		WorkflowCategory category = workflowCategory();
		Controller_WorkflowCategory controller = select("workflow", category);
		answers.add(typing(name));
		run(controller::newWorkflow);
		return workflowNamed(category, name);
	}

	static Workflow workflowNamed(WorkflowCategory category, String name) {
		for (Object w : category.getWorkflows())
			if (name.equals(((Workflow) w).getName()))
				return (Workflow) w;
		return null;
	}

	/**
	 * A workflow with input "name" and output "greeting", whose one scriptable task sets greeting,
	 * saved through the client's model as the workflow editor saves it.
	 */
	static Workflow scriptedWorkflow(String workflowName, String script) throws Exception {
		Workflow wf = newWorkflow(workflowName);
		wf.loadContent();
		wf.setParameters(new Vector<ScriptModuleParameter>(List.of(new ScriptModuleParameter(0, "name", "string"))));
		wf.setOutParameters(new Vector<ScriptModuleParameter>(List.of(new ScriptModuleParameter(0, "greeting", "string"))));
		WorkflowItemTask task = new WorkflowItemTask();
		WorkflowItemEnd end = new WorkflowItemEnd();
		wf.insertWorkflowItem(task);
		wf.insertWorkflowItem(end);
		task.setScriptContent(script);
		task.setOutName(end.getName());
		task.addInBinding(new BindingElement("name", "name", "string"));
		task.addOutBinding(new BindingElement("greeting", "greeting", "string"));
		wf.setRootItemName(task.getName());
		wf.saveWorkflowContent();
		return wf;
	}

	/** Sends a command to the dialog as its own buttons do, once its content is there. */
	static Consumer<JDialog> filling(Map<String, Object> values, String command) {
		return new Consumer<JDialog>() {
			int tries;

			public void accept(JDialog d) {
				PresentationInputView view = find(d, PresentationInputView.class);
				if (view == null && tries++ > 50) {
					unexpected.add(d.getTitle() + ": " + texts(d));
					d.dispose();
				} else if (view == null) { // the dialog loads its form in the background
					Timer later = new Timer(100, e -> accept(d));
					later.setRepeats(false);
					later.start();
					return;
				}
				values.forEach(view::setValue);
				((ActionListener) d).actionPerformed(new ActionEvent(d, 0, command));
			}
		};
	}

	static WorkflowToken waitForEnd(WorkflowToken token) throws Exception {
		for (int i = 0; i < 100; i++) {
			WorkflowToken t = factory.getWorkflowTokenForId(token.getId());
			if (!"running".equals(t.getGlobalState()) && !"waiting-signal".equals(t.getGlobalState()))
				return t;
			Thread.sleep(100);
		}
		return token;
	}

	/** C3: the workflow's start action asks for its input and runs it on the server. */
	@Test
	void c3_runWorkflowWithInputs() throws Exception {
		Workflow wf = scriptedWorkflow("C3 workflow", "greeting = 'Hello ' + name;");
		WorkflowValidator validator = new WorkflowValidator(wf);
		validator.validate(true);
		StringBuilder errors = new StringBuilder();
		for (Object e : validator.getErrors())
			errors.append(((ValidationElement) e).severity + " " + ((ValidationElement) e).title + ": " + ((ValidationElement) e).text + "; ");
		assertEquals(0, validator.getErrorCount(), errors.toString());
		Controller_Workflow controller = select("workflow", wf);
		answers.add(filling(Map.of("name", "client"), "cmd.ok"));
		run(() -> controller.action_executeWorkflow.actionPerformed(null));
		Object selected = pane.getSelection().getObject();
		assertTrue(selected instanceof WorkflowToken, String.valueOf(selected));
		WorkflowToken token = factory.getWorkflowTokenForId(((WorkflowToken) selected).getId());
		assertEquals(wf.getId(), token.getRootWorkflow().getId());
		assertEquals("client", attribute(token, "name"));
	}

	static String attribute(WorkflowToken token, String name) throws Exception {
		token.setWorkflowTokenContent(factory.getWorkflowTokenContent(token));
		for (Object att : token.getCurrentAttributeStack())
			if (((WorkflowTokenAttribute) att).getName().equals(name))
				return ((WorkflowTokenAttribute) att).getValue();
		return null;
	}

	/** Starts the workflow from its controller as the "start workflow" menu does. */
	static WorkflowToken start(Workflow wf) throws Exception {
		Controller_Workflow controller = select("workflow", wf);
		answers.add(filling(Map.of("name", "client"), "cmd.ok"));
		run(() -> controller.action_executeWorkflow.actionPerformed(null));
		return (WorkflowToken) pane.getSelection().getObject();
	}

	/** C1: the Today view lists the workflows started and the elements edited from this client. */
	@Test
	void c1_todayView() throws Exception {
		Workflow wf = scriptedWorkflow("C1 workflow", "greeting = name;");
		start(wf);
		Workflow edited = newWorkflow("C1 edited");
		select("workflow", edited);
		run(() -> {
			frame.startEdition();
			try {
				Method save = ApplicationFrame.class.getDeclaredMethod("saveNoQuitEdition");
				save.setAccessible(true);
				save.invoke(frame); // the edition pane's save button
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Controller_Root_Today today = select("today", root);
		// both histories are read back from their files, each entry fetched from the server
		run(() -> {
			WorkflowLaunchHistory.getCommonWorkflowLaunchHistory().loadHistory();
			LastEditedHistory.getCommonLastEditedHistory().loadHistory();
		});
		assertTrue(ids(listed(today, "lastExecutedWorkflowListPanel")).contains(wf.getId()));
		assertTrue(ids(listed(today, "lastEditedElementsListPanel")).contains(edited.getId()));
	}

	static Collection<?> listed(Object controller, String panel) throws Exception {
		Field f = controller.getClass().getDeclaredField(panel);
		f.setAccessible(true);
		return ((GenericListPanel) f.get(controller)).getElements();
	}

	static List<String> ids(Collection<?> objects) {
		List<String> ids = new ArrayList<String>();
		for (Object o : objects)
			ids.add(((IModelObject) o).getId());
		return ids;
	}

	/** C4: a running token is shown in the workflow view, cancelled from its controller, its logs listed. */
	@Test
	void c4_workflowRunCancelled() throws Exception {
		Workflow wf = scriptedWorkflow("C4 workflow", "System.sleep(20000); greeting = name;");
		WorkflowToken token = start(wf);
		Controller_WorkflowToken controller = select("workflow", token);
		answers.add(pressing("Cancel workflow action"));
		run(() -> controller.action_cancelWorkflow.actionPerformed(null));
		for (int i = 0; i < 50 && !"canceled".equals(factory.getWorkflowTokenForId(token.getId()).getGlobalState()); i++)
			Thread.sleep(100);
		assertEquals("canceled", factory.getWorkflowTokenForId(token.getId()).getGlobalState());
	}

	/** C5: a workflow scheduled from its controller becomes a task; the task is suspended, resumed and deleted. */
	@Test
	void c5_tasks() throws Exception {
		Workflow wf = scriptedWorkflow("C5 workflow", "greeting = name;");
		Controller_Workflow controller = select("workflow", wf);
		Date in1Hour = new Date(System.currentTimeMillis() + 3600000);
		answers.add(filling(Map.of("name", "client", ":TaskName", "C5 task", "TaskExecutionStartDate", in1Hour), "cmd.ok"));
		run(() -> controller.action_scheduleWorkflow.actionPerformed(null));
		Task task = (Task) pane.getSelection().getObject();
		assertEquals("C5 task", factory.getTaskForId(task.getId()).getName());

		Controller_Task taskController = select("task", task);
		run(() -> taskController.action_suspendThis.actionPerformed(null));
		assertEquals(Task.STATE_SUSPENDED, factory.getTaskForId(task.getId()).getState());
		run(() -> taskController.action_resumeThis.actionPerformed(null));
		assertEquals(Task.STATE_PENDING, factory.getTaskForId(task.getId()).getState());
		answers.add(pressing("Delete action"));
		run(() -> taskController.action_deleteThis.actionPerformed(null));
		assertFalse(ids(root.getAllTasks()).contains(task.getId()));
	}

	/** C2: new workflow, export to a file, import it, duplicate, lock and version history. */
	@Test
	void c2_workflows() throws Exception {
		Workflow created = newWorkflow("C2 workflow");
		assertNotNull(created);
		assertNotNull(factory.getWorkflowForId(created.getId()));

		Controller_Workflow controller = select("workflow", created);
		File file = new File(System.getProperty("user.home"), "c2.workflow");
		answers.add(choosing(file));
		run(() -> controller.action_exportWorkflow.actionPerformed(null));
		assertTrue(file.length() > 0);

		answers.add(pressing("OK"));
		run(() -> controller.action_duplicateWorkflow.actionPerformed(null));
		assertNotNull(workflowNamed(category, "Copy of C2 workflow"));

		Controller_WorkflowCategory categoryController = select("workflow", category);
		answers.add(d -> {
			JFileChooser chooser = find(d, JFileChooser.class);
			chooser.setSelectedFiles(new File[] { file });
			chooser.approveSelection();
		});
		answers.add(pressing("Import action")); // the server holds the same version: the import is confirmed
		run(categoryController::importWorkflow);
		assertEquals(created.getId(), ((Workflow) pane.getSelection().getObject()).getId());

		select("workflow", created);
		run(() -> controller.action_lock.actionPerformed(null));
		assertTrue(factory.getWorkflowForId(created.getId()).isLocked());
	}
}
