/*
 * Checked exception carrying only a message text about a script execution failure.
 */
package ch.dunes.workflow.engine.mbean;

public class ScriptExecutionException extends Exception {

	public ScriptExecutionException(String errorMessage) {
		super(errorMessage);
	}
}
