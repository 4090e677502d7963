/*
 * Starts a server once through a test harness, opens remote workflow and log factory sessions over
 * JNDI, and stores one workflow category that every test workflow is filed under. Each test builds
 * a workflow in memory with the builders at the bottom (newWorkflow, task, setter, end), saves it
 * with store, and starts it through the factory. waitWhile then polls the token until it leaves
 * its transient states. Results are read back by reloading the token content (value, exception) or
 * by querying the log factory (logs). startServer must run first, since newWorkflow, store, run
 * and every polling helper use the static fields it fills.
 */
package ch.dunes.workflow.engine.mbean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.dunes.model.Attribute;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.ejb.client.sessions.LogFactory;
import ch.dunes.model.ejb.client.sessions.LogFactoryHome;
import ch.dunes.model.ejb.client.sessions.VSOFactory;
import ch.dunes.model.ejb.client.sessions.VSOFactoryHome;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.ConditionElement;
import ch.dunes.model.workflow.IdStack;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowItemCustomCondition;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowItemWaitingTimer;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.TimeHelper;
import ch.dunes.util.UserToken;
import host.ServerHarness;

/**
 * Workflows stored and run through the factory on the workflow engine, as a client
 * runs them, with the branches of the engine's runners and the signals (user interaction, timer)
 * that wake a waiting workflow.
 */
class WorkflowEngineTest {

	/**
	 * Used both to open the factory session and as the user every workflow is executed as.
	 */
	private static final UserToken ADMIN = new UserToken("vcoadmin", "vcoadmin");
	/**
	 * Static and set once in startServer, so every test shares the same remote sessions and
	 * category.
	 */
	private static VSOFactory factory;
	private static LogFactory logFactory;
	private static WorkflowCategory category;

	@BeforeAll
	static void startServer() throws Exception {
		Path home = ServerHarness.serverHome();
		ServerHarness.start();
		InitialContext ctx = new InitialContext(ServerHarness.clientProperties());
		// narrow turns the looked-up remote reference into the home interface; a plain cast is not
		// enough for an RMI-IIOP stub.
		VSOFactoryHome factoryHome = (VSOFactoryHome) PortableRemoteObject.narrow(ctx.lookup(VSOFactoryHome.JNDI_NAME), VSOFactoryHome.class);
		factory = factoryHome.create(ADMIN, false);
		LogFactoryHome logHome = (LogFactoryHome) PortableRemoteObject.narrow(ctx.lookup(LogFactoryHome.JNDI_NAME), LogFactoryHome.class);
		logFactory = logHome.create();
		WorkflowCategory root = new WorkflowCategory(null, null);
		root.setName("engine tests");
		// The category the factory returns from the insert is kept, and newWorkflow files each
		// workflow under it.
		category = factory.insertWorkflowCategory(root);
	}

	/** A workflow runs to its end; its outputs and its logs are read back as the client reads them. */
	@Test
	void workflowRunsToItsEndWithOutputsAndLogs() throws Exception {
		// Root item is item1, the task; item0 is the end item that every out name below points to.
		Workflow wf = newWorkflow("Double", "item1");
		wf.setParameters(params(new ScriptModuleParameter(0, "a", "number")));
		wf.setOutParameters(params(new ScriptModuleParameter(0, "result", "number")));
		WorkflowItemTask task = task("item1", "result = a * 2; Server.log('doubled ' + a, 'from item1');", "item0");
		task.addInBinding(new BindingElement("a", "a", "number"));
		task.addOutBinding(new BindingElement("result", "result", "number"));
		wf.getWorkflowItems().add(task);
		wf.getWorkflowItems().add(end("item0", WorkflowItemEnd.END_MODE_NORMAL));

		// Input 21 is passed as text; the task computes 21 * 2 = 42 and the out binding copies it
		// into result.
		WorkflowToken token = run(store(wf), new WorkflowTokenAttribute("a", "number", "21"));

		assertEquals("completed", token.getGlobalState());
		assertNotNull(token.getEndDate());
		// Parsed as a double so the number matches whether it comes back as "42" or "42.0".
		assertEquals(42.0, Double.parseDouble(value(token, "result")));
		// Compared as a set, so the newest-first order that logs returns does not matter.
		assertEquals(Set.of("Workflow has started", "doubled 21", "Workflow is completed"), new HashSet<>(logs(token)));
	}

	/** A decision takes its out item when its script returns true, its alternative out item otherwise. */
	@Test
	void decisionFollowsTheBranchOfItsResult() throws Exception {
		Workflow wf = newWorkflow("Decide", "item1");
		wf.setParameters(params(new ScriptModuleParameter(0, "a", "number")));
		wf.setOutParameters(params(new ScriptModuleParameter(0, "size", "string")));
		WorkflowItemCustomCondition decision = new WorkflowItemCustomCondition();
		decision.setName("item1");
		decision.setScriptContent("return a > 10;");
		decision.addInBinding(new BindingElement("a", "a", "number"));
		decision.setOutName("item2");
		decision.setAltOutName("item3");
		wf.getWorkflowItems().add(decision);
		wf.getWorkflowItems().add(setter("item2", "size", "'big'", "item0"));
		wf.getWorkflowItems().add(setter("item3", "size", "'small'", "item0"));
		wf.getWorkflowItems().add(end("item0", WorkflowItemEnd.END_MODE_NORMAL));
		// Stored once and run twice; each run gets its own token.
		Workflow stored = store(wf);

		// 21 > 10 returns true, so the run goes to item2 and sets 'big'; 3 goes to the alternative
		// item3 and sets 'small'.
		WorkflowToken big = run(stored, new WorkflowTokenAttribute("a", "number", "21"));
		WorkflowToken small = run(stored, new WorkflowTokenAttribute("a", "number", "3"));

		assertEquals("completed", big.getGlobalState());
		assertEquals("big", value(big, "size"));
		assertEquals("completed", small.getGlobalState());
		assertEquals("small", value(small, "size"));
	}

	/** A decision built from a string "match" condition takes its alternative out item when the value does not match. */
	@Test
	void matchConditionFollowsTheBranchOfTheMatch() throws Exception {
		Workflow wf = newWorkflow("Match", "item1");
		wf.setParameters(params(new ScriptModuleParameter(0, "name", "string")));
		wf.setOutParameters(params(new ScriptModuleParameter(0, "kind", "string")));
		ConditionElement match = new ConditionElement();
		match.setVariable("name");
		match.setType("string");
		match.setComparator("2");
		// With the pattern "^vm", "vm-01" takes item2 and "host-01" takes the alternative item3.
		match.setComparison("^vm");
		WorkflowItemGenericCondition decision = new WorkflowItemGenericCondition();
		decision.setName("item1");
		decision.addCondition(match);
		// Called after the condition is added, so the generated script covers it.
		decision.generateScript();
		decision.setOutName("item2");
		decision.setAltOutName("item3");
		wf.getWorkflowItems().add(decision);
		wf.getWorkflowItems().add(setter("item2", "kind", "'vm'", "item0"));
		wf.getWorkflowItems().add(setter("item3", "kind", "'other'", "item0"));
		wf.getWorkflowItems().add(end("item0", WorkflowItemEnd.END_MODE_NORMAL));
		Workflow stored = store(wf);

		assertEquals("vm", value(run(stored, new WorkflowTokenAttribute("name", "string", "vm-01")), "kind"));
		assertEquals("other", value(run(stored, new WorkflowTokenAttribute("name", "string", "host-01")), "kind"));
	}

	/**
	 * A script error goes to the item's catch item with the message in its exception binding; without
	 * a catch item the token fails with the message; an end item in exception mode fails the token
	 * with the value of its exception binding.
	 */
	@Test
	void scriptErrorsAreCaughtOrFailTheToken() throws Exception {
		Workflow caught = newWorkflow("Caught", "item1");
		// err starts without a value; the exception binding fills it with the thrown message
		// before the catch item runs.
		caught.setAttributes(attributes(new Attribute("err", "string", null)));
		caught.setOutParameters(params(new ScriptModuleParameter(0, "message", "string")));
		WorkflowItemTask thrower = task("item1", "throw 'disk full';", "item0");
		// A throw in item1 jumps to item2 instead of the out name item0.
		thrower.setCatchName("item2");
		thrower.setExceptionBindingName("err");
		caught.getWorkflowItems().add(thrower);
		WorkflowItemTask handler = setter("item2", "message", "'handled: ' + err", "item0");
		handler.addInBinding(new BindingElement("err", "err", "string"));
		caught.getWorkflowItems().add(handler);
		caught.getWorkflowItems().add(end("item0", WorkflowItemEnd.END_MODE_NORMAL));

		WorkflowToken handled = run(store(caught));
		assertEquals("completed", handled.getGlobalState());
		// startsWith, not equals, so any text the engine adds after the thrown message is
		// accepted; the message is passed as the failure text.
		assertTrue(value(handled, "message").startsWith("handled: disk full"), value(handled, "message"));

		Workflow uncaught = newWorkflow("Uncaught", "item1");
		// Same throwing script, but with no catch name the error ends the whole token.
		uncaught.getWorkflowItems().add(task("item1", "throw 'disk full';", "item0"));
		uncaught.getWorkflowItems().add(end("item0", WorkflowItemEnd.END_MODE_NORMAL));
		WorkflowToken failed = run(store(uncaught));
		assertEquals("failed", failed.getGlobalState());
		assertTrue(exception(failed).contains("disk full"), exception(failed));
		assertTrue(logs(failed).contains("Workflow has failed"), logs(failed).toString());

		// The root item is the end item itself, so the run goes straight to the exception end.
		Workflow thrown = newWorkflow("Thrown", "item0");
		thrown.setAttributes(attributes(new Attribute("reason", "string", "no space left")));
		WorkflowItemEnd throwing = end("item0", WorkflowItemEnd.END_MODE_EXCEPTION);
		// The end item fails the token with the value of reason, "no space left", as its
		// exception.
		throwing.setExceptionBindingName("reason");
		thrown.getWorkflowItems().add(throwing);
		WorkflowToken ended = run(store(thrown));
		assertEquals("failed", ended.getGlobalState());
		assertEquals("no space left", exception(ended));
	}

	/** A link item runs the linked workflow in the same token, its inputs and outputs bound to the caller's. */
	@Test
	void subWorkflowRunsWithBoundInputsAndOutputs() throws Exception {
		Workflow child = newWorkflow("Child", "item1");
		child.setParameters(params(new ScriptModuleParameter(0, "x", "number")));
		child.setOutParameters(params(new ScriptModuleParameter(0, "y", "number")));
		WorkflowItemTask square = task("item1", "y = x * x;", "item0");
		square.addInBinding(new BindingElement("x", "x", "number"));
		square.addOutBinding(new BindingElement("y", "y", "number"));
		child.getWorkflowItems().add(square);
		child.getWorkflowItems().add(end("item0", WorkflowItemEnd.END_MODE_NORMAL));
		Workflow storedChild = store(child);

		Workflow parent = newWorkflow("Parent", "item1");
		parent.setParameters(params(new ScriptModuleParameter(0, "a", "number")));
		parent.setOutParameters(params(new ScriptModuleParameter(0, "result", "number")));
		WorkflowItemLink link = new WorkflowItemLink();
		link.setName("item1");
		// The child must be stored first, since the link refers to it by its stored id.
		link.setLinkedWorkflowId(storedChild.getId());
		// Input a = 7 goes into the child's x; the child computes y = 7 * 7 = 49, and the out
		// binding copies y back into result.
		link.addInBinding(new BindingElement("x", "a", "number"));
		link.addOutBinding(new BindingElement("y", "result", "number"));
		link.setOutName("item0");
		parent.getWorkflowItems().add(link);
		parent.getWorkflowItems().add(end("item0", WorkflowItemEnd.END_MODE_NORMAL));

		WorkflowToken token = run(store(parent), new WorkflowTokenAttribute("a", "number", "7"));

		assertEquals("completed", token.getGlobalState());
		assertEquals(49.0, Double.parseDouble(value(token, "result")));
	}

	/** A workflow waits for a user interaction; answered through the factory, it resumes to its end. */
	@Test
	void userInteractionAnsweredResumesTheWorkflow() throws Exception {
		Workflow wf = newWorkflow("Ask", "item1");
		wf.setOutParameters(params(new ScriptModuleParameter(0, "reply", "string")));
		WorkflowItemInput input = new WorkflowItemInput();
		input.setName("item1");
		// The value the user gives for answer is copied into the workflow's reply.
		input.addOutBinding(new BindingElement("answer", "reply", "string"));
		input.setOutName("item2");
		wf.getWorkflowItems().add(input);
		WorkflowItemTask shout = setter("item2", "reply", "reply.toUpperCase()", "item0");
		shout.addInBinding(new BindingElement("reply", "reply", "string"));
		wf.getWorkflowItems().add(shout);
		wf.getWorkflowItems().add(end("item0", WorkflowItemEnd.END_MODE_NORMAL));

		// Polling only while running, so the loop stops once the token reaches the input item and
		// waits.
		WorkflowToken waiting = waitWhile(factory.executeWorkflow(store(wf), new Vector<>(), ADMIN), "running");
		assertEquals("waiting", waiting.getGlobalState());
		// The pending question is found by the waiting token's id.
		WorkflowInput question = factory.getWorkflowInputForWorkflowTokenId(waiting.getId());
		// The answer attribute is named answer to match the first name of the input item's out
		// binding.
		factory.answerWorkflowInput(question.getId(), new Vector<>(List.of(new WorkflowTokenAttribute("answer", "string", "yes"))));

		// the answer resumes the run in the engine's own thread: running, then completed
		WorkflowToken token = waitWhile(waiting, "waiting", "running");
		// "yes" goes through item2, which turns it into "YES".
		assertEquals("completed", token.getGlobalState());
		assertEquals("YES", value(token, "reply"));
	}

	/**
	 * A workflow waits on a timer until its date, then the signal scheduler wakes it and it
	 * ends; a date already past wakes it at once on the timer's error path, to its catch item.
	 */
	@Test
	void timerWakesTheWaitingWorkflow() throws Exception {
		Workflow wf = newWorkflow("Sleep", "item1");
		wf.setParameters(params(new ScriptModuleParameter(0, "when", "Date")));
		wf.setAttributes(attributes(new Attribute("err", "string", null)));
		wf.setOutParameters(params(new ScriptModuleParameter(0, "message", "string")));
		WorkflowItemWaitingTimer timer = new WorkflowItemWaitingTimer();
		timer.setName("item1");
		// The timer reads its wake-up date from the binding with this fixed name, here fed from
		// the when parameter.
		timer.addInBinding(new BindingElement(WorkflowItemWaitingTimer.TIMER_DATE_BINDING_NAME, "when", "Date"));
		timer.setOutName("item0");
		timer.setCatchName("item2");
		timer.setExceptionBindingName("err");
		wf.getWorkflowItems().add(timer);
		WorkflowItemTask late = setter("item2", "message", "'late: ' + err", "item0");
		late.addInBinding(new BindingElement("err", "err", "string"));
		wf.getWorkflowItems().add(late);
		wf.getWorkflowItems().add(end("item0", WorkflowItemEnd.END_MODE_NORMAL));
		Workflow stored = store(wf);

		// Two seconds ahead, long enough for the token to be seen waiting on the signal first.
		long due = System.currentTimeMillis() + 2000;
		WorkflowToken waiting = waitWhile(factory.executeWorkflow(stored, new Vector<>(List.of(date("when", due))), ADMIN), "running");
		// A timer wait shows as waiting-signal, not the waiting state of a user interaction.
		assertEquals("waiting-signal", waiting.getGlobalState());
		WorkflowToken token = waitWhile(waiting, "waiting-signal", "running");
		assertEquals("completed", token.getGlobalState());
		// The end date may be up to one second before the due time, which leaves room for clock
		// and date granularity.
		assertTrue(token.getEndDate().getTime() >= due - 1000, token.getEndDate() + " before " + new Date(due));
		// The catch item does not run on the normal path, so message is read back as the empty
		// string.
		assertEquals("", value(token, "message"));

		// A date one minute in the past; run already waits while running, and this call also waits
		// through waiting-signal and the resumed run.
		WorkflowToken overdue = waitWhile(run(stored, date("when", System.currentTimeMillis() - 60000)), "waiting-signal", "running");
		assertEquals("completed", overdue.getGlobalState());
		// The timer's error path puts "Timeout on signal" into err, and item2 prefixes it with
		// 'late: '.
		assertEquals("late: Timeout on signal", value(overdue, "message"));
	}

	/**
	 * Actions in debug mode: a workflow calling an action stops at a breakpoint in the action, a step
	 * goes back to the workflow's next line, and resume runs it to its end (script lines count from 0).
	 */
	@Test
	void debugModeStopsInTheActionAWorkflowCalls() throws Exception {
		ScriptModuleCategory module = new ScriptModuleCategory(null, null);
		module.setName("engine.debug");
		module = factory.insertScriptModuleCategory(module);
		ScriptModule action = new ScriptModule(null, null);
		action.setName("twice");
		action.setResultType("number");
		action.setScriptModuleCategory(module);
		action.setParameters(params(new ScriptModuleParameter(0, "x", "number")));
		ScriptModuleContent content = new ScriptModuleContent(null, null);
		content.setScript("var y = x * 2;\nreturn y;");
		String actionId = factory.insertNewScriptModule(action, content, null).getId();

		Workflow wf = newWorkflow("Debugged", "item1");
		wf.setParameters(params(new ScriptModuleParameter(0, "a", "number")));
		wf.setOutParameters(params(new ScriptModuleParameter(0, "result", "number")));
		WorkflowItemTask task = task("item1", "var r = System.getModule('engine.debug').twice(a);\nresult = r;", "item0");
		task.addInBinding(new BindingElement("a", "a", "number"));
		task.addOutBinding(new BindingElement("result", "result", "number"));
		wf.getWorkflowItems().add(task);
		wf.getWorkflowItems().add(end("item0", WorkflowItemEnd.END_MODE_NORMAL));
		Workflow stored = store(wf);

		// Debug mode and breakpoints are switched off in finally, so a failed assertion cannot
		// leave later tests running under the debugger.
		factory.setDebugMode(true);
		try {
			factory.addBreakpoint(actionId, "ScriptModule", null, 1);
			WorkflowToken token = factory.executeWorkflow(stored, new Vector<>(List.of(new WorkflowTokenAttribute("a", "number", "21"))), ADMIN);
			DebugLocation inAction = stopAt(token, actionId, 1);
			// At the breakpoint x is 21, so y evaluates to 42 in the stopped action's scope.
			assertEquals(42.0, Double.parseDouble(factory.evalScript(inAction.getId(), "y")));
			factory.goNextLine(inAction.getId());
			// After the step, the stop is in the workflow's own script, which is looked up by the
			// stored workflow's id.
			DebugLocation back = stopAt(token, stored.getId(), 1);
			assertEquals(42.0, Double.parseDouble(factory.evalScript(back.getId(), "r")));
			factory.resume(inAction.getId());
			// Resumed, the token may still be seen running or suspended before it completes.
			WorkflowToken done = waitWhile(token, "running", "suspended");
			assertEquals("completed", done.getGlobalState());
			assertEquals(42.0, Double.parseDouble(value(done, "result")));
		} finally {
			factory.setDebugMode(false);
			factory.removeAllBreakpoints();
		}
	}

	/** Polls the token's debug location, as the client's debugger does, until the script waits at the object's line. */
	private static DebugLocation stopAt(WorkflowToken token, String objectId, int line) throws Exception {
		// 200 polls of 50 ms each give up after about ten seconds.
		for (int i = 0; i < 200; i++) {
			DebugLocation at = factory.getDebugLocation(token.getId());
			// Locations whose go-next-line flag is still set are skipped, so after goNextLine the
			// poll waits for the new stop rather than the old one.
			if (at != null && objectId.equals(at.getDunesObjectId()) && at.getLineNumber() == line && !at.getGoNextLine())
				return at;
			Thread.sleep(50);
		}
		// The message includes the token's current state, so a timeout shows where the run went.
		throw new AssertionError("no stop at line " + line + " of " + objectId + ", token " + factory.getWorkflowTokenForId(token.getId()).getGlobalState());
	}

	private static WorkflowTokenAttribute date(String name, long time) {
		// Dates travel as text, formatted by TimeHelper, like the other token attributes.
		return new WorkflowTokenAttribute(name, "Date", TimeHelper.stringFromDate(new Date(time)));
	}

	private static Workflow newWorkflow(String name, String rootItem) {
		Workflow wf = new Workflow(null, null);
		// Content is initialised before the items are added; store serialises it again with
		// saveWorkflowContent.
		wf.initWorkflowContent();
		wf.setWorkflowCategory(category);
		wf.setName(name);
		wf.setVersion("0.0.0");
		// Each test workflow gets the same fixed version and object name; only name and items
		// differ.
		wf.setObjectName("workflow:name=generic");
		wf.setRootItemName(rootItem);
		return wf;
	}

	/** Stores the workflow as the client's editor saves a new one. */
	private static Workflow store(Workflow wf) throws Exception {
		// The content is serialised first because insertNewWorkflow takes it as a separate
		// argument from the workflow.
		wf.saveWorkflowContent();
		// The returned workflow, not the argument, is what callers run or link to.
		return factory.insertNewWorkflow(wf, wf.getWorkflowContent(), null);
	}

	private static WorkflowToken run(Workflow wf, WorkflowTokenAttribute... inputs) throws Exception {
		// Returns the first state after running, which may be completed, failed or a waiting
		// state; callers assert which one.
		return waitWhile(factory.executeWorkflow(wf, new Vector<>(List.of(inputs)), ADMIN), "running");
	}

	private static WorkflowItemTask task(String name, String script, String out) {
		WorkflowItemTask task = new WorkflowItemTask();
		task.setName(name);
		task.setScriptContent(script);
		task.setOutName(out);
		return task;
	}

	/** A task that sets one output to a script expression. */
	private static WorkflowItemTask setter(String name, String variable, String expression, String out) {
		// For example setter("item2", "size", "'big'", "item0") builds the script size = 'big';
		// going on to item0.
		WorkflowItemTask task = task(name, variable + " = " + expression + ";", out);
		// The out binding is always typed string, whatever the value's type.
		task.addOutBinding(new BindingElement(variable, variable, "string"));
		return task;
	}

	private static WorkflowItemEnd end(String name, int mode) {
		WorkflowItemEnd end = new WorkflowItemEnd();
		end.setName(name);
		end.setEndMode(mode);
		return end;
	}

	private static Vector<Attribute> attributes(Attribute... as) {
		// List.of rejects null elements, so every attribute passed in must exist, though its value
		// may be null.
		return new Vector<>(List.of(as));
	}

	private static Vector<ScriptModuleParameter> params(ScriptModuleParameter... ps) {
		return new Vector<>(List.of(ps));
	}

	/** Polls the token, as the client's token list does, until it leaves the given states. */
	private static WorkflowToken waitWhile(WorkflowToken token, String... states) throws Exception {
		// A 20 second deadline; on timeout the last fetched token is returned still in a waited
		// state, so the caller's assertion fails with that state.
		long until = System.currentTimeMillis() + 20000;
		WorkflowToken current = token;
		// The first check uses the token as passed, so a token already outside the states is
		// returned without a server call.
		while (List.of(states).contains(current.getGlobalState()) && System.currentTimeMillis() < until) {
			Thread.sleep(100);
			// Always refetched by the original token's id; the returned object replaces the
			// previous one.
			current = factory.getWorkflowTokenForId(token.getId());
		}
		return current;
	}

	/** The token's log events, newest first, as the client's token log view queries them. */
	private static List<String> logs(WorkflowToken token) throws Exception {
		LogQuery query = new LogQuery();
		query.setSeverityThreshold(-1);
		// The originator is the first id on the token's execution stack.
		query.setOriginatorId(new IdStack(token.getWfExecutionStack()).getFirstStackId());
		query.setTargetUri(URIGenerator.toUri(token));
		LogQueryResult logs = logFactory.fetchLogEvents(query);
		List<String> messages = new ArrayList<>();
		for (Object event : logs.getElements())
			messages.add(((LogEvent) event).getShortDescription());
		return messages;
	}

	private static String exception(WorkflowToken token) throws Exception {
		// Reloads the content into the passed token itself, since a token from polling carries
		// only its state.
		token.setWorkflowTokenContent(factory.getWorkflowTokenContent(token));
		return token.getException();
	}

	private static String value(WorkflowToken token, String name) throws Exception {
		token.setWorkflowTokenContent(factory.getWorkflowTokenContent(token));
		// The first attribute with the name wins; null is returned when none matches.
		for (Object att : token.getCurrentAttributeStack())
			if (((WorkflowTokenAttribute) att).getName().equals(name))
				return ((WorkflowTokenAttribute) att).getValue();
		return null;
	}
}
