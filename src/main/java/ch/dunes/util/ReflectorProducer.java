/*
 * Bounded queue shared by a producer thread and a consumer thread, holding InvokeParameters
 * records of a target, method name, parameter types and arguments. When the queue is full,
 * putMessage either waits in timed steps for room or drops the oldest record. getMessage blocks
 * until a record exists and removes the oldest one. Both methods synchronize on the same instance,
 * and each calls notify so that a thread waiting in the other can re-check the queue.
 */
package ch.dunes.util;

import java.util.Vector;

/**
 * THis class provides a queue-based reflector-barrier pattern.
 * It is aimed to decouple the caller from the callee.
 * <p>
 * The caller has to provide a queue capacity and the interval at which the
 * producer waits while the queue is full.
 * 
 */
public class ReflectorProducer
{
  /** Max number of entires in the queue */
  protected int maxQueue;

  /** Time to wait between checks of a full queue */
  protected int waitTimeout;

  /**
   * Records are appended at the end and taken from index 0.
   */
  protected Vector<InvokeParameters> messages;

  /**
   * Creates a new producer.
   * 
   * @param maxQueue
   *          Maximum number of entires to be placed in the queue
   * @param waitTimeout
   *          interval between retries to fill the queue.
   */
  public ReflectorProducer(int maxQueue, int waitTimeout)
  {
    this.maxQueue = maxQueue;
    this.waitTimeout = waitTimeout;
    this.messages = new Vector<InvokeParameters>();
  }

  /**
   * Puts a new Invokation request data into the queue. If the queue is full
   * and wait is true, we wait until the consumer has consumed a message.
   * Otherwise we simply make room in the queue by deleting the first entry
   * in the queue.
   * 
   * @param msg
   *          the invocation request data.
   * @param wait
   *          whether to block while the queue is full.
   * @return false if an older message had to be dropped, true otherwise.
   */
  public synchronized boolean putMessage(InvokeParameters msg, boolean wait)
      throws InterruptedException
  {
    boolean returnValue = true;

    // Full means exactly maxQueue entries, so maxQueue must be positive; with zero, even an empty
    // queue counts as full.
    while (messages.size() == maxQueue)
    {
      if (wait)
      {
        // Since queue is full, we wait until the consumer has read the
        // oldest message, or until we time out.
        wait(waitTimeout);
      }
      else
      {
        // Non-blocking wait. If the queue is full, we simply overwrite
        // olderst message.
        returnValue = false;
        // Example: with maxQueue 2 holding A and B, putting C leaves B and C and returns false.
        messages.removeElementAt(0);
      }
    }

    messages.addElement(msg);

    notify();
    return returnValue;
  }

  /**
   * Returns a message from the queue. If the queu is empty, a block is induced
   * until a message is added to the queue.
   * 
   * @return the invocation request data
   */

  public synchronized InvokeParameters getMessage() throws InterruptedException
  {
    // Wakes a producer waiting for room. That producer can run only after this thread releases the
    // monitor, by waiting below or by returning after the removal.
    notify();
    while (messages.size() == 0)
      wait();

    InvokeParameters msg = messages.firstElement();
    messages.removeElement(msg);
    return msg;
  }

  /**
   * Wraps the invocation request data.
   */
  public static class InvokeParameters
  {
    private Object target;

    private String method;

    private Class[] types;

    private Object[] args;

    /**
     * Stores the arrays as given without copying, so later changes by the caller show through the
     * getters.
     */
    public InvokeParameters(Object target, String method, Class[] types,
        Object[] args)
    {
      this.target = target;
      this.method = method;
      this.types = types;
      this.args = args;
    }

    public Object getTarget()
    {
      return target;
    }

    public void setTarget(Object target)
    {
      this.target = target;
    }

    public String getMethod()
    {
      return method;
    }

    public void setMethod(String method)
    {
      this.method = method;
    }

    public Class[] getTypes()
    {
      return types;
    }

    public void setTypes(Class[] types)
    {
      this.types = types;
    }

    public Object[] getArgs()
    {
      return args;
    }

    public void setArgs(Object[] args)
    {
      this.args = args;
    }

  }
}
