/*
 * Mutable event record shared by the script wrappers: a public source and timestamp, plus a
 * consumer name whose presence marks the event as consumed.
 */
package ch.dunes.scripting.event;

/**
 * Java representation of a triggered policy script event.
 */
public class PolicyEvent {
  /**
   * Reference to the object that caused this event
   */
  public Object source;
  /**
   * Timestamp when event occured
   */
  public long when;
  /**
   * Reference to the consumer that has consumed this event
   */
  private String consumer;

  public PolicyEvent() {
    consumer = null;
    when = System.currentTimeMillis();
  }

  /**
   * Restamps the event and clears the consumer, so the same instance can be fired again
   * unconsumed.
   */
  public void notifyStart() {
    when = System.currentTimeMillis();
    consumer = null;
  }


  /*=======================================================================
         Java Public API
   =======================================================================*/

  public void consume(String consumer_) {
    // A null consumer is replaced, so any call to consume makes isConsumed return true.
    if (consumer_ == null) {
      consumer_ = "Systme";
    }
    consumer = consumer_;
  }

  public boolean isConsumed() { return (consumer != null); }

  public String getConsumer() { return consumer; }
}
