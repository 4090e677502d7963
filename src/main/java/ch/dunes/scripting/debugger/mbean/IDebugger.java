/*
 * Lists the operations of the debugging service: breakpoint management, one debug location per
 * workflow token, scripting debuggers registered per debug location, stepping and evaluation
 * routed to those debuggers, and a string debug mode setting.
 */
package ch.dunes.scripting.debugger.mbean;

import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.IScriptingDebugger;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.util.DunesServerException;

import java.util.List;

public interface IDebugger {

   public List<Breakpoint> retrieveAllBreakpoints() throws DunesServerException;

   /**
    * In Debugger, a breakpoint with a null element name matches every element, and the result is
    * null when the object has no breakpoints.
    */
   public List<Breakpoint> retrieveBreakpoints(String dunesObjectId, String elementName) throws DunesServerException;

   /**
    * In Debugger, adding a duplicate (same object, element and line) returns the existing
    * breakpoint enabled instead of storing a second one.
    */
   public Breakpoint addBreakpoint(String dunesObjectId, String dunesObjectType,
           String elementName, int lineNumber) throws DunesServerException;

   public void removeBreakpoint(String breakpointId) throws DunesServerException;

   public void removeAllBreakpoints() throws DunesServerException;

   public void enableBreakpoint(String breakpointId) throws DunesServerException;

   public void disableBreakpoint(String breakpointId) throws DunesServerException;

   public List<DebugLocation> retrieveAllDebugLocations() throws DunesServerException;

   public DebugLocation retrieveDebugLocation(String workflowTokenId) throws DunesServerException;

   /**
    * In Debugger, a second location for the same workflow token is rejected with
    * DunesServerException.
    */
   public DebugLocation addDebugLocation(String workflowTokenId, String dunesObjectId, String dunesObjectType,
           String elementName, int lineNumber) throws DunesServerException;

   /**
    * Takes the location's generated id, not the workflow token id used by retrieveDebugLocation.
    */
   public void removeDebugLocation(String debugLocationId) throws DunesServerException;

   public void removeAllDebugLocations() throws DunesServerException;

   /**
    * Debuggers are keyed by the generated id of a debug location.
    */
   public IScriptingDebugger retrieveScriptingDebugger(String debugLocationId) throws DunesServerException;

   public void addScriptingDebugger(String debugLocationId, IScriptingDebugger scriptingDebugger) throws DunesServerException;

   public void removeScriptingDebugger(String debugLocationId) throws DunesServerException;

   /**
    * In Debugger, this and the step, resume, suspend and eval methods below throw
    * DunesServerException when no scripting debugger is registered for the location.
    */
   public void goNextLine(String debugLocationId) throws DunesServerException;

   public void goNextElement(String debugLocationId) throws DunesServerException;

   public void resume(String debugLocationId) throws DunesServerException;

   public void suspend(String debugLocationId) throws DunesServerException;

   public void stepInto(String debugLocationId) throws DunesServerException;

   public void stepReturn(String debugLocationId) throws DunesServerException;

   public String evalScript(String debugLocationId, String script) throws DunesServerException;

   public List<ScriptSlotEntry> getScriptSlotEntries(String debugLocationId, String rootScriptSlotEntryId) throws DunesServerException;

   public String getDebugMode();

   public void setDebugMode(String value);
}
