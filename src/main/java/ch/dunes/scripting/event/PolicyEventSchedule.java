/*
 * A scheduled policy run: the times of the last and the next execution, in milliseconds.
 */
package ch.dunes.scripting.event;

/**
 * Java representation of a scheduler policy event.
 */
public class PolicyEventSchedule extends PolicyEvent {

  public long lastExecTime;
  public long nextExecTime;

  public PolicyEventSchedule() {
  }
}
