/*
 * Declares one operation that records a log event from a severity, descriptions and originator
 * details, and returns the resulting LogEvent.
 */
package ch.dunes.model.mbean.log;

import ch.dunes.model.dunes.LogEvent;

public interface ILogEventWriter
{
  /**
   * LogEventWriter returns null here when the insert fails.
   */
  public LogEvent insertLogEvent(int severity,
                                 String shortDescription,
                                 String longDescription,
                                 String originatorUri,
                                 String originatorUserName,
                                 String originatorId);
}
