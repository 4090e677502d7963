/*
 * A gauge reading delivered to a policy: the gauge key, the device it was read on and its value.
 */
package ch.dunes.scripting.event;

/**
 * Java representation of a gauge (threshold) policy event.
 */
public class PolicyEventGauge extends PolicyEvent {

  public String key;
  public String device;
  public double value;

  public PolicyEventGauge() {
  }
}
