/*
 * Tests the Debugger MBean's bookkeeping of breakpoints and debug locations. Breakpoints are keyed
 * by object, element and line. Locations are keyed by workflow token, and each location carries
 * its attached scripting debugger. Step commands are forwarded through a location id to that
 * debugger, and removing the location also removes the debugger.
 */
package ch.dunes.scripting.debugger.mbean;

import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.BreakpointHelper;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.IScriptingDebugger;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.util.DunesServerException;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DebuggerTest {

	private Debugger debugger;

	/**
	 * Each test gets a new Debugger, created and started, so breakpoints and locations never carry
	 * over between tests.
	 */
	@BeforeEach
	void start() throws Exception {
		debugger = new Debugger();
		debugger.create();
		debugger.start();
	}

	@Test
	void theSameLineGivesOneBreakpointAndReenablesIt() throws Exception {
		Breakpoint first = debugger.addBreakpoint("wf", "Workflow", "item0", 4);
		debugger.disableBreakpoint(first.getId());
		Breakpoint again = debugger.addBreakpoint("wf", "Workflow", "item0", 4);
		// Adding a breakpoint for the same object, element and line returns the existing instance
		// and makes it active again.
		assertSame(first, again);
		assertTrue(again.isActive());

		// an action's breakpoints have no element name
		Breakpoint action = debugger.addBreakpoint("act", "ScriptModule", null, 2);
		assertSame(action, debugger.addBreakpoint("act", "ScriptModule", null, 2));
		assertNotSame(action, debugger.addBreakpoint("act", "ScriptModule", null, 3));
		assertEquals(3, debugger.retrieveAllBreakpoints().size());
	}

	@Test
	void breakpointsWithoutElementMatchEveryElementOfTheirObject() throws Exception {
		debugger.addBreakpoint("wf", "Workflow", "item0", 1);
		debugger.addBreakpoint("wf", "Workflow", "item1", 1);
		debugger.addBreakpoint("wf", "Workflow", null, 7);
		List<Breakpoint> found = debugger.retrieveBreakpoints("wf", "item1");
		assertEquals(2, found.size());
		// An object with no breakpoints gives null, not an empty list.
		assertNull(debugger.retrieveBreakpoints("other", "item1"));

		List<Breakpoint> relevant = BreakpointHelper.getReleventBreakpoints(debugger.retrieveAllBreakpoints(), "wf", "item0");
		assertEquals(1, relevant.size());
		assertEquals(1, relevant.get(0).getLineNumber());
	}

	@Test
	void oneLocationPerTokenAndItsDebuggerGoesWithIt() throws Exception {
		DebugLocation loc = debugger.addDebugLocation("t1", "wf", "Workflow", "item0", -1);
		debugger.addDebugLocation("t2", "wf", "Workflow", "item0", -1);
		// A token may have only one location; a second one for t1 throws.
		assertThrows(DunesServerException.class, () -> debugger.addDebugLocation("t1", "wf", "Workflow", "item1", -1));
		assertSame(loc, debugger.retrieveDebugLocation("t1"));

		final int[] steps = { 0 };
		// The scripting debugger is attached by location id; its nextLine counts calls so that the
		// forwarding can be checked.
		debugger.addScriptingDebugger(loc.getId(), new IScriptingDebugger() {
			public void suspend() {}
			public void resume() {}
			public void nextLine() { steps[0]++; }
			public void nextElement() {}
			public void stepInto() {}
			public void stepReturn() {}
			public List<ScriptSlotEntry> getScriptSlotEntries(String id, String root) { return null; }
			public String evalScript(String script) { return null; }
		});
		debugger.goNextLine(loc.getId());
		assertEquals(1, steps[0]);

		debugger.removeDebugLocation(loc.getId());
		assertNull(debugger.retrieveDebugLocation("t1"));
		assertNull(debugger.retrieveScriptingDebugger(loc.getId()));
		// Once the location is gone, a step command on its id throws instead of being ignored.
		assertThrows(DunesServerException.class, () -> debugger.goNextLine(loc.getId()));
		// Only t2's location is left.
		assertEquals(1, debugger.retrieveAllDebugLocations().size());
	}
}
