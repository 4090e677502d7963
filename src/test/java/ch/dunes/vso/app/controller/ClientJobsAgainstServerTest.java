package ch.dunes.vso.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.WaitingDialog;
import ch.dunes.gui.application.xml.ApplicationReader;
import ch.dunes.gui.debugger.DebugLocationPane;
import ch.dunes.gui.debugger.DebuggerBreakpointPane;
import ch.dunes.gui.debugger.DebuggerFrame;
import ch.dunes.gui.jedit.JEditTextArea;
import ch.dunes.gui.presentation.input.PresentationInputView;
import ch.dunes.gui.viewer.ViewerController;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.workflow.validate.WorkflowValidator;
import ch.dunes.model.Attribute;
import ch.dunes.model.IModelObject;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.BreakpointHelper;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.task.Task;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.net.NetworkPort;
import ch.dunes.vso.app.VSOApplication;
import ch.dunes.vso.app.VSOApplicationFrame;
import ch.dunes.vso.app.today.LastEditedHistory;
import ch.dunes.vso.app.today.WorkflowLaunchHistory;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.list.FinderGenericListPanel;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.VersionHistoryListPanel;
import host.ServerHarness;

/**
 * The client's views and their actions from the main window VSOApplicationFrame, opened on the harness server's root
 * by the client's -c connection option (change notifications on): each test's controller action runs as the window runs it, its
 * dialogs answered as a user answers them, and its result is read back through the client's model.
 * Needs a display (Xvfb in CI).
 */
@org.junit.jupiter.api.TestMethodOrder(org.junit.jupiter.api.MethodOrderer.OrderAnnotation.class)
public class ClientJobsAgainstServerTest {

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
		Path home = ServerHarness.serverHome();
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve(".vmware"));
		System.setProperty("ch.dunes.vso.debugger-enable", "true");
		ServerHarness.start();
		for (Map.Entry<Object, Object> setting : ServerHarness.clientProperties().entrySet())
			System.setProperty((String) setting.getKey(), (String) setting.getValue());
		System.setProperty("ch.dunes.net.jboss-server.port", System.getProperty("vso.server.port", "4201"));
		ApplicationReader reader = new ApplicationReader(VSOApplication.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO_app.xml");
		reader.doParsing();
		Application app = reader.getCurrentApplication();
		Application.setDefaultApplication(app);
		app.initialize();
		// started as users start it with the client's connection option -c user:password@host:port
		app.applicationStarted(new String[] { "-c", "vcoadmin:vcoadmin@localhost:" + NetworkPort.getJbossServerPort() });
		for (int i = 0; i < 100 && frame == null; i++) {
			Thread.sleep(100);
			for (Object o : app.getAllFrameObjects())
				frame = (VSOApplicationFrame) app.getFrameForObject(o);
		}
		assertNotNull(frame);
		root = frame.getServerDunesObject();
		factory = (VSOFactoryClient) root.getFactory();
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
					if (!(w instanceof JDialog) || w instanceof ProcessDialog || w instanceof WaitingDialog || !w.isShowing() || seen.contains(w))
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

	public static <T extends Component> T find(Container c, Class<T> type) {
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

	/** Presses the first button showing the text. */
	public static boolean press(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equalsIgnoreCase(((AbstractButton) child).getText())) {
				((AbstractButton) child).doClick();
				return true;
			}
			if (child instanceof Container && press((Container) child, text))
				return true;
		}
		return false;
	}

	/** Types text into the dialog's first text field and presses its OK button. */
	static Consumer<JDialog> typing(String text) {
		return d -> {
			find(d, JTextComponent.class).setText(text);
			pressing("OK").accept(d);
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

	/** Once the dialog shows what it was opened for, notes what it shows and closes it. */
	static Consumer<JDialog> reading(Predicate<JDialog> ready, Function<JDialog, String> shown, List<String> into) {
		return new Consumer<JDialog>() {
			int tries;

			public void accept(JDialog d) {
				if (!ready.test(d) && tries++ < 100) {
					Timer later = new Timer(100, e -> accept(d));
					later.setRepeats(false);
					later.start();
					return;
				}
				into.add(shown.apply(d));
				d.dispose();
			}
		};
	}

	/** Types the object's name in the dialog's search field, picks it once listed and accepts. */
	static Consumer<JDialog> picking(DunesObject object) {
		return new Consumer<JDialog>() {
			int tries;

			public void accept(JDialog d) {
				GenericListPanel list = find(d, GenericListPanel.class);
				if (tries == 0)
					((FinderGenericListPanel) list).doSearch(object.getName());
				for (Object o : list.getElements())
					if (((IModelObject) o).getId().equals(object.getId())) {
						list.setSelectedElement(o);
						pressing("Accept").accept(d);
						return;
					}
				if (tries++ < 50) {
					Timer later = new Timer(100, e -> accept(d));
					later.setRepeats(false);
					later.start();
				} else {
					unexpected.add(d.getTitle() + ": " + texts(d));
					d.dispose();
				}
			}
		};
	}

	static Consumer<JDialog> pressing(String button) {
		return d -> {
			if (!press(d, button)) {
				unexpected.add(d.getTitle() + ": " + texts(d));
				d.dispose();
			}
		};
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

	/** The workflow category the tests work in, made once through the root controller of the workflow view. */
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

	/** The workflow's start action asks for its input and runs it on the server. */
	@Test
	@org.junit.jupiter.api.Order(11)
	void runWorkflowWithInputs() throws Exception {
		Workflow wf = scriptedWorkflow("Inputs workflow", "greeting = 'Hello ' + name;");
		WorkflowValidator validator = new WorkflowValidator(wf); // as the start action checks it
		validator.validate(true);
		assertEquals(0, validator.getErrorCount());
		WorkflowToken token = waitWhile(start(wf), "running");
		assertEquals(wf.getId(), token.getRootWorkflow().getId());
		assertEquals("completed", token.getGlobalState());
		assertEquals("Hello client", attribute(token, "greeting"));
	}

	/** The token as the server holds it once it has left the state. */
	static WorkflowToken waitWhile(WorkflowToken token, String state) throws Exception {
		WorkflowToken t = factory.getWorkflowTokenForId(token.getId());
		for (int i = 0; i < 100 && state.equals(t.getGlobalState()); i++) {
			Thread.sleep(100);
			t = factory.getWorkflowTokenForId(token.getId());
		}
		return t;
	}

	static String attribute(WorkflowToken token, String name) throws Exception {
		token.setWorkflowTokenContent(factory.getWorkflowTokenContent(token));
		for (Object att : token.getCurrentAttributeStack())
			if (((WorkflowTokenAttribute) att).getName().equals(name))
				return ((WorkflowTokenAttribute) att).getValue();
		return null;
	}

	/** The main window has the focus, as when the user works in it: some actions find their window by focus. */
	static void focus() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame.toFront();
			frame.requestFocus();
		});
		for (int i = 0; i < 50 && !frame.isFocused(); i++)
			Thread.sleep(100);
	}

	/** The object the action selected in the viewer once it is done. */
	static <T> T selected(Class<T> type) throws Exception {
		for (int i = 0; i < 50 && !type.isInstance(pane.getSelection().getObject()); i++)
			Thread.sleep(100);
		Object o = pane.getSelection().getObject();
		return type.isInstance(o) ? type.cast(o) : null;
	}

	/** Starts the workflow from its controller as the "start workflow" menu does. */
	static WorkflowToken start(Workflow wf) throws Exception {
		Controller_Workflow controller = select("workflow", wf);
		answers.add(filling(Map.of("name", "client"), "cmd.ok"));
		run(() -> controller.action_executeWorkflow.actionPerformed(null));
		return selected(WorkflowToken.class);
	}

	/** A workflow started from the Today view; the view lists the workflows started and the elements edited from this client. */
	@Test
	@org.junit.jupiter.api.Order(6)
	void todayView() throws Exception {
		Workflow wf = scriptedWorkflow("Today workflow", "greeting = name;");
		Controller_Root_Today today = select("today", root);
		answers.add(picking(wf)); // the Today view's "start workflow" chooser
		answers.add(filling(Map.of("name", "client"), "cmd.ok"));
		act(today, "actionStartWorkflow");
		assertEquals(wf.getId(), waitWhile(selected(WorkflowToken.class), "running").getRootWorkflow().getId());
		// workflows are not editable behind the refusing licence server (see the workflows test), a configuration element is
		ConfigurationElementCategory category = (ConfigurationElementCategory) rootCategory("configuration",
				"action_addConfigurationElementCategory", "Today elements", root.getRootConfigurationElementCategorys());
		answers.add(typing("Today edited"));
		act(select("configuration", category), "action_newConfigurationElement");
		ConfigurationElement edited = (ConfigurationElement) named(category.getConfigurationElements(), "Today edited");
		select("configuration", edited);
		edit(() -> {
		});
		select("today", root);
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

	/** The log events the controller's log view lists, once its search has returned. */
	static List<String> logs(Object controller) throws Exception {
		List<String> logs = new ArrayList<String>();
		for (int i = 0; i < 50 && logs.isEmpty(); i++) {
			Thread.sleep(100);
			for (Object event : ((GenericListPanel) field(controller, "logsView")).getElements())
				logs.add(((LogEvent) event).getShortDescription());
		}
		return logs;
	}

	/**
	 * A token waiting for a user interaction is answered from its controller and runs to its end,
	 * its logs listed in its inspector; a running token is cancelled.
	 */
	@Test
	@org.junit.jupiter.api.Order(1)
	void workflowRuns() throws Exception {
		Workflow wf = newWorkflow("Question workflow");
		wf.loadContent();
		wf.setOutParameters(new Vector<ScriptModuleParameter>(List.of(new ScriptModuleParameter(0, "reply", "string"))));
		WorkflowItemInput input = new WorkflowItemInput();
		WorkflowItemTask shout = new WorkflowItemTask();
		WorkflowItemEnd end = new WorkflowItemEnd();
		wf.insertWorkflowItem(input);
		wf.insertWorkflowItem(shout);
		wf.insertWorkflowItem(end);
		wf.setAttributes(new Vector<Attribute>(List.of(new Attribute("said", "string", null))));
		input.addOutBinding(new BindingElement("answer", "said", "string"));
		input.setOutName(shout.getName());
		shout.setScriptContent("reply = said.toUpperCase();");
		shout.addInBinding(new BindingElement("said", "said", "string"));
		shout.addOutBinding(new BindingElement("reply", "reply", "string"));
		shout.setOutName(end.getName());
		wf.setRootItemName(input.getName());
		wf.saveWorkflowContent();

		WorkflowToken waiting = waitWhile(start(wf), "running");
		assertEquals("waiting", waiting.getGlobalState());
		Controller_WorkflowToken controller = select("workflow", waiting);
		answers.add(filling(Map.of("answer", "yes"), "cmd.ok"));
		run(() -> controller.action_answerWorkflowInput.actionPerformed(null));
		WorkflowToken answered = waitWhile(waiting, "waiting");
		answered = waitWhile(answered, "running");
		assertEquals("completed", answered.getGlobalState());
		assertEquals("YES", attribute(answered, "reply"));

		select("workflow", answered);
		assertTrue(logs(controller).contains("Workflow is completed"));

		WorkflowToken running = start(scriptedWorkflow("Cancelled workflow", "System.sleep(20000); greeting = name;"));
		Controller_WorkflowToken runningController = select("workflow", running);
		answers.add(pressing("Cancel workflow"));
		run(() -> runningController.action_cancelWorkflow.actionPerformed(null));
		assertEquals("canceled", waitWhile(running, "running").getGlobalState());
	}

	/** A workflow scheduled from its controller becomes a task; the task is suspended, resumed and deleted. */
	@Test
	@org.junit.jupiter.api.Order(8)
	void tasks() throws Exception {
		Workflow wf = scriptedWorkflow("Scheduled workflow", "greeting = name;");
		Controller_Workflow controller = select("workflow", wf);
		focus();
		Date in1Hour = new Date(System.currentTimeMillis() + 3600000);
		answers.add(filling(Map.of("name", "client", ":TaskName", "Scheduled task", "TaskExecutionStartDate", in1Hour), "cmd.ok"));
		run(() -> controller.action_scheduleWorkflow.actionPerformed(null));
		Task task = selected(Task.class);
		assertEquals("Scheduled task", factory.getTaskForId(task.getId()).getName());

		Controller_Task taskController = select("task", task);
		run(() -> taskController.action_suspendThis.actionPerformed(null));
		assertEquals(Task.STATE_SUSPENDED, factory.getTaskForId(task.getId()).getState());
		run(() -> taskController.action_resumeThis.actionPerformed(null));
		assertEquals(Task.STATE_PENDING, factory.getTaskForId(task.getId()).getState());
		answers.add(pressing("Delete"));
		run(() -> taskController.action_deleteThis.actionPerformed(null));
		assertFalse(ids(root.getAllTasks()).contains(task.getId()));
	}

	/** A task scheduled from the window is pending at once, with its Suspend item enabled, and runs its workflow at its date. */
	@Test
	@org.junit.jupiter.api.Order(2)
	void scheduledTaskRunsAtItsDate() throws Exception {
		Workflow wf = scriptedWorkflow("Later workflow", "greeting = name;");
		Controller_Workflow controller = select("workflow", wf);
		focus();
		Date soon = new Date(System.currentTimeMillis() + 4000);
		answers.add(filling(Map.of("name", "later", ":TaskName", "GreetLater", "TaskExecutionStartDate", soon), "cmd.ok"));
		run(() -> controller.action_scheduleWorkflow.actionPerformed(null));
		Task task = selected(Task.class);
		assertEquals(Task.STATE_PENDING, factory.getTaskForId(task.getId()).getState());
		assertTrue(((Controller_Task) pane.getCurrentViewerController()).action_suspendThis.isEnabled());

		for (int i = 0; i < 200 && factory.getWorkflowTokensForTaskId(task.getId()).isEmpty(); i++)
			Thread.sleep(100);
		WorkflowToken run = (WorkflowToken) factory.getWorkflowTokensForTaskId(task.getId()).iterator().next();
		assertTrue(run.getStartDate().getTime() >= soon.getTime() - 1000, run.getStartDate() + " before " + soon);
		assertEquals("completed", waitWhile(run, "running").getGlobalState());
		assertEquals(Task.STATE_FINISHED, factory.getTaskForId(task.getId()).getState());
	}

	/** Runs the action the controller holds in the field, as its menu item does. */
	static void act(Object controller, String action) throws Exception {
		Object a = field(controller, action);
		run(() -> ((javax.swing.Action) a).actionPerformed(null));
	}

	static Object field(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f.get(target);
				}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
		throw new NoSuchMethodException(name);
	}

	/** Edits the selected object in the window's edition mode and saves it as the save button does, leaving edition mode. */
	static void edit(Runnable change) throws Exception {
		// a waiting dialog that just closed gives the focus back to the window a moment later, before a user's click could
		for (int i = 0; i < 50 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() == null; i++)
			Thread.sleep(100);
		List<Boolean> editing = new ArrayList<Boolean>();
		run(() -> {
			frame.startEdition();
			editing.add(frame.isEditing());
			change.run();
			try {
				call(frame, "saveEdition");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(List.of(true), editing, "the window was in edition mode");
		for (int i = 0; i < 50 && frame.isEditing(); i++)
			Thread.sleep(100);
		assertFalse(frame.isEditing());
	}

	/** Makes a category at the root of a view with its root controller's "add category" action. */
	static Object rootCategory(String view, String action, String name, Collection<?> roots) throws Exception {
		Object controller = select(view, root);
		answers.add(typing(name));
		act(controller, action);
		for (Object c : roots)
			if (name.equals(((DunesObject) c).getName()))
				return c;
		return null;
	}

	static Object named(Collection<?> objects, String name) {
		for (Object o : objects)
			if (name.equals(((DunesObject) o).getName()))
				return o;
		return null;
	}

	/** An action made in a module, exported, renamed and imported back; editing it is refused by the licence. */
	@Test
	@org.junit.jupiter.api.Order(13)
	void actions() throws Exception {
		ScriptModuleCategory module = (ScriptModuleCategory) rootCategory("action", "action_addScriptModuleCategory", "com.jobs.actions",
				root.getRootScriptModuleCategorys());
		assertNotNull(module);
		Object categoryController = select("action", module);
		answers.add(typing("greet"));
		act(categoryController, "action_addScriptModule");
		ScriptModule action = (ScriptModule) named(module.getScriptModules(), "greet");
		assertNotNull(action);

		// editing its script and parameters asks the server for "updateScriptModuleOnly", which the licence refuses here
		run(frame::startEdition);
		assertFalse(frame.isEditing());

		Object controller = select("action", action);
		File file = new File(System.getProperty("user.home"), "greet.action");
		answers.add(choosing(file));
		act(controller, "action_exportScriptModule");
		assertTrue(file.length() > 0);

		answers.add(typing("greeting"));
		answers.add(pressing("No")); // no refactoring of the callers
		act(controller, "action_renameScriptModule");
		assertNotNull(factory.getScriptModule("com.jobs.actions", "greeting"));

		categoryController = select("action", module);
		answers.add(d -> {
			JFileChooser chooser = find(d, JFileChooser.class);
			chooser.setSelectedFiles(new File[] { file });
			chooser.approveSelection();
		});
		answers.add(pressing("Import"));
		act(categoryController, "action_importScriptModule");
		assertNotNull(factory.getScriptModule("com.jobs.actions", "greet"));
	}

	/** An action stored on the server with no result type is saved returning void, as its signature shows it. */
	@Test
	@org.junit.jupiter.api.Order(20)
	void actionWithoutResultTypeSavesAsVoid() throws Exception {
		ScriptModuleCategory module = (ScriptModuleCategory) rootCategory("action", "action_addScriptModuleCategory", "com.jobs.untyped",
				root.getRootScriptModuleCategorys());
		ScriptModule untyped = new ScriptModule(null, null);
		untyped.setName("untyped");
		untyped.setScriptModuleCategory(module);
		factory.insertNewScriptModule(untyped, new ScriptModuleContent(null, null), null);
		module.invalidate(); // the client reads the module's actions again
		ScriptModule action = (ScriptModule) named(module.getScriptModules(), "untyped");
		Controller_ScriptModule controller = select("action", action);
		SwingUtilities.invokeAndWait(() -> assertNull(controller.updateObject(action)));
		assertEquals("void", action.getResultType());
	}

	/**
	 * The owner field's "Check signature" on an action's General tab shows its result with the sentence laid out in full; once
	 * it is closed the action returns and the window answers.
	 */
	@Test
	@org.junit.jupiter.api.Order(9)
	void checkSignature() throws Exception {
		ScriptModuleCategory module = (ScriptModuleCategory) rootCategory("action", "action_addScriptModuleCategory", "com.jobs.owner",
				root.getRootScriptModuleCategorys());
		answers.add(typing("unsigned")); // made without a script, so it has nothing signed
		act(select("action", module), "action_addScriptModule");
		Object controller = select("action", named(module.getScriptModules(), "unsigned"));
		Container general = (Container) ((JTabbedPane) field(controller, "tabInspector")).getComponentAt(0);
		List<String> shown = new ArrayList<String>();
		answers.add(d -> {
			JTextArea sentence = find(d, JTextArea.class);
			shown.add(sentence.getVisibleRect().contains(new Rectangle(sentence.getPreferredSize())) ? sentence.getText() : "cut: " + sentence.getText());
			pressing("Continue").accept(d);
		});
		run(() -> press(general, "Check signature")); // fails unless the event thread returns from the action
		assertEquals(List.of("This content is not signed, so it has no owner."), shown);
	}

	/** A click in the gutter beside an action's first line sets the breakpoint on line 0, as the server counts the lines of the scripts it runs. */
	@Test
	@org.junit.jupiter.api.Order(3)
	void gutterBreakpointOnTheLineClicked() throws Exception {
		ScriptModuleCategory module = (ScriptModuleCategory) rootCategory("action", "action_addScriptModuleCategory", "com.jobs.gutter",
				root.getRootScriptModuleCategorys());
		answers.add(typing("stops"));
		act(select("action", module), "action_addScriptModule");
		ScriptModule action = (ScriptModule) named(module.getScriptModules(), "stops");
		answers.add(pressing("Enable debugger")); // the gutter takes breakpoints with the debugger enabled
		act(frame, "action_enableDebugger");
		JEditTextArea area = find((Container) field(select("action", action), "editorView"), JEditTextArea.class);
		try {
			run(() -> area.getPainter().dispatchEvent(new MouseEvent(area.getPainter(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1)));
			List<Breakpoint> set = BreakpointHelper.getReleventBreakpoints(factory.getAllBreakpoints(), action.getId(), null);
			assertEquals(1, set.size());
			assertEquals(0, set.get(0).getLineNumber());
			assertTrue(area.hasBreakpointAtLine(0));
		} finally {
			factory.removeAllBreakpoints();
			act(frame, "action_disableDebugger");
		}
	}

	/**
	 * With the debugger enabled, the client switches the server to debug mode and its debugger lists the server's breakpoints;
	 * a run stopped at the one in the action its workflow calls shows in the token's debug pane where it stands, named as the
	 * debugger's locations list names it (the located object, then its element), in full after each step.
	 */
	@Test
	@org.junit.jupiter.api.Order(16)
	void debugger() throws Exception {
		ScriptModuleCategory module = (ScriptModuleCategory) rootCategory("action", "action_addScriptModuleCategory", "com.jobs.debugger",
				root.getRootScriptModuleCategorys());
		ScriptModule twice = new ScriptModule(null, null);
		twice.setName("twice");
		twice.setResultType("number");
		twice.setScriptModuleCategory(module);
		ScriptModuleContent content = new ScriptModuleContent(null, null);
		content.setScript("var y = 2;\nreturn y;");
		twice = factory.insertNewScriptModule(twice, content, null);
		Workflow wf = scriptedWorkflow("Debug workflow", "var r = System.getModule('com.jobs.debugger').twice();\ngreeting = name + r;");
		answers.add(pressing("Enable debugger"));
		act(frame, "action_enableDebugger");
		assertTrue(factory.isInDebugMode());
		factory.addBreakpoint(twice.getId(), "ScriptModule", null, 1);
		run(() -> frame.getActionNamed("cmd.frame.showDebugger").actionPerformed(null));
		DebuggerFrame debugger = null;
		for (Window w : Window.getWindows())
			if (w instanceof DebuggerFrame && w.isShowing())
				debugger = (DebuggerFrame) w;
		assertNotNull(debugger);
		DebuggerBreakpointPane breakpoints = find(debugger, DebuggerBreakpointPane.class);
		run(breakpoints::reloadTable); // its reload button
		assertEquals(1, ((Container) field(breakpoints, "breakPointPanel")).getComponentCount());
		// debugging a run (Action_DebugWorkflow) reaches VSOFactoryBean.debugWorkflow, which the server answers "Not yet implemented";
		// a run started in debug mode stops at the breakpoint
		WorkflowToken token = start(wf);
		DebugLocationPane debug = (DebugLocationPane) field(pane.getCurrentViewerController(), "debugPane");
		JLabel where = (JLabel) field(debug, "locationLabel");
		List<String> cut = new Vector<String>(); // texts laid out narrower than they need
		where.addPropertyChangeListener("text", e -> SwingUtilities.invokeLater(() -> {
			if (where.getWidth() < where.getPreferredSize().width)
				cut.add(where.getText());
		}));
		for (int i = 0; i < 100 && !"twice : 1".equals(where.getText()); i++)
			Thread.sleep(100);
		assertEquals("twice : 1", where.getText());
		run(() -> press(debug, "Next line"));
		String back = "Debug workflow - " + wf.getRootItemName() + " : 1";
		for (int i = 0; i < 100 && !back.equals(where.getText()); i++)
			Thread.sleep(100);
		assertEquals(back, where.getText());
		run(() -> press(debug, "Resume"));
		assertEquals(List.of(), cut);
		assertEquals("completed", waitWhile(waitWhile(token, "suspended"), "running").getGlobalState());
	}

	/** A policy made in the policy view, started and stopped from its controller, its execution log listed. */
	@Test
	@org.junit.jupiter.api.Order(14)
	void policies() throws Exception {
		answers.add(typing("Started policy"));
		run(() -> Action_NewEmptyPolicy.createPolicy(pane, root));
		Policy policy = (Policy) named(factory.getAllPolicies(), "Started policy");
		assertNotNull(policy);
		Object controller = select("policy", policy);
		act(controller, "action_startPolicy");
		assertEquals("started", factory.getPolicyForId(policy.getId()).getState());
		act(controller, "action_stopPolicy");
		assertEquals("stopped", factory.getPolicyForId(policy.getId()).getState());
		select("policy", policy); // its execution log
		assertFalse(logs(controller).isEmpty());
	}

	/** Selected one after the other, two policies each list their own events, not those of the policy shown before. */
	@Test
	@org.junit.jupiter.api.Order(17)
	void eachPolicyShowsItsOwnEvents() throws Exception {
		List<Policy> policies = new ArrayList<Policy>();
		for (String name : List.of("First policy", "Second policy")) {
			answers.add(typing(name));
			run(() -> Action_NewEmptyPolicy.createPolicy(pane, root));
			policies.add((Policy) named(factory.getAllPolicies(), name));
		}
		for (Policy policy : policies) {
			Object controller = select("policy", policy);
			Set<String> owners = new HashSet<String>();
			for (int i = 0; i < 50 && owners.isEmpty(); i++) {
				Thread.sleep(100);
				for (Object event : ((GenericListPanel) field(controller, "logsView")).getElements())
					owners.add(((LogEvent) event).getOriginatorId());
			}
			assertEquals(Set.of(policy.getId()), owners, policy.getName());
		}
	}

	/** A policy template made in a category, duplicated and applied as a policy. */
	@Test
	@org.junit.jupiter.api.Order(4)
	void policyTemplates() throws Exception {
		PolicyTemplateCategory category = (PolicyTemplateCategory) rootCategory("policytemplate", "action_addPolicyTemplateCategory", "Applied templates",
				root.getRootPolicyTemplateCategorys());
		Object categoryController = select("policytemplate", category);
		answers.add(typing("Applied template"));
		act(categoryController, "action_newPolicyTemplate");
		PolicyTemplate template = (PolicyTemplate) named(category.getPolicyTemplates(), "Applied template");
		assertNotNull(factory.getPolicyTemplateForId(template.getId()));
		Object controller = select("policytemplate", template);
		answers.add(pressing("OK"));
		act(controller, "action_duplicateTemplate");
		assertNotNull(named(category.getPolicyTemplates(), "Copy of Applied template"));
		select("policytemplate", template);
		answers.add(filling(Map.of(), "cmd.ok"));
		act(controller, "action_applyPolicyTemplate");
		assertNotNull(named(factory.getAllPolicies(), "Applied template"));
	}

	/** A template, or one of its events, reached from another view opens in the template view. */
	@Test
	@org.junit.jupiter.api.Order(7)
	void policyTemplateOpensInItsView() throws Exception {
		PolicyTemplateCategory category = (PolicyTemplateCategory) rootCategory("policytemplate", "action_addPolicyTemplateCategory", "Shown templates",
				root.getRootPolicyTemplateCategorys());
		answers.add(typing("Shown template"));
		act(select("policytemplate", category), "action_newPolicyTemplate");
		PolicyTemplate template = (PolicyTemplate) named(category.getPolicyTemplates(), "Shown template");
		PolicyEventDescriptor event = new PolicyTriggerEventDescriptor("onShown");
		event.setItemHolder(template);
		for (Object target : new Object[] { template, event }) {
			select("workflow", root);
			run(() -> VSOViewerHelper.setSelectedObject(pane, target));
			assertEquals("policytemplate", pane.getSelectedView().getName(), String.valueOf(target));
		}
	}

	/** A template's second export is offered as folder/name.policy; a text file is no template to import. */
	@Test
	@org.junit.jupiter.api.Order(15)
	void policyTemplateFiles() throws Exception {
		PolicyTemplateCategory category = (PolicyTemplateCategory) rootCategory("policytemplate", "action_addPolicyTemplateCategory", "Exported templates",
				root.getRootPolicyTemplateCategorys());
		Object categoryController = select("policytemplate", category);
		answers.add(typing("Exported template"));
		act(categoryController, "action_newPolicyTemplate");
		Object controller = select("policytemplate", named(category.getPolicyTemplates(), "Exported template"));
		File folder = Files.createTempDirectory(ServerHarness.serverHome(), "templates").toFile();
		answers.add(choosing(new File(folder, "first.policy")));
		act(controller, "action_exportPolicyTemplate");
		List<File> suggested = new ArrayList<File>();
		answers.add(d -> {
			suggested.add(find(d, JFileChooser.class).getSelectedFile());
			find(d, JFileChooser.class).cancelSelection();
		});
		act(controller, "action_exportPolicyTemplate");
		assertEquals(List.of(new File(folder, "Exported template.policy")), suggested);

		File text = new File(folder, "notes.txt");
		Files.writeString(text.toPath(), "no template\n");
		select("policytemplate", category);
		List<String> shown = new ArrayList<String>();
		answers.add(d -> {
			find(d, JFileChooser.class).setSelectedFiles(new File[] { text });
			find(d, JFileChooser.class).approveSelection();
		});
		answers.add(reading(d -> true, ClientJobsAgainstServerTest::texts, shown));
		act(categoryController, "action_importPolicyTemplate");
		assertTrue(shown.toString().contains("Not a valid policy template file"), shown.toString());
		assertEquals(1, factory.getPolicyTemplates(category).size());
	}

	/** A package made, exported to a file and imported back; filling it is refused by the licence. */
	@Test
	@org.junit.jupiter.api.Order(19)
	void packages() throws Exception {
		select("package", root);
		Object packageView = field(pane.getViewNamed("package"), "adapter"); // the view's own menu actions
		answers.add(typing("com.jobs.packages"));
		act(packageView, "action_createPackage");
		ch.dunes.model.pkg.Package pkg = (ch.dunes.model.pkg.Package) named(root.getAllPackages(), "com.jobs.packages");
		assertNotNull(pkg);
		Object controller = select("package", pkg);
		// filling it in edition mode asks the server for "updatePackageOnly", which the licence refuses here
		run(frame::startEdition);
		assertFalse(frame.isEditing());

		File file = new File(System.getProperty("user.home"), "saved.package");
		answers.add(choosing(file));
		act(controller, "action_export");
		for (int i = 0; i < 50 && file.length() == 0; i++)
			Thread.sleep(100);
		assertTrue(file.length() > 0);

		answers.add(choosing(file));
		answers.add(pressing("Import")); // signed by this server's own certificate
		answers.add(pressing("Import")); // the elements it holds
		act(packageView, "action_importPackage");
	}

	/** A resource uploaded from a file into a category, downloaded back to another file. */
	@Test
	@org.junit.jupiter.api.Order(18)
	void resources() throws Exception {
		ResourceElementCategory category = (ResourceElementCategory) rootCategory("resource", "action_addResourceElementCategory", "Uploaded resources",
				root.getRootResourceElementCategorys());
		File upload = new File(System.getProperty("user.home"), "upload.txt");
		Files.writeString(upload.toPath(), "resource content");
		Object categoryController = select("resource", category);
		answers.add(d -> {
			JFileChooser chooser = find(d, JFileChooser.class);
			chooser.setSelectedFiles(new File[] { upload });
			chooser.approveSelection();
		});
		act(categoryController, "action_importResourceElement");
		ResourceElement resource = (ResourceElement) named(category.getResourceElements(), "upload.txt");
		assertNotNull(factory.getResourceElementForId(resource.getId()));

		Object controller = select("resource", resource);
		File download = new File(System.getProperty("user.home"), "download.txt");
		answers.add(choosing(download));
		act(controller, "action_exportResourceElement");
		assertEquals("resource content", Files.readString(download.toPath()));
	}

	/** A configuration element made in a category, its attributes edited, duplicated. */
	@Test
	@org.junit.jupiter.api.Order(10)
	void configurationElements() throws Exception {
		ConfigurationElementCategory category = (ConfigurationElementCategory) rootCategory("configuration",
				"action_addConfigurationElementCategory", "Edited settings", root.getRootConfigurationElementCategorys());
		Object categoryController = select("configuration", category);
		answers.add(typing("Database settings"));
		act(categoryController, "action_newConfigurationElement");
		ConfigurationElement element = (ConfigurationElement) named(category.getConfigurationElements(), "Database settings");
		assertNotNull(element);

		Object controller = select("configuration", element);
		edit(() -> element.setAttributes(new Vector<Attribute>(List.of(new Attribute("host", "string", "db.local")))));
		ConfigurationElement stored = factory.getConfigurationElementForId(element.getId());
		stored.invalidate();
		assertEquals("db.local", stored.getAttributes().iterator().next().getStringValue());

		answers.add(pressing("OK"));
		act(controller, "action_duplicateElement");
		assertNotNull(named(category.getConfigurationElements(), "Copy of Database settings"));

		// exported under a name typed without its extension, the file with the extension is replaced only once confirmed
		File kept = new File(System.getProperty("user.home"), "settings.vsoconf");
		Files.writeString(kept.toPath(), "kept");
		answers.add(choosing(new File(System.getProperty("user.home"), "settings")));
		answers.add(pressing("Cancel"));
		act(controller, "action_exportConfigurationElement");
		assertEquals("kept", Files.readString(kept.toPath()));
	}

	/** The new configuration element is selected, so the edition its action starts is on it, not on its category. */
	@Test
	@org.junit.jupiter.api.Order(5)
	void newElementOpensInEdition() throws Exception {
		ConfigurationElementCategory category = (ConfigurationElementCategory) rootCategory("configuration",
				"action_addConfigurationElementCategory", "New elements", root.getRootConfigurationElementCategorys());
		answers.add(typing("In edition"));
		act(select("configuration", category), "action_newConfigurationElement");
		try {
			assertTrue(frame.isEditing());
			assertEquals("In edition", ((DunesObject) pane.getSelection().getObject()).getName());
		} finally {
			answers.add(pressing("Close anyway"));
			run(() -> {
				try {
					call(frame, "cancelEdition");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		}
	}

	/** New workflow, export to a file, import it back, duplicate, validate, version history, lock. */
	@Test
	@org.junit.jupiter.api.Order(12)
	void workflows() throws Exception {
		Workflow created = newWorkflow("Exported workflow");
		assertNotNull(created);
		assertNotNull(factory.getWorkflowForId(created.getId()));

		Controller_Workflow controller = select("workflow", created);
		File file = new File(System.getProperty("user.home"), "exported.workflow");
		answers.add(choosing(file));
		run(() -> controller.action_exportWorkflow.actionPerformed(null));
		assertTrue(file.length() > 0);
		// the same name typed without its extension asks before the exported file is replaced
		file.setLastModified(0);
		answers.add(choosing(new File(System.getProperty("user.home"), "exported")));
		answers.add(pressing("Cancel"));
		run(() -> controller.action_exportWorkflow.actionPerformed(null));
		assertEquals(0, file.lastModified());

		answers.add(pressing("OK"));
		run(() -> controller.action_duplicateWorkflow.actionPerformed(null));
		assertNotNull(workflowNamed(category, "Copy of Exported workflow"));

		Controller_WorkflowCategory categoryController = select("workflow", category);
		answers.add(d -> {
			JFileChooser chooser = find(d, JFileChooser.class);
			chooser.setSelectedFiles(new File[] { file });
			chooser.approveSelection();
		});
		answers.add(pressing("Import")); // the server holds the same version: the import is confirmed
		run(categoryController::importWorkflow);
		assertEquals(created.getId(), ((Workflow) pane.getSelection().getObject()).getId());

		List<String> shown = new ArrayList<String>();
		select("workflow", created);
		answers.add(reading(d -> find(d, JProgressBar.class).getValue() == 100, d -> texts(d), shown));
		run(() -> controller.action_validateWorkflow.actionPerformed(null));
		assertTrue(shown.get(0).contains("Connect 'Start' with an item"), shown.toString()); // the new workflow has no item yet
		// editing a workflow asks the server for "updateWorkflowOnly", which the licence refuses here
		run(frame::startEdition);
		assertFalse(frame.isEditing());
		answers.add(reading(d -> true, d -> String.valueOf(find(d, VersionHistoryListPanel.class).getElements().size()), shown));
		run(controller::showVersionHistory);
		assertEquals("0", shown.get(1)); // the history the server holds for a new workflow: no version yet

		run(() -> controller.action_lock.actionPerformed(null));
		assertTrue(factory.getWorkflowForId(created.getId()).isLocked());
	}
}
