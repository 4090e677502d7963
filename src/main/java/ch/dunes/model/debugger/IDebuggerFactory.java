/*
 * Declares the remote debugger operations in two groups keyed by different ids. Breakpoints are
 * created from an object id, object type, element name and line, and are then addressed by
 * breakpointId. A debug run is started with debugWorkflow and is then addressed by
 * debugLocationId. getDebugLocation maps a workflow token id to its DebugLocation, whose id the
 * step and evaluation calls take. Every method carries a VSOMethodId equal to its name and a
 * VSOAllowedLicense with no arguments.
 */
package ch.dunes.model.debugger;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

/**
 * The debugger operations of the server: breakpoints, the debug locations of running tokens, and
 * the step commands sent to them.
 */
public interface IDebuggerFactory {

	/**
	 * The object id and element name are what BreakpointHelper.getReleventBreakpoints matches on,
	 * and there a null elementName matches only breakpoints whose element name is null.
	 */
	@VSOMethodId("addBreakpoint")
	@VSOAllowedLicense
	public Breakpoint addBreakpoint(String dunesObjectId, String dunesObjectType, String elementName, int lineNumber) throws RemoteException, DunesServerException;

	@VSOMethodId("getAllBreakpoints")
	@VSOAllowedLicense
	public List<Breakpoint> getAllBreakpoints() throws RemoteException, DunesServerException;

	@VSOMethodId("removeBreakpoint")
	@VSOAllowedLicense
	public void removeBreakpoint(String breakpointId) throws RemoteException, DunesServerException;

	@VSOMethodId("removeAllBreakpoints")
	@VSOAllowedLicense
	public void removeAllBreakpoints() throws RemoteException, DunesServerException;

	@VSOMethodId("enableBreakpoint")
	@VSOAllowedLicense
	public void enableBreakpoint(String breakpointId) throws RemoteException, DunesServerException;

	@VSOMethodId("disableBreakpoint")
	@VSOAllowedLicense
	public void disableBreakpoint(String breakpointId) throws RemoteException, DunesServerException;

	@VSOMethodId("getAllDebugLocations")
	@VSOAllowedLicense
	public List<DebugLocation> getAllDebugLocations() throws RemoteException, DunesServerException;

	@VSOMethodId("getDebugLocation")
	@VSOAllowedLicense
	public DebugLocation getDebugLocation(String workflowTokenId) throws RemoteException, DunesServerException;

	/**
	 * Takes the same two ids as IScriptingDebugger.getScriptSlotEntries; rootScriptSlotEntryId is
	 * a ScriptSlotEntry path id.
	 */
	@VSOMethodId("getScriptSlotEntries")
	@VSOAllowedLicense
	public List<ScriptSlotEntry> getScriptSlotEntries(String debugLocationId, String rootScriptSlotEntryId) throws RemoteException, DunesServerException;

	/**
	 * The attributes collection is a raw type, so its element type is not checked at compile time.
	 */
	@VSOMethodId("debugWorkflow")
	@VSOAllowedLicense
	public WorkflowToken debugWorkflow(Workflow workflow, Collection attributes, UserToken userToken) throws RemoteException, DunesServerException;

	@VSOMethodId("goNextLine")
	@VSOAllowedLicense
	public void goNextLine(String debugLocationId) throws RemoteException, DunesServerException;

	@VSOMethodId("goNextElement")
	@VSOAllowedLicense
	public void goNextElement(String debugLocationId) throws RemoteException, DunesServerException;

	@VSOMethodId("resume")
	@VSOAllowedLicense
	public void resume(String debugLocationId) throws RemoteException, DunesServerException;

	@VSOMethodId("suspend")
	@VSOAllowedLicense
	public void suspend(String debugLocationId) throws RemoteException, DunesServerException;

	@VSOMethodId("stepInto")
	@VSOAllowedLicense
	public void stepInto(String debugLocationId) throws RemoteException, DunesServerException;

	@VSOMethodId("stepReturn")
	@VSOAllowedLicense
	public void stepReturn(String debugLocationId) throws RemoteException, DunesServerException;

	/**
	 * Returns the evaluation result as a String; IScriptingDebugger.evalScript has the same shape
	 * but takes no location id.
	 */
	@VSOMethodId("evalScript")
	@VSOAllowedLicense
	public String evalScript(String debugLocationId, String script) throws RemoteException, DunesServerException;
}
