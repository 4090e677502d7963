/*
 * Message-only Error, so the catch (Exception) wrappers in the script classes let it pass through.
 */
package ch.dunes.scripting.common;

public class ScriptInterruptedException extends Error {
  public ScriptInterruptedException(String msg) {
    super(msg);
  }
}
