package ch.dunes.model.debugger;

import java.util.List;

/**
 * The debugger of one running script, registered in the Debugger MBean under its debug location,
 * through which step commands, evaluations and variable lookups reach the script thread.
 */
public interface IScriptingDebugger {

	public void suspend();

	public void resume();

	public void nextLine();

	public void nextElement();

	public void stepInto();

	public void stepReturn();

	public List<ScriptSlotEntry> getScriptSlotEntries(String debugLocationId, String rootScriptSlotEntryId);

	public String evalScript(String script);
}
