package ch.dunes.scripting.server.script;

/**
 * Receives the messages the ScriptingDebugger writes (variable dumps, errors).
 */
public interface ScriptingDebuggerAdaptor {

	public void writeDebuggerInfo(String message);

	public void writeDebuggerError(String message);
}
