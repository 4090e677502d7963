package ch.dunes.scripting.server.script;

import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.scripting.debugger.mbean.Debugger;
import ch.dunes.scripting.debugger.mbean.DebuggerMBean;
import ch.dunes.scripting.jsmodel.Definitions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Debugs a workflow element's script the way the workflow runner does in debug mode: the
 * Debugger MBean holds the breakpoints and locations, the ScriptingDebugger stops the script.
 */
class ScriptingDebuggerTest {

	/**
	 * Shared by the whole class and released in stop.
	 */
	private static MBeanServer server;

	private static Debugger debugger;

	@BeforeAll
	static void startDebuggerService() throws Exception {
		server = MBeanServerFactory.createMBeanServer();
		debugger = new Debugger();
		debugger.create();
		debugger.start();
		// The one Debugger instance is registered under DebuggerMBean.OBJECT_NAME, and the test
		// reads locations and breakpoints from that same instance.
		server.registerMBean(debugger, DebuggerMBean.OBJECT_NAME);
	}

	@AfterAll
	static void stop() {
		MBeanServerFactory.releaseMBeanServer(server);
	}

	/**
	 * Polls up to 200 times at 25 ms, about five seconds, for the token's location at the given
	 * line with goNextLine cleared, which marks the script as paused there. fail throws, so the
	 * null return is never reached.
	 */
	private DebugLocation waitForLine(String tokenId, int line) throws Exception {
		for (int i = 0; i < 200; i++) {
			DebugLocation loc = debugger.retrieveDebugLocation(tokenId);
			if (loc != null && loc.getLineNumber() == line && !loc.getGoNextLine()) {
				return loc;
			}
			Thread.sleep(25);
		}
		fail("script did not stop at line " + line);
		return null;
	}

	@Test
	void aBreakpointStopsTheRunAtItsLineAndAStepGoesOn() throws Exception {
		final String tokenId = "token-1";
		Breakpoint bp = debugger.addBreakpoint("wf-1", "Workflow", "item1", 2);
		debugger.addBreakpoint("wf-1", "Workflow", "item1", 2);
		// The second add of the same line was merged into the first.
		assertEquals(1, debugger.retrieveBreakpoints("wf-1", "item1").size());

		final Object[] result = new Object[1];
		Thread scriptThread = new Thread(new Runnable() {
			public void run() {
				Context cx = Context.enter();
				try {
					// The root scope holds a workflow token for tokenId, and currentWorkflow is
					// set to wf-1 on it.
					MainScriptingObject root = new MainScriptingObject(null, "root", MainScriptingObject.MODE_WORKFLOW);
					root.setExternalProperty("workflow", new WorkflowToken(tokenId));
					Scriptable token = (Scriptable) ScriptableObject.getProperty(root, "workflow");
					token.put("currentWorkflow", token, Definitions.newScriptableObject(root, new Workflow("wf-1")));

					// The local scope has root as its parent and names the same object type, id
					// and element as the breakpoint, Workflow wf-1 item1.
					MainScriptingObject local = new MainScriptingObject(null, tokenId, MainScriptingObject.MODE_WORKFLOW, root);
					local.setDunesObjectType("Workflow");
					local.setDunesObjectId("wf-1");
					local.setElementName("item1");
					local.setWorkflowTokenId(tokenId);
					// The token id is passed as the debugger's context data.
					cx.setDebugger(new ScriptingDebugger(), tokenId);
					local.executeScript("var a = 1;\nvar b = a + 1;\nvar c = a + b;\nc * 10;", "wf-1/item1");
					// After the run, c is read from the local scope; any Throwable is stored
					// instead, so the assertion message shows it.
					result[0] = ScriptableObject.getProperty(local, "c");
				} catch (Throwable t) {
					result[0] = t;
				} finally {
					Context.exit();
				}
			}
		});
		scriptThread.start();

		DebugLocation location = waitForLine(tokenId, 2);
		assertEquals("item1", location.getElementName());
		assertEquals(2, Double.parseDouble(debugger.evalScript(location.getId(), "b")));
		Map<String, String> variables = new HashMap<String, String>();
		for (ScriptSlotEntry entry : debugger.getScriptSlotEntries(location.getId(), null)) {
			variables.put(entry.getKey(), entry.getDisplayValue());
		}
		// All three vars are listed, c still Undefined; result[0] is still null because the script
		// thread is paused.
		assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), variables.keySet());
		assertEquals("Undefined", variables.get("c"));
		assertNull(result[0]);

		debugger.goNextLine(location.getId());
		waitForLine(tokenId, 3);
		assertEquals(2, Double.parseDouble(debugger.evalScript(location.getId(), "b")));

		debugger.resume(location.getId());
		scriptThread.join(5000);
		assertFalse(scriptThread.isAlive());
		// With a = 1 and b = 2, c = a + b = 3.
		assertEquals(3, ((Number) result[0]).intValue(), String.valueOf(result[0]));
		// Hitting the breakpoint does not deactivate it.
		assertTrue(bp.isActive());
	}
}
