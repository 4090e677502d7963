/*
 * Adds a trigger name and Properties to PolicyEvent; the implicit super constructor stamps when
 * and leaves the event unconsumed.
 */
package ch.dunes.scripting.event;

import java.util.Properties;

/**
 * Java representation of a named trigger event with its properties.
 */
public class PolicyEventTrigger extends PolicyEvent {

  public String triggerName;
  public Properties properties;

  public PolicyEventTrigger(String name, Properties props) {
    triggerName = name;
    properties = props;
  }
}
